package com.sollario.feedapp.models.toolbar;

/**
 * One toolbar item. value names the action ("BackButton", "Next", "Bookmark"...); icon is a
 * drawable resource id and label its text, both taken from a ReaderActionState.
 */
public class ToolbarItemModel {
    public String type;
    public String name;
    public String value;
    public String toolbarText;
    public int icon;
    public String label;
}
