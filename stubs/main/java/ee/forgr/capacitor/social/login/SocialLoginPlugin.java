// Stand-in for the SocialLogin Capacitor plugin: it keeps the Google sign-in result it was last
// handed and signs nobody in.
package ee.forgr.capacitor.social.login;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SocialLogin")
public class SocialLoginPlugin extends Plugin {

    public int lastRequestCode;
    public Intent lastIntent;

    public void handleGoogleLoginIntent(int requestCode, Intent intent) {
        lastRequestCode = requestCode;
        lastIntent = intent;
    }
}
