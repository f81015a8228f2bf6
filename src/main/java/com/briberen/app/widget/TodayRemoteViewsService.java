package com.briberen.app.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Glue between the widget's list and our RemoteViewsFactory. Must be
 * declared in the manifest.
 */
public class TodayRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Uses the application context so the factory does not hold a reference to the service.
        return new TodayRemoteViewsFactory(getApplicationContext());
    }
}
