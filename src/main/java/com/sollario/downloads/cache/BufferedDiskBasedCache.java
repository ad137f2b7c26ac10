package com.sollario.downloads.cache;

/**
 * Names of cached files.
 */
public class BufferedDiskBasedCache {

    /**
     * A file name for a cache key (a URL): the hash codes of its two halves, one after the other.
     * String.hashCode is fixed by the language, so a key gets the same name everywhere, for
     * instance inside an edition zip made on a server.
     */
    public static String getFilenameForKey(String key) {
        int firstHalfLength = key.length() / 2;
        String localFilename = String.valueOf(key.substring(0, firstHalfLength).hashCode());
        localFilename += String.valueOf(key.substring(firstHalfLength).hashCode());
        return localFilename;
    }
}
