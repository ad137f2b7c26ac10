package com.sollario.feedapp.model.toolbar;

/**
 * One toolbar action from the host: value is the key into ToolbarActionHelper's map.
 */
public class TabAction {
    public String value;
    public String tabname;
    public String type;

    public String getValue() {
        return value;
    }

    public String getTabname() {
        return tabname;
    }

    public String getType() {
        return type;
    }
}
