package com.brivalio.vn.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Channel implements Parcelable {

    private int id;
    private int categoryId;
    private int remoteId;
    private String title;
    private String image;
    private String link;
    private String description;
    private int scheduleId;
    private boolean showLogo;
    private String logoData;

    public Channel(int id, int categoryId, int remoteId, String title, String image, String link, String description, int scheduleId, boolean showLogo, String logoData) {
        this.id = id;
        this.categoryId = categoryId;
        this.remoteId = remoteId;
        this.title = title;
        this.image = image;
        this.link = link;
        this.description = description;
        this.scheduleId = scheduleId;
        this.showLogo = showLogo;
        this.logoData = logoData;
    }

    public int getId() {
        return id;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getRemoteId() {
        return remoteId;
    }

    public String getName() {
        return title;
    }

    public String getImageUrl() {
        return image;
    }

    public String getServers() {
        return link;
    }

    public boolean isShowLogo() {
        return showLogo;
    }

    public String getLogoData() {
        return logoData;
    }

    protected Channel(Parcel in) {
        this.id = in.readInt();
        this.categoryId = in.readInt();
        this.remoteId = in.readInt();
        this.title = in.readString();
        this.image = in.readString();
        this.link = in.readString();
        this.description = in.readString();
        this.scheduleId = in.readInt();
        this.showLogo = in.readByte() != 0;
        this.logoData = in.readString();
    }

    public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.categoryId);
        dest.writeInt(this.remoteId);
        dest.writeString(this.title);
        dest.writeString(this.image);
        dest.writeString(this.link);
        dest.writeString(this.description);
        dest.writeInt(this.scheduleId);
        dest.writeByte((byte) (this.showLogo ? 1 : 0));
        dest.writeString(this.logoData);
    }
}
