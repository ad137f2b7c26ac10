package com.sollario.reader_sdk.component.action;

/**
 * The reader's listener: the action manager lets it add its parameters (such as the current page)
 * to every action before any listener sees it.
 */
public interface ReaderActionListener extends IActionListener {
    void addParams(Action action);
}
