/*
 * Stores a login switch and credentials, set once by the constructor. isEnabled reports
 * enableLogin and getEmail returns baseEmail; phone, name and token have no getter.
 */
package com.brivalio.vn.model;

public class AppSettings {

    private boolean enableLogin;
    private String baseEmail;
    private String password;
    private String phone;
    private String name;
    private String token;

    public AppSettings(boolean enableLogin, String baseEmail, String password, String phone, String name, String token) {
        this.enableLogin = enableLogin;
        this.baseEmail = baseEmail;
        this.password = password;
        this.phone = phone;
        this.name = name;
        this.token = token;
    }

    public boolean isEnabled() {
        return enableLogin;
    }

    public String getEmail() {
        return baseEmail;
    }

    public String getPassword() {
        return password;
    }
}
