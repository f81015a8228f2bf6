// Stand-in for the RuStore push SDK's configuration: holds the logger that init was handed.
package ru.rustore.sdk.pushclient.config;

import com.vk.push.common.Logger;

public final class ConfigModule {

    public final Logger logger;

    public ConfigModule(Logger logger) {
        this.logger = logger;
    }
}
