package com.sollario.reader_sdk.component.parser;

import android.util.Log;

/**
 * Runs parsers.
 */
public class PSParserManager {
    private static final String TAG = "PS_" + PSParserManager.class.getSimpleName();

    /**
     * The parser's result, or null when the content is null or cannot be parsed.
     */
    public Object parse(BasicParser parser, String content, Object options) {
        if (parser == null || content == null) {
            return null;
        }
        try {
            return parser.parse(content, options);
        } catch (Exception e) {
            Log.e(TAG, "parse failed: " + parser.getClass().getSimpleName(), e);
            return null;
        }
    }
}
