package com.sollario.feedapp.models.toolbar;

import java.util.List;

/**
 * What CustomToolbar.applyConfig shows: heights in dp, colours as "#RRGGBB"/"#AARRGGBB" strings.
 */
public class ToolbarModel {
    public String logo;
    public int homeHeight;
    public int naturalHeight;
    public String buttonColor;
    public String backgroundColor;
    public List<ToolbarItemModel> leftItems;
    public List<ToolbarItemModel> rightItems;
}
