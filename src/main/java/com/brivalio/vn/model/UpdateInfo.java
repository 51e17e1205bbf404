package com.brivalio.vn.model;

public class UpdateInfo {

    private int versionCode;
    private String title;
    private String content;
    private String packageName;
    private String publisher;
    private String link;
    private boolean cancelable;
    private boolean finish;
    private boolean updateInApp;

    public UpdateInfo(int versionCode, String title, String content, String packageName, String publisher, String link, boolean cancelable, boolean finish, boolean updateInApp) {
        this.versionCode = versionCode;
        this.title = title;
        this.content = content;
        this.packageName = packageName;
        this.publisher = publisher;
        this.link = link;
        this.cancelable = cancelable;
        this.finish = finish;
        this.updateInApp = updateInApp;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUserAgent() {
        return packageName;
    }

    public String getUrl() {
        return link;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public boolean isForceExit() {
        return finish;
    }

    public boolean isDirectDownload() {
        return updateInApp;
    }
}
