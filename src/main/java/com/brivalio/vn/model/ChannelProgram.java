package com.brivalio.vn.model;

public class ChannelProgram {

    private int id;
    private String fullName;
    private String phone;
    private String email;
    private String password;
    private String deviceName;
    private boolean vipUser;
    private String endVipDate;
    private String token;

    public ChannelProgram(int id, String fullName, String phone, String email, String password, String deviceName, boolean vipUser, String endVipDate, String token) {
        this.id = id;
        this.fullName = fullName;
        this.phone = phone;
        this.email = email;
        this.password = password;
        this.deviceName = deviceName;
        this.vipUser = vipUser;
        this.endVipDate = endVipDate;
        this.token = token;
    }

    public int getId() {
        return id;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public boolean isVipUser() {
        return vipUser;
    }

    public String getEndVipDate() {
        return endVipDate;
    }

    public String getToken() {
        return token;
    }
}
