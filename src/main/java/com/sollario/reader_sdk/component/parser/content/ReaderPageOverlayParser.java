package com.sollario.reader_sdk.component.parser.content;

import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.parser.BasicParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses a page's media overlays from JSON: an array of MediaObject objects. The result is a
 * List of MediaObject.
 */
public class ReaderPageOverlayParser extends BasicParser {

    @Override
    public Object parse(String content, Object options) {
        List<MediaObject> result = new ArrayList<>();
        MediaObject[] mediaObjects = GSON.fromJson(content, MediaObject[].class);
        if (mediaObjects != null) {
            result.addAll(Arrays.asList(mediaObjects));
        }
        return result;
    }
}
