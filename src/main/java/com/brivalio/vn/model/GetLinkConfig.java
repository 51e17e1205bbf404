package com.brivalio.vn.model;

public class GetLinkConfig {

    private String getUrl;
    private String changeUrl;

    public GetLinkConfig(String getUrl, String changeUrl) {
        this.getUrl = getUrl;
        this.changeUrl = changeUrl;
    }

    public String getUrl() {
        return getUrl;
    }

    public String getKey() {
        return changeUrl;
    }
}
