/*
 * Carries the numeric code, message and body of a reply, and LoginClient treats code 100 as a
 * successful login. The empty constructor leaves code at 0 and both strings null.
 */
package com.brivalio.vn.service;

public class ServerResponse {

    private int code;
    private String message;
    private String body;

    public ServerResponse() {
    }

    public ServerResponse(int code, String message, String body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getBody() {
        return body;
    }
}
