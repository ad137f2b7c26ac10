package com.sollario.reader_sdk.component.text_to_speech;

import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.TextUtils;

import com.sollario.downloads.cache.BufferedDiskBasedCache;
import com.sollario.reader_sdk.component.object.content.PopupContentObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns an article's HTML body into plain-text paragraphs the player can speak one by one.
 */
public class TTSDataParser {
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    // Elements whose text is never read: scripts, styles, the head, and comments.
    private static final Pattern HIDDEN = Pattern.compile("<(script|style|head|noscript|template)\\b[^>]*>.*?</\\1\\s*>|<!--.*?-->",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern SENTENCE_END = Pattern.compile("(?<=[.!?])\\s+");

    /**
     * The guid is the key ActionHelper caches the result under, derived from the share link.
     */
    public static TTSData parseTTSContent(PopupContentObject content) {
        String guid = BufferedDiskBasedCache.getFilenameForKey(content.getShareLink());
        return new TTSData(guid, content.getHeadline(), content.getShareLink(), parseParagraphs(content.getBody()));
    }

    /**
     * Block elements (p, div, br, headings, list items) end paragraphs; tags, images and entities
     * are dropped or decoded, whitespace is collapsed and empty paragraphs are skipped.
     */
    static List<String> parseParagraphs(String html) {
        List<String> paragraphs = new ArrayList<>();
        if (TextUtils.isEmpty(html)) {
            return paragraphs;
        }
        Matcher body = BODY.matcher(html);
        if (body.find()) {
            html = body.group(1);
        }
        html = HIDDEN.matcher(html).replaceAll(" ");
        String text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        for (String line : text.split("\n")) {
            // \uFFFC stands for an image, \u00A0 is &nbsp;
            line = line.replace('\uFFFC', ' ').replace('\u00A0', ' ').replaceAll("\\s+", " ").trim();
            addChunks(paragraphs, line);
        }
        return paragraphs;
    }

    /**
     * Splits free text (as PopupPageFragment sends it with TTS_SPEAK) into pieces the engine accepts.
     */
    static List<String> splitForSpeech(String text) {
        List<String> chunks = new ArrayList<>();
        if (text != null) {
            addChunks(chunks, text.replaceAll("\\s+", " ").trim());
        }
        return chunks;
    }

    /**
     * Adds text as one piece, or, when it is longer than the engine's input limit, as several
     * pieces cut at sentence ends (a sentence longer than the limit is cut at the limit).
     */
    private static void addChunks(List<String> out, String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        int max = TextToSpeech.getMaxSpeechInputLength() - 1;
        if (text.length() <= max) {
            out.add(text);
            return;
        }
        StringBuilder chunk = new StringBuilder();
        for (String sentence : SENTENCE_END.split(text)) {
            if (chunk.length() > 0 && chunk.length() + 1 + sentence.length() > max) {
                out.add(chunk.toString());
                chunk.setLength(0);
            }
            while (sentence.length() > max) {
                out.add(sentence.substring(0, max));
                sentence = sentence.substring(max);
            }
            if (chunk.length() > 0) {
                chunk.append(' ');
            }
            chunk.append(sentence);
        }
        if (chunk.length() > 0) {
            out.add(chunk.toString());
        }
    }
}
