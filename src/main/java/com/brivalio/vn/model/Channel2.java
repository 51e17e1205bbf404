package com.brivalio.vn.model;

public class Channel2 {

    private String name;
    private String link;

    public Channel2(String name, String link) {
        this.name = name;
        this.link = link;
    }

    public String getName() {
        return name;
    }

    public String getServers() {
        return link;
    }
}
