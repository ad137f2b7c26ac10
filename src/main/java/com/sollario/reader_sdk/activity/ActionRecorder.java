package com.sollario.reader_sdk.activity;

import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;

import java.util.LinkedList;

/**
 * The reader screens' action stack: the last 50 actions notified while it is an action observer,
 * newest last.
 */
public class ActionRecorder implements IActionListener {
    private static final int MAX_ACTIONS = 50;

    public final LinkedList<Action> actions = new LinkedList<>();

    @Override
    public boolean handleAction(Action action) {
        synchronized (actions) {
            actions.add(action);
            while (actions.size() > MAX_ACTIONS) {
                actions.removeFirst();
            }
        }
        return false;
    }
}
