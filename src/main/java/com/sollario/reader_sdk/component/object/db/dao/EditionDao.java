/*
 * Room data access for download entries keyed by edition GUID: single lookup and delete, the full
 * table as a one-shot list or as LiveData, and an insert-then-update upsert.
 */
package com.sollario.reader_sdk.component.object.db.dao;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.room.Dao;
import androidx.room.Query;

import com.sollario.reader_sdk.component.object.content.DownloadEntry;

import java.util.List;

@Dao
public abstract class EditionDao implements BaseDao<DownloadEntry> {
    @Query("SELECT * FROM DownloadEntry WHERE editionGuid = :editionGuid")
    public abstract DownloadEntry getDownloadEntry(final String editionGuid);

    /**
     * Returns the number of rows removed, so 0 means no entry existed for that edition.
     */
    @Query("DELETE FROM DownloadEntry WHERE editionGuid = :editionGuid")
    public abstract int deleteDownloadEntry(final String editionGuid);

    @Query("SELECT * FROM DownloadEntry")
    public abstract LiveData<List<DownloadEntry>> getAllEntries();

    /**
     * Observers get a new list only when it differs, by equals, from the last emitted one.
     */
    public LiveData<List<DownloadEntry>> getDistinctEntries() {
        return Transformations.distinctUntilChanged(getAllEntries());
    }

    @Query("SELECT * FROM DownloadEntry")
    public abstract List<DownloadEntry> getDownloadEntries();

    public void upsert(DownloadEntry newObject) {
        try {
            long id = insert(newObject);

            // A -1 from insert is taken as the row not being inserted, so update writes it
            // instead.
            if (id == -1) {
                update(newObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
