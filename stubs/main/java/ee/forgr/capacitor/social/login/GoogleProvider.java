// Stand-in for the SocialLogin plugin's Google provider: the request codes of its sign-in results,
// MIN inclusive, MAX exclusive.
package ee.forgr.capacitor.social.login;

public final class GoogleProvider {

    public static final int REQUEST_AUTHORIZE_GOOGLE_MIN = 28000;
    public static final int REQUEST_AUTHORIZE_GOOGLE_MAX = 28100;

    private GoogleProvider() {}
}
