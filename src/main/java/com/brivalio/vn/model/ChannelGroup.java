package com.brivalio.vn.model;

public class ChannelGroup {

    private String name;
    private String url;

    public ChannelGroup(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
