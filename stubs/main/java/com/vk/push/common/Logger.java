// Stand-in for the RuStore push SDK's logging type (the SDK is not served here): only what this
// app and the SDK stand-in call.
package com.vk.push.common;

public interface Logger {
    void info(String message);
}
