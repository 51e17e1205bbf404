package com.brivalio.vn.model;

public class Radio {

    private int id;
    private String title;
    private String image;
    private String link;
    private String description;

    public Radio(int id, String title, String image, String link, String description) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.link = link;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return title;
    }

    public String getImageUrl() {
        return image;
    }

    public String getLink() {
        return link;
    }
}
