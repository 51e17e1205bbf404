/*
 * Parcelable pair of a list position and a date string, both fixed after construction. The Parcel
 * constructor reads the int and then the string, mirroring writeToParcel, so the two must change
 * together.
 */
package com.brivalio.vn.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ReplayDate implements Parcelable {

    private int position;
    private String date;

    /**
     * Leaves position at 0 and date null; nothing in the class can set them later.
     */
    public ReplayDate() {
    }

    public ReplayDate(int position, String date) {
        this.position = position;
        this.date = date;
    }

    public int getPosition() {
        return position;
    }

    public String getDate() {
        return date;
    }

    public ReplayDate(Parcel in) {
        this.position = in.readInt();
        this.date = in.readString();
    }

    public static final Parcelable.Creator<ReplayDate> CREATOR
            = new Parcelable.Creator<ReplayDate>() {
        public ReplayDate createFromParcel(Parcel in) {
            return new ReplayDate(in);
        }

        public ReplayDate[] newArray(int size) {
            return new ReplayDate[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.position);
        dest.writeString(this.date);
    }
}
