package com.sollario.reader_sdk.component.object.content;

/**
 * One entry of the page browser carousel: the label, the thumbnail URL (or drawable name), the
 * article headline for popup entries, and whether the thumbnail must be decrypted.
 */
public class PageBrowserPage {
    public String displayName;
    public String url;
    public String name;
    public boolean isEncrypted;
}
