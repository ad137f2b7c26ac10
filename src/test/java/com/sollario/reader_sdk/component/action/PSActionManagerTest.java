/*
 * Checks PSActionManager dispatch when a listener notifies again from inside its handler, adding
 * late and removing last on GOTOPAGE. The expected trace has the nested PAGE_CHANGED reach first
 * and then last, which is still registered. The outer GOTOPAGE then reaches last and late.
 * Afterwards only first and late remain, in that order.
 */
package com.sollario.reader_sdk.component.action;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PSActionManagerTest {

    /** As ActionHelper does: a listener notifies again from inside handleAction. */
    @Test
    public void nestedNotifyReachesAllListenersAndAppliesQueuedChangesAfterDispatch() {
        PSActionManager manager = new PSActionManager();
        List<String> seen = new ArrayList<>();
        IActionListener last = action -> seen.add("last " + action.getName());
        IActionListener late = action -> seen.add("late " + action.getName());
        IActionListener first = action -> {
            seen.add("first " + action.getName());
            if (action.getName() == Action.ActionName.GOTOPAGE) {
                manager.addObserver(late);
                manager.removeObserver(last);
                manager.notify(new Action(Action.ActionName.PAGE_CHANGED, "test"));
            }
            return true;
        };
        manager.addObserver(first);
        manager.addObserver(last);

        manager.notify(new Action(Action.ActionName.GOTOPAGE, "test"));

        assertEquals(List.of("first GOTOPAGE", "first PAGE_CHANGED", "last PAGE_CHANGED", "last GOTOPAGE", "late GOTOPAGE"), seen);
        assertEquals(List.of(first, late), new ArrayList<>(manager.getObservers()));
    }
}
