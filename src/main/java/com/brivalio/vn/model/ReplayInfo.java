/*
 * Describes one replay entry with an enabled flag, title, summary, URL, thumbnail, author and
 * description. The summary is passed through CryptoUtils.decodeUrl once in the constructor, so
 * getSummary returns the decoded form. The URL and thumbnail can be replaced later through their
 * setters.
 */
package com.brivalio.vn.model;

import com.brivalio.vn.util.CryptoUtils;

public class ReplayInfo {

    private boolean enabled;
    private String title;
    private String summary;
    private String url;
    private String thumbnail;
    private String author;
    private String description;

    public ReplayInfo(boolean enabled, String title, String summary, String url, String thumbnail,
                      String author, String description) {
        this.enabled = enabled;
        this.title = title;
        // Decoded here rather than in the getter, so every later read sees the same value.
        this.summary = CryptoUtils.decodeUrl(summary);
        this.url = url;
        this.thumbnail = thumbnail;
        this.author = author;
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getAuthor() {
        return author;
    }
}
