/*
 * Holds a numeric type, text content and a link, which getActionUrl returns; all three are set
 * only by the constructor.
 */
package com.brivalio.vn.model;

public class Account {

    private int type;
    private String content;
    private String link;

    public Account(int type, String content, String link) {
        this.type = type;
        this.content = content;
        this.link = link;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getActionUrl() {
        return link;
    }
}
