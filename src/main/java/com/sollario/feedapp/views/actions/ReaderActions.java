package com.sollario.feedapp.views.actions;

/**
 * The default and active look of one toolbar action.
 */
public class ReaderActions {
    public ReaderActionState defaultState;
    public ReaderActionState activeState;

    public ReaderActions(ReaderActionState defaultState, ReaderActionState activeState) {
        this.defaultState = defaultState;
        this.activeState = activeState;
    }
}
