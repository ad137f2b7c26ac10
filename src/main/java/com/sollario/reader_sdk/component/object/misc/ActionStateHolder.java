package com.sollario.reader_sdk.component.object.misc;

import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState.ITEM_STATE;

import java.util.ArrayList;

/**
 * Parallel lists: mStates.get(i) is the state the toolbar shows for mActions.get(i).
 */
public class ActionStateHolder {
    public ArrayList<Action> mActions = new ArrayList<>();
    public ArrayList<ITEM_STATE> mStates = new ArrayList<>();
}
