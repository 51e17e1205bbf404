/*
 * Holds one list entry and lets it travel between Android components as a Parcelable. The entry
 * has an index, a title, an optional bitmap thumbnail, a URL, size text and a note. The Parcel
 * constructor, used by CREATOR, reads fields in exactly the order writeToParcel writes them, so
 * any added field must go at the same position in both. Only the thumbnail and note can change
 * after construction.
 */
package com.brivalio.vn.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class RecordItem implements Parcelable {

    private int index;
    private String title;
    private Bitmap thumbnail;
    private String url;
    private String size;
    private String note;

    public RecordItem(int index, String title, Bitmap thumbnail, String url, String size, String note) {
        this.index = index;
        this.title = title;
        this.thumbnail = thumbnail;
        this.url = url;
        this.size = size;
        this.note = note;
    }

    /**
     * Leaves every field at its default: index 0 and null for all references.
     */
    public RecordItem() {

    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public String getSize() {
        return size;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Rebuilds the item from a parcel; the bitmap is read with the Bitmap class loader and comes
     * back null when a null was written.
     */
    public RecordItem(Parcel in) {
        this.index = in.readInt();
        this.title = in.readString();
        this.thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
        this.url = in.readString();
        this.size = in.readString();
        this.note = in.readString();
    }

    public static final Parcelable.Creator<RecordItem> CREATOR
            = new Parcelable.Creator<RecordItem>() {
        public RecordItem createFromParcel(Parcel in) {
            return new RecordItem(in);
        }

        public RecordItem[] newArray(int size) {
            return new RecordItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.index);
        dest.writeString(this.title);
        // Same order as read by RecordItem(Parcel); a null thumbnail is written as a null marker
        dest.writeParcelable(this.thumbnail, flags);
        dest.writeString(this.url);
        dest.writeString(this.size);
        dest.writeString(this.note);
    }
}
