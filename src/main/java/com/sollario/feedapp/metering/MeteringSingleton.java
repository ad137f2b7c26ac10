package com.sollario.feedapp.metering;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The pages viewed during this app session that went through the metering access check, keyed by
 * edition guid and page number (value: when it was first viewed).
 */
public class MeteringSingleton {
    private static MeteringSingleton sInstance;

    private final Map<String, Long> mViewedPages = new LinkedHashMap<>();

    private MeteringSingleton() {
    }

    public static synchronized MeteringSingleton getInstance() {
        if (sInstance == null) {
            sInstance = new MeteringSingleton();
        }
        return sInstance;
    }

    public synchronized void addViewedPage(String editionGuid, int pageNumber) {
        String key = editionGuid + "_" + pageNumber;
        if (!mViewedPages.containsKey(key)) {
            mViewedPages.put(key, System.currentTimeMillis());
        }
    }

    public synchronized int getMapLength() {
        return mViewedPages.size();
    }
}
