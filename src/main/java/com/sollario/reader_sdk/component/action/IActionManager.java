/*
 * Contract of the action manager. Listeners register as observers and can be enabled or disabled
 * without being removed, and notify passes an Action to them. System events can be turned into the
 * user action name they stand for.
 */
package com.sollario.reader_sdk.component.action;

import android.content.Context;
import android.view.View;

import java.util.Set;

public interface IActionManager {
    void addObserver(IActionListener observer);

    void removeObserver(IActionListener observer);

    void removeAllObservers();

    void enableObserver(IActionListener observer);

    void enableObserver(IActionListener observer, boolean enable);

    void disableObserver(IActionListener observer);

    boolean isEnabled(IActionListener listener);

    Set<IActionListener> getObservers();

    void notify(Action action);

    View.OnClickListener getOnActionClickedListener(Action action);

    void handleNotSupported(Context context, Action action);

    void handleNotSupported(Action action);

    Action.ActionName translateSystemActionToUserAction(Action action);
}
