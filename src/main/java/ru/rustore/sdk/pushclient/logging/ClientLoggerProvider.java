/*
 * Supplies the push client's logger through LoggerProvider from a shared static ConfigModule.
 * getConfigModule throws until that module is assigned, while getLogger tolerates a missing module
 * or logger.
 */
package ru.rustore.sdk.pushclient.logging;

import com.vk.push.common.DefaultLogger;
import com.vk.push.common.Logger;
import com.vk.push.common.logger.LoggerProvider;
import ru.rustore.sdk.pushclient.config.ConfigModule;

public final class ClientLoggerProvider implements LoggerProvider {

    /**
     * Volatile, so a module assigned on one thread is visible to readers on others.
     */
    public static volatile ConfigModule configModule;

    public static final ClientLoggerProvider INSTANCE = new ClientLoggerProvider();

    public static ConfigModule getConfigModule() {
        ConfigModule instance = configModule;
        if (instance == null) {
            throw new IllegalStateException("ConfigModule.init() must be called before accessing its members");
        }
        return instance;
    }

    // Falls back to a default logger until the config module provides one.
    public static Logger getLogger() {
        // Read once into a local so the null check and use see the same reference.
        ConfigModule instance = configModule;
        if (instance != null) {
            Logger logger = instance.logger;
            if (logger != null) {
                return logger;
            }
        }
        // Built anew on each call, not cached.
        return new DefaultLogger("VkpnsClientSdk");
    }

    @Override
    public final Logger provideLogger() {
        return getLogger();
    }
}
