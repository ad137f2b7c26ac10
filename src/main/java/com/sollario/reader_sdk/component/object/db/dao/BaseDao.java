package com.sollario.reader_sdk.component.object.db.dao;

import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Update;

/**
 * Row writes shared by the DAOs. insert ignores a row whose key exists and then returns -1, which
 * the upserts use to fall back to update.
 */
public interface BaseDao<T> {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insert(T object);

    @Update
    void update(T object);

    @Delete
    void delete(T object);
}
