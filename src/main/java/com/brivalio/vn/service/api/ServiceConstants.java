package com.brivalio.vn.service.api;

public class ServiceConstants {
    // Default "authen" value of the ApiConfig that UserSession builds when the config gave none.
    public static final String API_CONFIG_DEFAULT = "";
}
