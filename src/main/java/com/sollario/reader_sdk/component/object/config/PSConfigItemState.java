package com.sollario.reader_sdk.component.object.config;

/**
 * Holder of the state a configured toolbar item can be shown in.
 */
public class PSConfigItemState {

    public enum ITEM_STATE {
        DEFAULT, ACTIVE, INACTIVE
    }
}
