package com.galvitro.util;

import android.util.Log;

/**
 * android.util.Log with the tag given once, at construction. The methods that take a throwable
 * return it, so that a caller can log and throw in one statement: throw LOG.d("...", e).
 */
public class Logger {

    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void d(String message) {
        Log.d(tag, message);
    }

    public <T extends Throwable> T d(String message, T throwable) {
        Log.d(tag, message, throwable);
        return throwable;
    }

    public void i(String message) {
        Log.i(tag, message);
    }

    public <T extends Throwable> T i(String message, T throwable) {
        Log.i(tag, message, throwable);
        return throwable;
    }

    public <T extends Throwable> T w(String message, T throwable) {
        Log.w(tag, message, throwable);
        return throwable;
    }

    public void e(String message) {
        Log.e(tag, message);
    }

    public <T extends Throwable> T e(String message, T throwable) {
        Log.e(tag, message, throwable);
        return throwable;
    }
}
