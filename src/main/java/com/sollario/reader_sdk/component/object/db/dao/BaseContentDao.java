/*
 * Builds SQLite queries from a column-to-value map and hands them to four subclass query runners,
 * and performs an insert-or-update on content rows. Each select helper goes through getQuery,
 * which joins getSelectionKeys (the WHERE text) with getSelectionVals (the bound arguments). Both
 * walk the same map in its iteration order, so each "?" lines up with one argument. upsert tries
 * insert first and falls back to update, calling mergeContent only when the incoming object has no
 * content. Subclasses supply getTableName and the four runners.
 */
package com.sollario.reader_sdk.component.object.db.dao;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.util.PSUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public abstract class BaseContentDao<T extends BaseContent> implements BaseDao<T> {
    private final static String TAG = "PS_" + BaseContentDao.class.getSimpleName();
    protected final static String SINGLEQUOTE = "'";
    protected final static String DOUBLEQUOTE = "\"";
    protected final static String AND_SQL = " AND ";
    protected final static String COMMA = ",";
    protected final static String PLACEHOLDER = " = ?";
    protected final static String IN_SQL = " IN (?)";

    /**
     * Subclasses override this to name the table that getQuery builds against; the base returns
     * null.
     */
    String getTableName() {
        return null;
    }

    /**
     * Runners for a built query: single row, observable single row, list and observable list.
     * Every select helper below ends in one of these.
     */
    abstract T get(final SupportSQLiteQuery query);
    abstract LiveData<T> getLive(final SupportSQLiteQuery query);
    abstract List<T> getList(final SupportSQLiteQuery query);
    abstract LiveData<List<T>> getLiveList(final SupportSQLiteQuery query);

    public void upsert(T object) {
        try {
            String upsertType, upsertResult;

            // A result of -1 is taken to mean the row was not inserted, so the update path runs.
            long id = insert(object);

            if (id == -1) {
                upsertType = "update";

                T existing;
                String attemptMerge = "";

                // An object without content is written only if mergeContent finds a stored row
                // with the same id that differs from it. An object with content is always updated.
                if (!object.hasContent()) {
                    existing = mergeContent(object);
                    attemptMerge = " attemptMerge";
                } else {
                    existing = object;
                }

                if (existing != null) {
                    // The incoming object is what gets written; existing only decides whether the
                    // update happens.
                    update(object);
                    upsertResult = "updating";
                } else {
                    upsertResult = "not updating";
                }

                if (PSUtils.isDebug())
                    Log.d(TAG, upsertResult + attemptMerge);
            } else {
                upsertType = "insert";
            }

            if (PSUtils.isDebug())
                Log.d(TAG, "Upsert-" + upsertType + ": " + object.getContentDir() + ", " + object.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    //region Selection
    protected T mergeContent(T object) {
        // Returns the stored row after folding the incoming object into it. It returns null when
        // the input is null, when no stored row has that id, or when the stored row equals the
        // incoming one.
        boolean merged = false;
        if (object != null) {
            HashMap<String, Object> selection = new HashMap<>(1);
            selection.put("id", object.getId());

            // Check for any existing records in DB so we can see which content is missing
            T existing = getSelection(selection);

            if (existing != null && !existing.equals(object)) {
                existing.mergeWith(object);
                merged = true;
                object = existing;
            }
        }

        return merged ? object : null;
    }

    public T getSelection(HashMap<String, Object> selectionMap) {
        return getSelection(selectionMap, null);
    }

    public T getSelection(HashMap<String, Object> selectionMap, final String order) {
        return get(getQuery(selectionMap, order));
    }

    public List<T> getListSelection(HashMap<String, Object> selectionMap) {
        return getListSelection(selectionMap, null);
    }

    public List<T> getListSelection(HashMap<String, Object> selectionMap, final String order) {
        return getList(getQuery(selectionMap, order));
    }

    public LiveData<T> getLiveSelection(HashMap<String, Object> selectionMap) {
        return getLiveSelection(selectionMap, null);
    }

    public LiveData<T> getLiveSelection(HashMap<String, Object> selectionMap, final String order) {
        return getLive(getQuery(selectionMap, order));
    }

    public LiveData<List<T>> getLiveListSelection(HashMap<String, Object> selectionMap) {
        return getLiveListSelection(selectionMap, null);
    }

    public LiveData<List<T>> getLiveListSelection(HashMap<String, Object> selectionMap, final String order) {
        return getLiveList(getQuery(selectionMap, order));
    }

    protected SupportSQLiteQuery getQuery(HashMap<String, Object> selectionMap, final String order) {
        // Keys and args follow the map's iteration order: list values expand to one placeholder per entry
        String selection = getSelectionKeys(selectionMap);
        // A null map gives null arguments and, through getSelectionKeys, an empty selection
        // string, which the builder turns into a query with no WHERE clause.
        Object[] selectionArgs = selectionMap != null ? getSelectionVals(selectionMap.values()) : null;

        SupportSQLiteQuery query = SupportSQLiteQueryBuilder
                .builder(getTableName())
                .selection(selection, selectionArgs)
                .orderBy(order)
                .create();

        return query;
    }

    protected Object[] getSelectionVals(final Collection<Object> values) {
        // List values contribute only their String items. getSelectionKeys emits a "?" only for
        // String items too, so the arguments and placeholders stay the same count.
        List<Object> flattened = new ArrayList<>(values.size());
        for (Object value : values) {
            if (value instanceof List) {
                for (Object item : (List) value) {
                    if (item instanceof String)
                        flattened.add(item);
                }
            } else {
                flattened.add(value);
            }
        }
        Object[] valuesArray = flattened.toArray(new Object[]{});
        return valuesArray;
    }

    protected String getSelectionKeys(HashMap<String, Object> selectionMap) {
        StringBuilder stringBuilder = new StringBuilder();
        String[] keys = selectionMap != null ? selectionMap.keySet().toArray(new String[]{}) : null;
        Object object;
        String key;
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                key = keys[i];

                stringBuilder.append(key);
                object = selectionMap.get(key);

                // A List value becomes an IN clause with one "?" per String item. For example,
                // {"pageType":"A","id":["g1","g2"]} iterated in that order gives "pageType = ? AND
                // id IN (?,?)" with arguments A, g1, g2.
                if (object instanceof List) {
                    List objectList = (List) object;
                    StringBuilder builder = new StringBuilder();
                    int listSize = objectList.size();
                    int count = 0;
                    Object value;

                    for (int j = 0; j < listSize; j++) {
                        value = objectList.get(j);

                        if (value instanceof String) {
                            if (count > 0)
                                builder.append(COMMA);
                            builder.append("?");
                            count++;
                        }
                    }

                    stringBuilder.append(IN_SQL.replace("?", builder.toString()));
                } else {
                    stringBuilder.append(PLACEHOLDER);
                }

                // AND goes between keys only, never after the last one.
                if (i < keys.length - 1)
                    stringBuilder.append(AND_SQL);
            }
        }

        return stringBuilder.toString();
    }
    //endregion Selection
}
