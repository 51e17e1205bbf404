package com.brivalio.vn.application;

public class DebugLog {

    // Logging is disabled; calls are no-ops.
    public static void logEvent(String tag, String message) {
    }
}
