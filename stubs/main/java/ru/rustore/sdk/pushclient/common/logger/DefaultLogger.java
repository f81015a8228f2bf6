// Stand-in for the RuStore push SDK's public default logger, handed to RuStorePushClient.init.
package ru.rustore.sdk.pushclient.common.logger;

public class DefaultLogger extends com.vk.push.common.DefaultLogger {

    public DefaultLogger(String tag) {
        super(tag);
    }
}
