/*
 * Looks up editions by building column maps on the id column and the isDownloaded flag and passing
 * them to the inherited selection helpers. Two raw Room queries also read single columns from the
 * ReaderEdition table. An empty or null GUID drops the id filter rather than matching nothing.
 */
package com.sollario.reader_sdk.component.object.db.dao;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.room.Query;

import com.sollario.reader_sdk.component.object.content.PageCollection;

import java.util.HashMap;
import java.util.List;

public abstract class PageCollectionDao<T extends PageCollection> extends BaseContentDao<T> {
    private final static String TAG = "PS_" + PageCollectionDao.class.getSimpleName();

    public List<T> getEditions() {
        // A null map yields no WHERE clause, so every row is returned with no ORDER BY.
        return getListSelection(null);
    }

    public T getEdition(final String editionGuid) {
        HashMap<String, Object> selectionMap = new HashMap<>();

        // With an empty GUID the map stays empty, so the query is unfiltered and the subclass's
        // single-row runner decides which row comes back.
        if (!TextUtils.isEmpty(editionGuid))
            selectionMap.put("id", editionGuid);

        return getSelection(selectionMap);
    }

    public List<T> getEditions(List<String> editionGuids) {
        HashMap<String, Object> selectionMap = new HashMap<>();
        if (editionGuids != null)
            selectionMap.put("id", editionGuids);
        return getListSelection(selectionMap);
    }

    public List<T> getEditions(boolean isDownloaded) {
        return getEditions(null, isDownloaded);
    }

    public List<T> getEditions(List<String> editionGuids, boolean isDownloaded) {
        HashMap<String, Object> selectionMap = new HashMap<>();

        if (editionGuids != null)
            selectionMap.put("id", editionGuids);

        // The download flag is always a filter; a null list leaves it as the only one.
        selectionMap.put("isDownloaded", isDownloaded);

        return getListSelection(selectionMap);
    }

    public LiveData<T> getLiveEdition(final String editionGuid) {
        HashMap<String, Object> selectionMap = new HashMap<>();
        if (!TextUtils.isEmpty(editionGuid))
            selectionMap.put("id", editionGuid);

        return getLiveSelection(selectionMap);
    }

    /**
     * Returns all rows, ordered by the date column.
     */
    public LiveData<List<T>> getLiveAllEditions() {
        return getLiveListSelection(null, "date");
    }

    /**
     * These two queries name the ReaderEdition table directly, whatever T is, and return null when
     * no row matches.
     */
    @Query("SELECT popupListUrl FROM ReaderEdition WHERE id = :editionGuid")
    public abstract String getPopupListUrlForEditionGuid(final String editionGuid);

    @Query("SELECT publicationId FROM ReaderEdition WHERE id = :editionGuid")
    public abstract String getPubGuidForEditionGuid(final String editionGuid);

}
