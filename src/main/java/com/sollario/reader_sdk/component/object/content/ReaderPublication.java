/*
 * Holds a publication's name and its edition list, and passes both through a Parcel. Each edition
 * is written with its own writeToParcel and rebuilt by ReaderEdition.CREATOR.
 */
package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

/**
 * A publication (id = publication guid) and its editions, newest first as the server lists them.
 * Not stored; filled by Gson from the publication data.
 */
public class ReaderPublication extends BaseContent {

    public static final Creator<ReaderPublication> CREATOR = new Creator<ReaderPublication>() {
        @Override
        public ReaderPublication createFromParcel(Parcel in) {
            return new ReaderPublication(in);
        }

        @Override
        public ReaderPublication[] newArray(int size) {
            return new ReaderPublication[size];
        }
    };

    public String name;
    /**
     * Starts non-null because the Parcel constructor has readTypedList fill this list in place,
     * and Parcel.readTypedList needs an existing list.
     */
    public List<ReaderEdition> editions = new ArrayList<>();

    public ReaderPublication() {
    }

    protected ReaderPublication(Parcel in) {
        super(in);
        name = in.readString();
        in.readTypedList(editions, ReaderEdition.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeTypedList(editions);
    }

    @Override
    public boolean hasContent() {
        return editions != null && !editions.isEmpty();
    }

    /**
     * Never null.
     */
    public List<ReaderEdition> getEditions() {
        // Replaces a list set to null with an empty one that stays held, so callers can add
        // editions to it.
        if (editions == null) {
            editions = new ArrayList<>();
        }
        return editions;
    }
}
