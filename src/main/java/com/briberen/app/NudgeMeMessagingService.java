package com.briberen.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * FCM message receiver. Forwards the data payload to the same
 * NudgeMeNotification builder the RuStore receiver uses, so action
 * buttons are always attached.
 */
public class NudgeMeMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A message without a data payload gives an empty map, and show() then posts nothing.
        NudgeMeNotification.show(this, message.getData());
    }
}
