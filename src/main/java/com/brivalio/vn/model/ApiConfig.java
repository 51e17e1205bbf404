/*
 * Holds device and account identifiers, set only through the constructors; there are no setters.
 */
package com.brivalio.vn.model;

import android.os.Build;

public class ApiConfig {

    private String deviceModel;
    private String productId;
    private String deviceId;
    private String manufacturerId;
    private String api;
    private String memberId;
    private String version;
    private String token;
    private String authen;
    private String macDevice;

    /**
     * This form fills only the manufacturer, from Build.MANUFACTURER, and leaves every other field
     * null.
     */
    public ApiConfig() {
        this.manufacturerId = Build.MANUFACTURER;
    }

    /**
     * Takes all ten values in declaration order; manufacturerId here is the caller's value, not
     * Build.MANUFACTURER.
     */
    public ApiConfig(String deviceModel, String productId, String deviceId, String manufacturerId, String api, String memberId, String version, String token, String authen, String macDevice) {
        this.deviceModel = deviceModel;
        this.productId = productId;
        this.deviceId = deviceId;
        this.manufacturerId = manufacturerId;
        this.api = api;
        this.memberId = memberId;
        this.version = version;
        this.token = token;
        this.authen = authen;
        this.macDevice = macDevice;
    }

    /**
     * deviceModel, version and macDevice have no getter, so they can be read only inside this
     * class.
     */
    public String getManufacturerId() {
        return manufacturerId;
    }

    public String getProductId() {
        return productId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getApi() {
        return api;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getToken() {
        return token;
    }

    public String getAuthen() {
        return authen;
    }
}
