package com.sollario.reader_sdk.component.downloads2.cache;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.io.File;

/**
 * A file held in the download cache (table CachedObject in CacheDatabase): the URL it came from,
 * its key (the hashed URL), where it lies (dirPath + filename) and the server's ETag for it.
 */
@Entity
public class CachedObject {

    @NonNull
    @PrimaryKey
    public String key = "";
    public String url;
    public String filename;
    public String dirPath;
    public String etag;

    public CachedObject() {
    }

    @Ignore
    public CachedObject(String url, @NonNull String key, String dirPath, String filename) {
        this.url = url;
        this.key = key;
        this.dirPath = dirPath;
        this.filename = filename;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    public String getUrl() {
        return url;
    }

    public String getFilename() {
        return filename;
    }

    public String getDirPath() {
        return dirPath;
    }

    /**
     * dirPath joined with filename, or null when either is missing.
     */
    public String getFullPath() {
        if (TextUtils.isEmpty(dirPath) || TextUtils.isEmpty(filename)) {
            return null;
        }
        return new File(dirPath, filename).getPath();
    }
}
