package com.sollario.reader_sdk.component.object.config;

/**
 * Settings of the page reader. Missing JSON keys keep the defaults below.
 */
public class PSConfigGenericReaderSettings extends PSConfigGenericViewSettings {
    public boolean disableNativeShare;
    public boolean broadsheet;
    public boolean showPrevNextBtns;
    public boolean pageBrowserOnLaunch;
    public boolean allowScreenshots = true;
    /**
     * Colour string as accepted by Color.parseColor, e.g. "#FFFFFF"; null for the default.
     */
    public String backgroundColor;
}
