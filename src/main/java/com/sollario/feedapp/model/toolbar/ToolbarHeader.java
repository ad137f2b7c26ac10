package com.sollario.feedapp.model.toolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions the host wants on the right of a reader toolbar, in order.
 */
public class ToolbarHeader {
    public List<TabAction> actions = new ArrayList<>();

    public List<TabAction> getActions() {
        return actions;
    }
}
