package com.brivalio.vn.model;

public class Credentials {

    private String userAgent;
    private String pattern;

    public Credentials(String userAgent, String pattern) {
        this.userAgent = userAgent;
        this.pattern = pattern;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getPattern() {
        return pattern;
    }
}
