package com.brivalio.vn.model;

public class CategoryPrefix {

    private int type;
    private String prefix;
    private String link;
    private boolean encrypt;

    public CategoryPrefix(int type, String prefix, String link, boolean encrypt) {
        this.type = type;
        this.prefix = prefix;
        this.link = link;
        this.encrypt = encrypt;
    }

    public int getType() {
        return type;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getUrl() {
        return link;
    }

    public boolean isEncrypted() {
        return encrypt;
    }
}
