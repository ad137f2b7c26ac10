/*
 * Sends Action objects to registered listeners in the order they were added, and skips a listener
 * whose enable flag is off unless the action forces delivery. A listener can add or remove
 * listeners from inside its handleAction. Those changes go into a pending map and are applied when
 * the outermost notify ends, so the listener set never changes while it is being iterated. The
 * most recent ReaderActionListener is also kept apart and adds parameters to each action before
 * any listener sees it. addObserver, removeObserver and notify are synchronized, so a nested
 * notify on the same thread re-enters the same lock.
 */
package com.sollario.reader_sdk.component.action;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.sollario.reader_sdk.util.PSUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PSActionManager implements IActionManager {
    private static final String TAG = "PS_"+PSActionManager.class.getSimpleName();
    /**
     * Insertion-ordered and duplicate-free, so adding the same listener twice still delivers each
     * action to it once.
     */
    private final Set<IActionListener> mObservers;
    // map to whether observers are still enabled
    private final HashMap<IActionListener, Boolean> mEnabledObservers;

    /**
     * Changes queued during a dispatch: true means add and false means remove. A later change for
     * the same listener overwrites the earlier one, so only its last request in a dispatch takes
     * effect.
     */
    private final HashMap<IActionListener, Boolean> mModifiedObservers;

    // Depth of notify(Action) calls in progress: a listener may notify from inside handleAction.
    private int mNotifying = 0;

    /**
     * Holds the last ReaderActionListener passed to addObserver, so a newer one replaces an older
     * one, and removeObserver clears it.
     */
    private ReaderActionListener mReaderActionObserver;

    public PSActionManager() {
        mObservers = new LinkedHashSet<>();
        mEnabledObservers = new HashMap<>();
        mModifiedObservers = new HashMap<>();
    }

    @Override
    public synchronized void addObserver(IActionListener observer) {
        try {
            // While a dispatch is running, the add is only queued, and notify applies it after the
            // outermost loop ends.
            if (mNotifying > 0) {
                mModifiedObservers.put(observer, true);
            } else if (mObservers != null) {
                mObservers.add(observer);
            }

            // The reader observer is recorded at once, even when the add itself is queued, so the
            // next dispatch already uses it to add parameters.
            if (observer instanceof ReaderActionListener) {
                mReaderActionObserver = (ReaderActionListener) observer;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public synchronized void disableObserver(IActionListener observer) {
        enableObserver(observer, false);
    }

    @Override
    public synchronized void enableObserver(IActionListener observer, boolean enable) {
        if (observer != null) {
            mEnabledObservers.put(observer, enable);
        }
    }

    @Override
    public synchronized void enableObserver(IActionListener observer) {
        enableObserver(observer, true);
    }

    @Override
    public Set<IActionListener> getObservers() {
        return mObservers;
    }

    @Override
    public View.OnClickListener getOnActionClickedListener(final Action action) {
        if (action != null && action.getName() != null) {
            return (view) -> {
                notify(action);
            };
        }

        return null;
    }

    @Override
    public void handleNotSupported(Context context, Action action) {
        if (action != null && action.getName() != null) {
            Action.ActionName name = action.getName();
            if (PSUtils.isDebug() && context != null) {
                PSUtils.displayToast(context, name.getConfigName() + " not supported");
            }

            Log.d(TAG, "Action not found: " + name.getConfigName());
        }
    }

    @Override
    public void handleNotSupported(Action action) {
        handleNotSupported(null, action);
    }

    @Override
    public synchronized boolean isEnabled(IActionListener listener) {
        try {
            if (mEnabledObservers != null && listener != null) {
                Boolean enabled = mEnabledObservers.get(listener);

                if (enabled == null) {
                    return true;
                }

                return enabled;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    @Override
    public synchronized void notify(Action action) {
        try {
            if (mObservers != null && mObservers.size() > 0) {
                mNotifying++;
                try {
                    // Parameters are added once, before the loop, so every listener gets the same
                    // enriched action.
                    if (mReaderActionObserver != null) {
                        mReaderActionObserver.addParams(action);
                    }

                    // can be modified during iteration, only modified once notified is finished
                    for (IActionListener listener : mObservers) {
                        notify(listener, action);
                    }
                } finally {
                    // Decrementing in finally keeps the depth right even if the dispatch throws,
                    // so later adds are not queued for ever.
                    mNotifying--;
                }

                // A nested dispatch leaves the queued changes to the outermost one, still iterating.
                if (mNotifying > 0) {
                    return;
                }

                // Applied from a copy: a listener added here may notify and queue changes again.
                Map<IActionListener, Boolean> modified = new HashMap<>(mModifiedObservers);
                mModifiedObservers.clear();
                for (Map.Entry<IActionListener, Boolean> mapEntry : modified.entrySet()) {
                    IActionListener listener = mapEntry.getKey();

                    // A listener added during the dispatch is inserted now and still receives this
                    // same action, unless it was already in the set and so had it in the loop.
                    if (mapEntry.getValue()) {
                        // The depth is zero at this point, so addObserver inserts directly, and
                        // membership has to be checked before that call.
                        boolean isNew = !mObservers.contains(listener);
                        addObserver(listener);
                        if (isNew) notify(listener, action);
                    } else {
                        // This also drops the listener's enable flag again, although the queued
                        // removal already did that when it was requested.
                        removeObserver(listener);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A disabled listener still gets actions with isForceNotify set. An exception from one
     * listener is caught here, so the dispatch loop goes on to the next listener.
     */
    public synchronized void notify(IActionListener observer, Action action) {
        try {
            if (isEnabled(observer) || action.isForceNotify()) {
                observer.handleAction(action);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public synchronized void removeAllObservers() {
        try {
            if (mObservers != null) {
                // iterate over a copy, removeObserver modifies the set
                for (IActionListener listener : new ArrayList<>(mObservers)) {
                    removeObserver(listener);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public synchronized void removeObserver(IActionListener observer) {
        try {
            // The set is left untouched during a dispatch, but the enable flag and the reader
            // observer reference are cleared below straight away.
            if (mNotifying > 0) {
                mModifiedObservers.put(observer, false);
            } else if (mObservers != null) {
                mObservers.remove(observer);
            }

            if (mEnabledObservers != null) {
                mEnabledObservers.remove(observer);
            }

            removeReaderActionObserver(observer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void removeReaderActionObserver(IActionListener observer) {
        // Compared by reference, so only the exact stored instance clears the field.
        if (observer == mReaderActionObserver) {
            mReaderActionObserver = null;
        }
    }

    @Override
    public Action.ActionName translateSystemActionToUserAction(Action action) {
        try {
            Action.ActionName name = action.getName();

            if (!TextUtils.isEmpty(name.getConfigName())) {
                return name;
            }

            switch (name) {
                case DOWNLOAD_EDITION_STARTED:
                case DOWNLOAD_EDITION_FINISHED:
                case DOWNLOAD_EDITION_FAILED:
                case DELETED_EDITION:
                    return Action.ActionName.DOWNLOAD_EDITION;
                case BOOKMARK_ADDED:
                case BOOKMARK_REMOVED:
                    return Action.ActionName.ADD_BOOKMARK;
                case PAGE_SAVED:
                case PAGE_DELETED:
                    return Action.ActionName.DOWNLOAD_PAGE;
                case UPDATED_FIT_TO_WIDTH:
                    return Action.ActionName.TOGGLE_FIT_TO_WIDTH;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }
}
