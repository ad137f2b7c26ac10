package com.sollario.reader_sdk.component.listener;

/** The user's choice of side in a two-page spread. */
public interface PageSelectedListener {
    void leftPageSelected();

    void rightPageSelected();
}
