package com.sollario.reader_sdk;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.fragment.reader.IReader;
import com.sollario.reader_sdk.fragment.reader.PSPopupsReader;

/** Makes the reader fragment an activity places. */
public class ReaderLoader {
    /** A listener given here replaces ReaderManager.sReaderLoadListener; null keeps it. */
    public IReader getReaderFragment(ReaderEdition edition, ContentOptions options, ReaderLoadListener listener) {
        if (listener != null) ReaderManager.sReaderLoadListener = listener;
        return PSPopupsReader.newInstance(edition, options);
    }
}
