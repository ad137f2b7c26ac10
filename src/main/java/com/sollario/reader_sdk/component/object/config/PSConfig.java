package com.sollario.reader_sdk.component.object.config;

/**
 * Root of the reader configuration, filled by Gson from the settings JSON. Field names are the
 * JSON keys: {"reader": {"settings": {...}, "floatingMenu": {...}}, "bookmarks": {"settings": {...}}}.
 */
public class PSConfig {

    private PSConfigGenericReader reader;
    private PSConfigGenericView bookmarks;

    public PSConfigGenericReader getReader() {
        return reader;
    }

    public PSConfigGenericView getBookmarks() {
        return bookmarks;
    }

    /**
     * Configuration block of a list view, such as the bookmarks list.
     */
    public static class PSConfigGenericView {
        private PSConfigGenericViewSettings settings;

        public PSConfigGenericViewSettings getSettings() {
            return settings;
        }
    }
}
