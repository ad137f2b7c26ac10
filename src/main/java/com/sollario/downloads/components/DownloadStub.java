package com.sollario.downloads.components;

/**
 * What is known of a large download: its status (a DownloadManager.STATUS_* value) and the
 * file:// URI of the file it writes.
 */
public class DownloadStub {
    public int status;
    public String localUri;

    public DownloadStub(int status, String localUri) {
        this.status = status;
        this.localUri = localUri;
    }
}
