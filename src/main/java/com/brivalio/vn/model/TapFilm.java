package com.brivalio.vn.model;

public class TapFilm implements java.io.Serializable {

    private String title;
    private String link;

    public TapFilm(String title, String link) {
        this.title = title;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }
}
