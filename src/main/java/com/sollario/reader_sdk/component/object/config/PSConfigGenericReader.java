/*
 * Gson fills the two fields from the "reader" JSON keys "settings" and "floatingMenu". Either
 * field is null when its key is missing.
 */
package com.sollario.reader_sdk.component.object.config;

/**
 * The "reader" block of PSConfig.
 */
public class PSConfigGenericReader {

    private PSConfigGenericReaderSettings settings;
    private PSConfigFloatingMenu floatingMenu;

    public PSConfigGenericReaderSettings getSettings() {
        return settings;
    }

    public PSConfigFloatingMenu getFloatingMenu() {
        return floatingMenu;
    }
}
