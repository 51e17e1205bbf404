package com.brivalio.vn.model;

public class ServerItem {

    private String name;
    private String url;

    public ServerItem(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getTitle() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
