package com.sollario.reader_sdk.component.parser;

import com.google.gson.Gson;

/**
 * A parser of server content, run through PSParserManager.parse. The server's JSON keys are the
 * model classes' field names, so Gson fills them directly.
 */
public abstract class BasicParser {
    protected static final Gson GSON = new Gson();

    /**
     * The parsed object; throws when the content cannot be parsed.
     */
    public abstract Object parse(String content, Object options) throws Exception;
}
