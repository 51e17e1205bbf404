/*
 * Plain holder for one push message's fields, filled by MyFirebaseMessagingService from the data
 * map and read while the notification is built.
 */
package com.brivalio.vn.fcm;

public class PushMessage {

    /**
     * Stays 0 when no "type" key was received; dispatchMessage acts only on 1 to 4.
     */
    private int type;
    private String title;
    private String message;
    private String icon;
    private String picture;
    private String link;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
