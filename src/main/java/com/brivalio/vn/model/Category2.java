/*
 * Holds counters and limits for two checks, plus a report URL and flag, all set by the
 * constructor. Only the "full" check can be reached through getters: isEnabled, getCount,
 * getMaxCount and getInterval read its fields, and the banner-check fields have no accessor.
 * setCount and setVerified are the only methods that change state.
 */
package com.brivalio.vn.model;

public class Category2 {

    /**
     * A static flag shared by all instances in the process, starting false. The constructor does
     * not reset it.
     */
    public static boolean adBlockDetected = false;
    private boolean enableCheckFull;
    private boolean enableCheckBanner;
    private int checkFullCount;
    private int checkBannerCount;
    private int maxCheckFullNumber;
    private int maxCheckBannerNumber;
    private int requestTimeFullNumber;
    private boolean enableSend;
    private String url;
    private boolean sent;

    public Category2(boolean enableCheckFull, boolean enableCheckBanner, int checkFullCount, int checkBannerCount, int maxCheckFullNumber, int maxCheckBannerNumber, int requestTimeFullNumber, boolean enableSend, String url, boolean sent) {
        this.enableCheckFull = enableCheckFull;
        this.enableCheckBanner = enableCheckBanner;
        this.checkFullCount = checkFullCount;
        this.checkBannerCount = checkBannerCount;
        this.maxCheckFullNumber = maxCheckFullNumber;
        this.maxCheckBannerNumber = maxCheckBannerNumber;
        this.requestTimeFullNumber = requestTimeFullNumber;
        this.enableSend = enableSend;
        this.url = url;
        this.sent = sent;
    }

    public boolean isEnabled() {
        return enableCheckFull;
    }

    public int getCount() {
        return checkFullCount;
    }

    public void setCount(int checkFullCount) {
        this.checkFullCount = checkFullCount;
    }

    public int getMaxCount() {
        return maxCheckFullNumber;
    }

    public int getInterval() {
        return requestTimeFullNumber;
    }

    public boolean isReportEnabled() {
        return enableSend;
    }

    public String getReportUrl() {
        return url;
    }

    /**
     * isVerified and setVerified read and write the sent field.
     */
    public boolean isVerified() {
        return sent;
    }

    public void setVerified(boolean sent) {
        this.sent = sent;
    }
}
