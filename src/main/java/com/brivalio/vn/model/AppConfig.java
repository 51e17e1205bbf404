/*
 * Groups a pattern, user agent, login URL, ignoreLink value and a list of Banner2 key-value pairs.
 * All are set by the constructor, and the class has no getters.
 */
package com.brivalio.vn.model;

import java.util.ArrayList;

public class AppConfig {

    private String pattern;
    private String userAgent;
    private String loginUrl;
    private String ignoreLink;
    private ArrayList<Banner2> params;

    public AppConfig(String pattern, String userAgent, String loginUrl, String ignoreLink, ArrayList<Banner2> params) {
        this.pattern = pattern;
        this.userAgent = userAgent;
        this.loginUrl = loginUrl;
        this.ignoreLink = ignoreLink;
        this.params = params;
    }
}
