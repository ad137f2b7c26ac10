/*
 * Receives the outcome of a load: loaded with a layout flag, or failed with its ContentException.
 */
package com.sollario.reader_sdk.component.listener;

import com.sollario.reader_sdk.component.object.content.ContentException;

public interface LoadingCallback {
    void loaded(boolean isAutoLayout);

    void failed(ContentException ex);
}
