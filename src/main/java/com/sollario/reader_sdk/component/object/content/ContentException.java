/*
 * Carries a Reason, the reporting source and an optional cause. Each public constructor funnels
 * into the private one, which turns a null reason into UNKNOWN.
 */
package com.sollario.reader_sdk.component.object.content;

/**
 * A content failure handed to listeners (never thrown by the SDK): why it failed, where (the
 * reporting class's TAG) and, for EXCEPTION, the exception behind it.
 */
public class ContentException extends Exception {

    public enum Reason {
        CACHE_ERROR, CANT_RECOVER, DECRYPTION_FAILED, EXCEPTION, INVALID_ARTICLES, INVALID_EDITION,
        INVALID_IMAGE, INVALID_PAGES, INVALID_URL, MISSING_CACHE, PARSE_FAILED, UNKNOWN, ZIP_ERROR
    }

    private final Reason mReason;
    private final String mSource;
    private final Exception mInternalException;

    public ContentException(Reason reason) {
        this(reason, null, null, null);
    }

    public ContentException(Reason reason, String source) {
        this(reason, null, source, null);
    }

    /**
     * The cause is kept both as the Throwable cause and as getInternalException, and the message
     * stays null.
     */
    public ContentException(Reason reason, String source, Exception cause) {
        this(reason, null, source, cause);
    }

    /**
     * The only public constructor that sets a message; its second argument is the message and its
     * third the source.
     */
    public ContentException(Reason reason, String message, String source) {
        this(reason, message, source, null);
    }

    private ContentException(Reason reason, String message, String source, Exception cause) {
        super(message, cause);
        // Keeps getReason non-null, so listeners can switch on it without a null check.
        mReason = reason != null ? reason : Reason.UNKNOWN;
        mSource = source;
        mInternalException = cause;
    }

    public Reason getReason() {
        return mReason;
    }

    public String getSource() {
        return mSource;
    }

    public Exception getInternalException() {
        return mInternalException;
    }
}
