/*
 * Declares a reader page type stored as its own Room entity and restorable from a parcel, with no
 * fields beyond those of ReaderPage. The copy and Parcel constructors carry @Ignore, so Room
 * builds rows through the no-argument constructor.
 */
package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;

import androidx.room.Entity;
import androidx.room.Ignore;

@Entity
public class PopupPage extends ReaderPage {

    public static final Creator<PopupPage> CREATOR = new Creator<PopupPage>() {
        @Override
        public PopupPage createFromParcel(Parcel in) {
            return new PopupPage(in);
        }

        @Override
        public PopupPage[] newArray(int size) {
            return new PopupPage[size];
        }
    };

    public PopupPage() {
    }

    @Ignore
    public PopupPage(PopupPage page) {
        super(page);
    }

    @Ignore
    protected PopupPage(Parcel in) {
        super(in);
    }
}
