/*
 * Carries login details set once by the constructor. Only the user name, password, login URL and
 * user agent can be read through getters; enableLogin and href are stored without one.
 */
package com.brivalio.vn.model;

public class Account2 {

    private boolean enableLogin;
    private String userName;
    private String password;
    private String loginUrl;
    private String userAgent;
    private String href;

    public Account2(boolean enableLogin, String userName, String password, String loginUrl, String userAgent, String href) {
        this.enableLogin = enableLogin;
        this.userName = userName;
        this.password = password;
        this.loginUrl = loginUrl;
        this.userAgent = userAgent;
        this.href = href;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
