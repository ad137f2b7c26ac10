package com.sollario.reader_sdk.component.object.config;

/**
 * The reader's "floatingMenu" configuration block. The reader only passes it on; no member is read.
 */
public class PSConfigFloatingMenu {
}
