// Stand-in for the SocialLogin Capacitor plugin (a sign-in service, not rebuilt here): the marker
// that an activity hands Google sign-in results on to the plugin.
package ee.forgr.capacitor.social.login;

public interface ModifiedMainActivityForSocialLoginPlugin {
    void IHaveModifiedTheMainActivityForTheUseWithSocialLoginPlugin();
}
