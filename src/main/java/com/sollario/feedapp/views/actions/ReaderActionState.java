package com.sollario.feedapp.views.actions;

/**
 * The look of a toolbar item in one state: a drawable resource id and a label.
 */
public class ReaderActionState {
    public int icon;
    public String label;

    public ReaderActionState(int icon, String label) {
        this.icon = icon;
        this.label = label;
    }
}
