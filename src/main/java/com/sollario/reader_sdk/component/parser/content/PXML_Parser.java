package com.sollario.reader_sdk.component.parser.content;

import android.util.Log;
import android.util.Xml;

import com.google.gson.JsonObject;
import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.parser.BasicParser;
import com.sollario.reader_sdk.util.PSUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses a page's media overlays from PXML: every &lt;media&gt; element is one MediaObject whose
 * fields are the element's attributes of the same names, for example
 * &lt;media id="m1" mediaType="link" file="https://example.com/" x="10" y="20" width="100" height="40"/&gt;.
 * The result is a List of MediaObject.
 */
public class PXML_Parser extends BasicParser {
    private static final String TAG = "PS_" + PXML_Parser.class.getSimpleName();
    private static final String MEDIA = "media";

    private final String mEditionGuid;
    private final String mPageGuid;
    private final String mSource;
    private final String mFileExt;

    /**
     * source and fileExt, when given, are used for media that do not name their own.
     */
    public PXML_Parser(String editionGuid, String pageGuid, String source, String fileExt) {
        mEditionGuid = editionGuid;
        mPageGuid = pageGuid;
        mSource = source;
        mFileExt = fileExt;
    }

    @Override
    public Object parse(String content, Object options) throws Exception {
        List<MediaObject> mediaObjects = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(content));
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && MEDIA.equals(parser.getName())) {
                JsonObject media = new JsonObject();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    media.addProperty(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                if (!media.has("source") && mSource != null) media.addProperty("source", mSource);
                if (!media.has("fileExt") && mFileExt != null) media.addProperty("fileExt", mFileExt);
                mediaObjects.add(GSON.fromJson(media, MediaObject.class));
            }
        }
        if (PSUtils.isDebug()) Log.d(TAG, "parse: " + mediaObjects.size() + " media for " + mEditionGuid + ", " + mPageGuid);
        return mediaObjects;
    }
}
