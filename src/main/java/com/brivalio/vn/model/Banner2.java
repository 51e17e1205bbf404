package com.brivalio.vn.model;

public class Banner2 {

    private String key;
    private String value;

    public Banner2(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
