package com.brivalio.vn.model;

public class FilmCategory {

    private int id;
    private String title;
    private int icon;

    public FilmCategory(int id, String title, int icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
