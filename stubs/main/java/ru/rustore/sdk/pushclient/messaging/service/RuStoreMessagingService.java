// Stand-in for the RuStore push SDK's messaging service: the callbacks RuStore calls on delivery.
package ru.rustore.sdk.pushclient.messaging.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException;
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;

public abstract class RuStoreMessagingService extends Service {

    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    public void onDeletedMessages() {}

    public void onError(List<? extends RuStorePushClientException> errors) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
