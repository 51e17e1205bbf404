/*
 * Immutable pair of a success flag and a message, set once in the constructor and only read
 * afterwards.
 */
package com.brivalio.vn.model;

public class ApiResult {

    private boolean success;
    private String message;

    public ApiResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
