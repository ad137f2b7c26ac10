/*
 * Binds the page DAO base to PopupPage rows. Room generates the four raw-query methods, and the
 * two returning LiveData rerun when that table changes.
 */
package com.sollario.reader_sdk.component.object.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.RawQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import com.sollario.reader_sdk.component.object.content.PopupPage;

import java.util.List;

@Dao
public abstract class PopupPageDao extends BaseReaderPageDao<PopupPage> {

    /**
     * Must match the entity's table name, because Room does not check raw queries at compile time.
     */
    @Override
    String getTableName() {
        return "PopupPage";
    }

    @Override
    @RawQuery
    abstract PopupPage get(SupportSQLiteQuery query);

    @Override
    @RawQuery(observedEntities = PopupPage.class)
    abstract LiveData<PopupPage> getLive(SupportSQLiteQuery query);

    @Override
    @RawQuery
    abstract List<PopupPage> getList(SupportSQLiteQuery query);

    @Override
    @RawQuery(observedEntities = PopupPage.class)
    abstract LiveData<List<PopupPage>> getLiveList(SupportSQLiteQuery query);
}
