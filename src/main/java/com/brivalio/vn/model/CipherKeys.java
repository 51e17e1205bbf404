package com.brivalio.vn.model;

public class CipherKeys {

    private String iv;
    private String key;

    public CipherKeys(String iv, String key) {
        this.iv = iv;
        this.key = key;
    }

    public String getIv() {
        return iv;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
