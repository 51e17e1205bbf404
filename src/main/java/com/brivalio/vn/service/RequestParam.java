/*
 * Holds one key and value pair, such as a form field that LoginClient posts.
 */
package com.brivalio.vn.service;

public class RequestParam {

    private String key;
    private String value;

    public RequestParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
