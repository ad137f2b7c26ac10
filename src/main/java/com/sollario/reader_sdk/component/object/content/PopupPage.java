package com.sollario.reader_sdk.component.object.content;

/**
 * A ReaderPage subtype that adds no state of its own.
 */
public class PopupPage extends ReaderPage {

    public PopupPage() {
    }

    public PopupPage(PopupPage page) {
        super(page);
    }
}
