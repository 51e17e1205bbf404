package com.brivalio.vn.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ItemLive implements Parcelable {

    private int id;
    private String team1;
    private String logo1;
    private String team2;
    private String logo2;
    private String league;
    private String round;
    private String hour;
    private String date;
    private String link;
    private String note;
    private boolean showLogo;
    private String logoData;

    public ItemLive(int id, String team1, String logo1, String team2, String logo2, String league, String round, String hour, String date, String link, String note, boolean showLogo, String logoData) {
        this.id = id;
        this.team1 = team1;
        this.logo1 = logo1;
        this.team2 = team2;
        this.logo2 = logo2;
        this.league = league;
        this.round = round;
        this.hour = hour;
        this.date = date;
        this.link = link;
        this.note = note;
        this.showLogo = showLogo;
        this.logoData = logoData;
    }

    public int getId() {
        return id;
    }

    public String getTeam1() {
        return team1;
    }

    public String getTeam2() {
        return team2;
    }

    public String getLink() {
        return link;
    }

    public boolean isShowLogo() {
        return showLogo;
    }

    public String getLogoData() {
        return logoData;
    }

    protected ItemLive(Parcel in) {
        this.id = in.readInt();
        this.team1 = in.readString();
        this.logo1 = in.readString();
        this.team2 = in.readString();
        this.logo2 = in.readString();
        this.league = in.readString();
        this.round = in.readString();
        this.hour = in.readString();
        this.date = in.readString();
        this.link = in.readString();
        this.note = in.readString();
        this.showLogo = in.readByte() != 0;
        this.logoData = in.readString();
    }

    public static final Parcelable.Creator<ItemLive> CREATOR = new Parcelable.Creator<ItemLive>() {
        public ItemLive createFromParcel(Parcel in) {
            return new ItemLive(in);
        }

        public ItemLive[] newArray(int size) {
            return new ItemLive[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.team1);
        dest.writeString(this.logo1);
        dest.writeString(this.team2);
        dest.writeString(this.logo2);
        dest.writeString(this.league);
        dest.writeString(this.round);
        dest.writeString(this.hour);
        dest.writeString(this.date);
        dest.writeString(this.link);
        dest.writeString(this.note);
        dest.writeByte((byte) (this.showLogo ? 1 : 0));
        dest.writeString(this.logoData);
    }
}
