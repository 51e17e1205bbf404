package com.brivalio.vn.model;

public class CategoryItem2 {

    private int id;
    private int type;
    private String icon;
    private String title;
    private String url;

    public CategoryItem2(int id, int type, String icon, String title, String url) {
        this.id = id;
        this.type = type;
        this.icon = icon;
        this.title = title;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
