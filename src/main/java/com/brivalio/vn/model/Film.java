package com.brivalio.vn.model;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;

public class Film implements Parcelable {

    private int id;
    private int categoryId;
    private String thumbnail;
    private String title;
    private String description;
    private String link;
    private String content;
    private ArrayList<TapFilm> tapFilms;
    private boolean filmBo;

    public Film(int id, int categoryId, String thumbnail, String title, String description, String link, String content, ArrayList<TapFilm> tapFilms, boolean filmBo) {
        this.id = id;
        this.categoryId = categoryId;
        this.thumbnail = thumbnail;
        this.title = title;
        this.description = description;
        this.link = link;
        this.content = content;
        this.tapFilms = tapFilms;
        this.filmBo = filmBo;
    }

    public int getId() {
        return id;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getImageUrl() {
        return thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getVideoLink() {
        return link;
    }

    public String getContent() {
        return content;
    }

    public ArrayList<TapFilm> getTapFilms() {
        return tapFilms;
    }

    public boolean isSeries() {
        return filmBo;
    }

    protected Film(Parcel in) {
        this.id = in.readInt();
        this.categoryId = in.readInt();
        this.thumbnail = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.link = in.readString();
        this.content = in.readString();
        this.tapFilms = in.readArrayList(TapFilm.class.getClassLoader());
        this.filmBo = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Film> CREATOR = new Parcelable.Creator<Film>() {
        public Film createFromParcel(Parcel in) {
            return new Film(in);
        }

        public Film[] newArray(int size) {
            return new Film[size];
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
        dest.writeString(this.thumbnail);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.link);
        dest.writeString(this.content);
        dest.writeList(this.tapFilms);
        dest.writeByte((byte) (this.filmBo ? 1 : 0));
    }
}
