package com.sollario.reader_sdk.component.parser.content;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.parser.BasicParser;

import java.util.Arrays;

/**
 * Parses an edition feed: a JSON object with the ReaderEdition fields and a "pages" array of
 * ReaderPage objects. The result is a ReaderEdition whose pages are null when the feed has no page
 * list or pages are not parsed.
 */
public class ReaderEditionParser extends BasicParser {
    private final String mEditionGuid;
    private boolean mParsePages = true;

    /**
     * The feed's id is the edition guid, used when the feed names none.
     */
    public ReaderEditionParser(Feed feed) {
        mEditionGuid = feed.getId();
    }

    public void setParsePages(boolean parsePages) {
        mParsePages = parsePages;
    }

    @Override
    public Object parse(String content, Object options) {
        JsonObject json = JsonParser.parseString(content).getAsJsonObject();
        ReaderEdition edition = GSON.fromJson(json, ReaderEdition.class);
        if (TextUtils.isEmpty(edition.getId())) {
            edition.setId(mEditionGuid);
        }

        JsonElement pages = json.get("pages");
        if (mParsePages && pages != null && pages.isJsonArray()) {
            edition.setPages(Arrays.asList(GSON.fromJson(pages, ReaderPage[].class)));
        }
        return edition;
    }
}
