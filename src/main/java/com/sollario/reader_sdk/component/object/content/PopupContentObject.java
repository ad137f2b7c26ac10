/*
 * Holds a popup article's author, body, headline, parent page number, share link and image URL on
 * top of the Feed fields, and carries them across Android parcels. writeToParcel writes Feed's
 * fields first and then these six in a fixed order, and the Parcel constructor reads them back in
 * that same order. Equality and hashing key on the id and the body.
 */
package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Objects;

public class PopupContentObject extends Feed {

    /**
     * Parcelable entry point that rebuilds objects through the Parcel constructor below.
     */
    public static final Parcelable.Creator<PopupContentObject> CREATOR = new Parcelable.Creator<PopupContentObject>() {
        @Override
        public PopupContentObject createFromParcel(Parcel source) {
            return new PopupContentObject(source);
        }

        @Override
        public PopupContentObject[] newArray(int size) {
            return new PopupContentObject[size];
        }
    };
    private String mAuthor;
    private String mBody;
    private String mHeadline;
    private int mParentPage;
    private String mShareLink;
    private String mImageUrl;

    public PopupContentObject() {

    }

    /**
     * Reads in exactly the order writeToParcel writes. A new field must be added at the same
     * position in both, or every later field reads the wrong value.
     */
    protected PopupContentObject(Parcel p) {
        super(p);
        mAuthor = p.readString();
        mBody = p.readString();
        mHeadline = p.readString();
        mParentPage = p.readInt();
        mShareLink = p.readString();
        mImageUrl = p.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getParentId() {
        // The parent id is the parent page number as text, so an unset number gives "0".
        return String.valueOf(getParentPage());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mAuthor);
        dest.writeString(mBody);
        dest.writeString(mHeadline);
        dest.writeInt(mParentPage);
        dest.writeString(mShareLink);
        dest.writeString(mImageUrl);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (obj instanceof PopupContentObject) {
            PopupContentObject compareObj = (PopupContentObject) obj;
            String popupBody = compareObj.getBody();
            String id = compareObj.getId();

            // Equal bodies and ids match when the other object's body and id are non-empty.
            // Otherwise Feed's equality decides, and the bodies must still match, as hashCode
            // hashes the body.
            if (!TextUtils.isEmpty(popupBody) && !TextUtils.isEmpty(id) && popupBody.equals(mBody) && id.equals(mId)) {
                result = true;
            } else {
                result = super.equals(obj) && Objects.equals(mBody, popupBody);
            }
        } else {
            result = super.equals(obj);
        }
        return result;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public String getHeadline() {
        return mHeadline;
    }

    public void setHeadline(String headline) {
        mHeadline = headline;
    }

    public int getParentPage() {
        return mParentPage;
    }

    public void setParentPage(int parentPage) {
        mParentPage = parentPage;
    }

    public String getShareLink() {
        return mShareLink;
    }

    public void setShareLink(String shareLink) {
        mShareLink = shareLink;
    }

    @Override
    public String getContent() {
        // The body is what this object returns as its generic content.
        return getBody();
    }

    @Override
    public int hashCode() {
        int result;
        // Hashes the id and body only when both are set, and otherwise defers to Feed.
        if (mId != null && mBody != null) {
            result = Objects.hash(mId, mBody);
        } else {
            result = super.hashCode();
        }
        return result;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }
}
