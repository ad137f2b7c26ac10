/*
 * Binds the page DAO base to ReaderPage rows. Room generates the four raw-query methods, and the
 * LiveData ones rerun when that table changes.
 */
package com.sollario.reader_sdk.component.object.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.RawQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import com.sollario.reader_sdk.component.object.content.ReaderPage;

import java.util.List;

@Dao
public abstract class ReaderPageDao extends BaseReaderPageDao<ReaderPage> {

    /**
     * Equals the entity's default table name, the class name ReaderPage. A raw query naming
     * another table fails only at runtime.
     */
    @Override
    String getTableName() {
        return "ReaderPage";
    }

    @Override
    @RawQuery
    abstract ReaderPage get(SupportSQLiteQuery query);

    @Override
    @RawQuery(observedEntities = ReaderPage.class)
    abstract LiveData<ReaderPage> getLive(SupportSQLiteQuery query);

    @Override
    @RawQuery
    abstract List<ReaderPage> getList(SupportSQLiteQuery query);

    @Override
    @RawQuery(observedEntities = ReaderPage.class)
    abstract LiveData<List<ReaderPage>> getLiveList(SupportSQLiteQuery query);
}
