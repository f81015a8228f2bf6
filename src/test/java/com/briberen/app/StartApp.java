package com.briberen.app;

import android.content.Intent;

import com.briberen.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The README's start command: Robolectric starts the manifest's Application, then MainActivity
 * comes up through the activity controller, beside the backend replacement.
 */
@RunWith(AppTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend.start();
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        System.out.println("Started " + activity.getApplication().getClass().getSimpleName()
            + " and " + activity.getClass().getSimpleName()
            + "; push provider: " + NudgeMeApplication.pushProvider
            + "; plugins: " + activity.getBridge().getPlugin("WidgetTokenSync").getId()
            + ", " + activity.getBridge().getPlugin("SocialLogin").getId());
    }
}
