/*
 * Looks up reader pages by turning optional filters (edition, page type, page id, page number,
 * bookmark or download flag) into a column map for the inherited selection helpers. Overloads pass
 * null or -1 for filters they lack. The widest overload of each family adds only the filters that
 * are non-empty or positive, so an omitted filter drops out of the WHERE clause. Most list queries
 * order by pageNum. Writes go through upsertPage, which inserts and, on a -1 result, decides
 * whether to update by comparing against the page stored for the same edition, type and id.
 */
package com.sollario.reader_sdk.component.object.db.dao;

import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;

import com.sollario.reader_sdk.component.livedata.DistinctLiveData;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class BaseReaderPageDao<T extends BaseReaderPage> extends BaseContentDao<T> {
    private final static String TAG = "PS_" + BaseReaderPageDao.class.getSimpleName();

    public T getPage(final String pageGuid) {
        return getPage(null, pageGuid);
    }

    public T getPage(final String editionGuid, final String pageGuid) {
        return getPage(editionGuid, null, pageGuid, -1);
    }

    public T getPage(final String editionGuid, final int pageNumber) {
        return getPage(editionGuid, null, pageNumber);
    }

    public T getPage(final String editionGuid, final String pageType, final String pageGuid) {
        return getPage(editionGuid, pageType, pageGuid, -1);
    }

    public T getPage(final String editionGuid, final String pageType, final int pageNumber) {
        return getPage(editionGuid, pageType, null, pageNumber);
    }

    /**
     * Empty strings count as absent, and a page number filters only when it is above zero, so the
     * -1 passed by the overloads means no number filter. With every filter absent the map is empty
     * and the query has no WHERE clause.
     */
    public T getPage(final String editionGuid, final String pageType, final String pageGuid, final  int pageNumber) {
        HashMap<String, Object> selectionMap = new HashMap<>();

        if (!TextUtils.isEmpty(editionGuid))
            selectionMap.put("editionGuid", editionGuid);

        if (!TextUtils.isEmpty(pageType))
            selectionMap.put("pageType", pageType);

        if (!TextUtils.isEmpty(pageGuid))
            selectionMap.put("id", pageGuid);

        if (pageNumber > 0)
            selectionMap.put("pageNum", pageNumber);

        return getSelection(selectionMap);
    }

    public LiveData<T> getLivePage(final String pageGuid) {
        return getLivePage(null, null, pageGuid);
    }

    public LiveData<T> getLivePage(final String editionGuid, final int pageNumber) {
        return getLivePage(editionGuid, null, pageNumber);
    }

    public LiveData<T> getLivePage(final String editionGuid, final String pageType) {
        return getLivePage(editionGuid, pageType, null);
    }

    public LiveData<T> getLivePage(final String editionGuid, final String pageType, final String pageGuid) {
        return getLivePage(editionGuid, pageType, pageGuid, -1);
    }

    public LiveData<T> getLivePage(final String editionGuid, final String pageType, final int pageNumber) {
        return getLivePage(editionGuid, pageType, null, pageNumber);
    }

    /**
     * Same filter rules as the matching getPage, but the result comes from the subclass's
     * observable single-row runner.
     */
    public LiveData<T> getLivePage(final String editionGuid, final String pageType, final String pageGuid, final int pageNumber) {
        HashMap<String, Object> selectionMap = new HashMap<>();

        if (!TextUtils.isEmpty(editionGuid))
            selectionMap.put("editionGuid", editionGuid);

        if (!TextUtils.isEmpty(pageType))
            selectionMap.put("pageType", pageType);

        if (!TextUtils.isEmpty(pageGuid))
            selectionMap.put("id", pageGuid);

        if (pageNumber > 0)
            selectionMap.put("pageNum", pageNumber);

        return getLiveSelection(selectionMap);
    }

    public LiveData<List<T>> getLivePages(final String editionGuid) {
        return getLivePages(editionGuid, null);
    }

    public LiveData<List<T>> getLivePages(final String editionGuid, final String pageType) {
        HashMap<String, Object> selectionMap = new HashMap<>();

        if (!TextUtils.isEmpty(editionGuid))
            selectionMap.put("editionGuid", editionGuid);

        if (!TextUtils.isEmpty(pageType))
            selectionMap.put("pageType", pageType);

        // Ordered by page number; with both filters absent every page is returned.
        return getLiveListSelection(selectionMap, "pageNum");
    }

    public List<T> getPages(List<String> pageGuids) {
        return getPages(pageGuids, null);
    }

    public List<T> getPages(List<String> pageGuids, final String pageType) {
        // A LinkedHashMap keeps pageType before id, so the WHERE text and arguments come out in
        // insertion order. For example, type "ad" with ids p1 and p2 gives "pageType = ? AND id IN
        // (?,?)" with arguments ad, p1, p2.
        LinkedHashMap<String, Object> selectionMap = new LinkedHashMap<>();

        if (!TextUtils.isEmpty(pageType))
            selectionMap.put("pageType", pageType);

        // A null list adds no id filter, so only the page type, if any, limits the result.
        // Non-String items in the list are skipped when the IN clause is built.
        if (pageGuids != null)
            selectionMap.put("id", pageGuids);

        return getListSelection(selectionMap, "pageNum");
    }

    public List<T> getPages(final String editionGuid) {
        return getPages(editionGuid, null);
    }

    public List<T> getPages(final String editionGuid, final String pageType) {
        HashMap<String, Object> selectionMap = new HashMap<>();

        if (!TextUtils.isEmpty(editionGuid))
            selectionMap.put("editionGuid", editionGuid);

        if (!TextUtils.isEmpty(pageType))
            selectionMap.put("pageType", pageType);

        return getListSelection(selectionMap, "pageNum");
    }

    public List<T> getPages(final String editionGuid, boolean isBookmarked) {
        return getPages(editionGuid, null, isBookmarked);
    }

    public List<T> getPages(final String editionGuid, final String pageType, boolean isBookmarked) {
        HashMap<String, Object> selectionMap = new HashMap<>();

        if (!TextUtils.isEmpty(editionGuid))
            selectionMap.put("editionGuid", editionGuid);

        if (!TextUtils.isEmpty(pageType))
            selectionMap.put("pageType", pageType);

        // The bookmark flag is always a filter here, so false returns only rows whose isBookmarked
        // is false, not all rows.
        selectionMap.put("isBookmarked", isBookmarked);

        return getListSelection(selectionMap, "pageNum");
    }

    public List<T> getPages(boolean isBookmarked) {
        return getPages(null, null, isBookmarked);
    }

    public List<T> getDownloadedPages(boolean isDownloaded) {
        return getDownloadedPages(null, isDownloaded);
    }

    public List<T> getDownloadedPages(final String editionGuid, boolean isDownloaded) {
        HashMap<String, Object> selectionMap = new HashMap<>();

        if (!TextUtils.isEmpty(editionGuid))
            selectionMap.put("editionGuid", editionGuid);

        // The download flag is always added, even when no edition is given.
        selectionMap.put("isDownloaded", isDownloaded);

        return getListSelection(selectionMap, "pageNum");
    }

    public LiveData<List<T>> getLivePages(boolean isBookmarked) {
        return getLivePages(null, isBookmarked);
    }

    public LiveData<List<T>> getLivePages(final String editionGuid, boolean isBookmarked) {
        return getLivePages(editionGuid, null, isBookmarked);
    }

    public List<T> getPagesForPageType(final String pageType, boolean isBookmarked) {
        return getPages(null, pageType, isBookmarked);
    }

    public LiveData<List<T>> getLivePagesForPageType(final String pageType, boolean isBookmarked) {
        return getLivePages(null, pageType, isBookmarked);
    }

    public LiveData<List<T>> getLivePages(final String editionGuid, final String pageType, boolean isBookmarked) {
        HashMap<String, Object> selectionMap = new HashMap<>();

        if (!TextUtils.isEmpty(editionGuid))
            selectionMap.put("editionGuid", editionGuid);

        if (!TextUtils.isEmpty(pageType))
            selectionMap.put("pageType", pageType);

        selectionMap.put("isBookmarked", isBookmarked);

        return getLiveListSelection(selectionMap, "pageNum");
    }

    /**
     * Each String in editionCodes becomes one placeholder in an editionGuid IN clause. Unlike the
     * other list queries, this one sets no ordering.
     */
    public List<T> getPages(List<String> editionCodes, String pageType, final int pageNumber) {
        HashMap<String, Object> selectionMap = new HashMap<>();

        if (editionCodes != null)
            selectionMap.put("editionGuid", editionCodes);

        if (!TextUtils.isEmpty(pageType))
            selectionMap.put("pageType", pageType);

        if (pageNumber > 0)
            selectionMap.put("pageNum", pageNumber);

        return getListSelection(selectionMap);
    }

    public List<LiveData<T>> getDistinctPages(final String editionGuid, final String pageType) {
        List<LiveData<T>> liveDataList = new ArrayList<>();

        // The page list is read once here, so pages stored after this call get no LiveData. Each
        // entry then follows one page by edition, type and id.
        for (final T page : getPages(editionGuid, pageType)) {
            DistinctLiveData<T> dataLiveData = new DistinctLiveData<T>() {
                @Override
                protected boolean equals(final T current, final T previous) {
                    // A null current value is never treated as equal to the previous one.
                    return current != null ? current.equals(previous) : false;
                }

                @Override
                protected LiveData<T> load() {
                    return getLivePage(editionGuid, pageType, page.getId());
                }
            };

            liveDataList.add(dataLiveData.asLiveData());
        }

        return liveDataList;
    }

    public void insertPages(List<? extends T> pages) {
        try {
            // upsertPage catches its own exceptions, so one failing page does not stop the loop.
            // This outer catch covers failures of the iteration itself, such as a null list.
            for (T page : pages) {
                upsertPage(page);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void upsertPage(T page) {
        try {
            // A result of -1 is taken as the page not being inserted, which leads to the update
            // decision.
            long id = insert(page);

            if (id == -1) {
                T existing;

                // A page without content is written only when a stored page with the same edition,
                // type and id exists and differs. mergeWith then folds the incoming page into that
                // stored copy, and the update call is given the incoming page.
                if (!page.hasContent()) {
                    existing = getPage(page.getEditionGuid(), page.getPageType(), page.getId());

                    if (existing != null && !existing.equals(page)) {
                        existing.mergeWith(page);
                    } else {
                        existing = null;
                    }
                } else {
                    // A page with content is always written on the update path.
                    existing = page;
                }

                if (existing != null)
                    update(page);
            } else {
                Log.d(TAG, "upsertPage: insert " + page.getPageType() + ", " + page.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
