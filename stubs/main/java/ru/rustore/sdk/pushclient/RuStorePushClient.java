// Stand-in for the RuStore push SDK's client (a push service, not rebuilt here). init keeps the
// logger where the SDK's ClientLoggerProvider reads it; delivery is the host's part, which calls
// the RuStoreMessagingService callbacks.
package ru.rustore.sdk.pushclient;

import android.app.Application;

import com.vk.push.common.Logger;

import ru.rustore.sdk.pushclient.config.ConfigModule;
import ru.rustore.sdk.pushclient.logging.ClientLoggerProvider;

public final class RuStorePushClient {

    public static final RuStorePushClient INSTANCE = new RuStorePushClient();

    private RuStorePushClient() {}

    public void init(Application application, String projectId, Logger logger) {
        ClientLoggerProvider.configModule = new ConfigModule(logger);
        ClientLoggerProvider.getLogger().info("push client initialized for project " + projectId);
    }
}
