// Stand-in for the RuStore push SDK's default logger: writes to logcat under its tag.
package com.vk.push.common;

import android.util.Log;

public class DefaultLogger implements Logger {

    private final String tag;

    public DefaultLogger(String tag) {
        this.tag = tag;
    }

    @Override
    public void info(String message) {
        Log.i(tag, message);
    }
}
