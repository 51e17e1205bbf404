package com.brivalio.vn.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Replay implements Parcelable {

    private int id;
    private String title;
    private String link;
    private String thumbnail;
    private String description;

    public Replay(int id, String title, String link, String thumbnail, String description) {
        this.id = id;
        this.title = title;
        this.link = link;
        this.thumbnail = thumbnail;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    protected Replay(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.link = in.readString();
        this.thumbnail = in.readString();
        this.description = in.readString();
    }

    public static final Parcelable.Creator<Replay> CREATOR = new Parcelable.Creator<Replay>() {
        public Replay createFromParcel(Parcel in) {
            return new Replay(in);
        }

        public Replay[] newArray(int size) {
            return new Replay[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.link);
        dest.writeString(this.thumbnail);
        dest.writeString(this.description);
    }
}
