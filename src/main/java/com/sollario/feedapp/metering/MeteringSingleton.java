package com.sollario.feedapp.metering;

import java.util.HashSet;
import java.util.Set;

/**
 * The pages viewed during this app session that went through the metering access check, as
 * edition guid and page number.
 */
public class MeteringSingleton {
    private static MeteringSingleton sInstance;

    private final Set<String> mViewedPages = new HashSet<>();

    private MeteringSingleton() {
    }

    public static synchronized MeteringSingleton getInstance() {
        if (sInstance == null) {
            sInstance = new MeteringSingleton();
        }
        return sInstance;
    }

    public synchronized void addViewedPage(String editionGuid, int pageNumber) {
        mViewedPages.add(editionGuid + "_" + pageNumber);
    }

    public synchronized int getMapLength() {
        return mViewedPages.size();
    }
}
