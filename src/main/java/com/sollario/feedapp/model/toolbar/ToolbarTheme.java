package com.sollario.feedapp.model.toolbar;

/**
 * Colours of the reader bars, filled by ReaderPluginLauncher from the host's open call.
 */
public class ToolbarTheme {
    public String toolbarIconColor;
    public String toolbarColor;
    public String bottombarIconColor;

    public String getToolbarIconColor() {
        return toolbarIconColor;
    }

    public String getToolbarColor() {
        return toolbarColor;
    }

    public String getBottombarIconColor() {
        return bottombarIconColor;
    }
}
