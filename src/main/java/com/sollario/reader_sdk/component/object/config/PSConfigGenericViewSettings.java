package com.sollario.reader_sdk.component.object.config;

/**
 * Display settings shared by configured views. Public fields keyed as in the settings JSON.
 */
public class PSConfigGenericViewSettings {
    public boolean isFlatDesign;
}
