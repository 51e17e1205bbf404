/*
 * Parcelable category entry holding an index, code, name and extra text, of which the index and
 * name have getters. The parcel layout is index, name, code, extra, which differs from the
 * constructor's argument order. The Parcel constructor and writeToParcel must keep that same
 * layout, or the code and name would swap.
 */
package com.brivalio.vn.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ReplayCategory implements Parcelable {

    private int index;
    private String code;
    private String name;
    private String extra;

    public ReplayCategory() {
    }

    public ReplayCategory(int index, String code, String name, String extra) {
        this.index = index;
        this.code = code;
        this.name = name;
        this.extra = extra;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /**
     * Reads in the parcel layout order, not the order of the four-argument constructor.
     */
    public ReplayCategory(Parcel in) {
        this.index = in.readInt();
        this.name = in.readString();
        this.code = in.readString();
        this.extra = in.readString();
    }

    public static final Parcelable.Creator<ReplayCategory> CREATOR
            = new Parcelable.Creator<ReplayCategory>() {
        public ReplayCategory createFromParcel(Parcel in) {
            return new ReplayCategory(in);
        }

        public ReplayCategory[] newArray(int size) {
            return new ReplayCategory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.index);
        dest.writeString(this.name);
        dest.writeString(this.code);
        dest.writeString(this.extra);
    }
}
