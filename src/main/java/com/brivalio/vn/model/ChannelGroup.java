package com.brivalio.vn.model;

public class ChannelGroup {

    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
