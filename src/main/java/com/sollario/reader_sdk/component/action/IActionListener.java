package com.sollario.reader_sdk.component.action;

/**
 * Receives the actions dispatched by the action manager. Returns true when it handled the action.
 */
public interface IActionListener {
    boolean handleAction(Action action);
}
