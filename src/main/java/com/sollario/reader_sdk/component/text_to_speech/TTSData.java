package com.sollario.reader_sdk.component.text_to_speech;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The speakable text of one article. Serialised with Gson: it is sent to the host with the
 * saveTTS / removeTTS events and kept on disk by PSTTSManager. The guid is the key ActionHelper
 * caches the data under (BufferedDiskBasedCache.getFilenameForKey of the share link), so the
 * player's onParagraphChange(guid, index) finds it again and stores the resume position.
 */
public class TTSData {
    @SerializedName("guid")
    private String mGuid;
    @SerializedName("headline")
    private String mHeadline;
    @SerializedName("shareLink")
    private String mShareLink;
    @SerializedName("paragraphs")
    private List<String> mParagraphs;
    @SerializedName("playIndex")
    private int mPlayIndex;

    public TTSData(String guid, String headline, String shareLink, List<String> paragraphs) {
        mGuid = guid;
        mHeadline = headline;
        mShareLink = shareLink;
        mParagraphs = paragraphs;
    }

    public String getGuid() {
        return mGuid;
    }

    public List<String> getParagraphs() {
        return mParagraphs;
    }

    public int getPlayIndex() {
        return mPlayIndex;
    }

    public void setPlayIndex(int playIndex) {
        mPlayIndex = playIndex;
    }
}
