/*
 * Binds the collection DAO base to ReaderEdition rows. Room generates the four raw-query methods,
 * and the two returning LiveData rerun their query when the ReaderEdition table changes.
 */
package com.sollario.reader_sdk.component.object.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.RawQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import com.sollario.reader_sdk.component.object.content.ReaderEdition;

import java.util.List;

@Dao
public abstract class ReaderEditionDao extends PageCollectionDao<ReaderEdition> {

    /**
     * Must equal the entity's table name, which Room does not check for raw queries at compile
     * time.
     */
    @Override
    String getTableName() {
        return "ReaderEdition";
    }

    @Override
    @RawQuery
    abstract ReaderEdition get(SupportSQLiteQuery query);

    @Override
    @RawQuery(observedEntities = ReaderEdition.class)
    abstract LiveData<ReaderEdition> getLive(SupportSQLiteQuery query);

    @Override
    @RawQuery
    abstract List<ReaderEdition> getList(SupportSQLiteQuery query);

    @Override
    @RawQuery(observedEntities = ReaderEdition.class)
    abstract LiveData<List<ReaderEdition>> getLiveList(SupportSQLiteQuery query);
}
