package com.sollario.reader_sdk.component.cache;

/**
 * Result of a cache lookup.
 */
public interface ICacheListener {
    /**
     * pathOrUrl: the local path of the cached file.
     */
    void loadComplete(Object pathOrUrl);

    /**
     * isResource: the key was not a URL (a drawable name, for instance).
     */
    void failed(String cacheKey, boolean isResource);
}
