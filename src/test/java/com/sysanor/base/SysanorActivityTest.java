/*
 * Drives SysanorActivity under Robolectric and talks to it as the web page would, by calling the
 * OAuth2Bridge object the fragment registers and reading back the script that is evaluated as
 * onOAuthAuthState. Each test gets a fresh activity and a fresh GoogleOAuth2Stub server, which is
 * started before the test and stopped after it. Results come back through webView.post, so
 * pageGets notes the last evaluated script, runs the call, and polls until a different script
 * appears. The sign-in tests install a fake browser package so AppAuth has an activity to launch,
 * follow the server's redirect by hand, and read the outcome from DataStore.
 */
package com.sysanor.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.sysanor.axonifylib.IOAuth2Handler;
import com.sysanor.axonifylib.OAuth2ProviderType;
import com.sysanor.axonifylib.SysanorWebViewFragment;
import com.sysanor.stubs.GoogleOAuth2Stub;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationManagementActivity;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class SysanorActivityTest {

    private GoogleOAuth2Stub stub;
    private SysanorActivity activity;
    private SysanorWebViewFragment fragment;
    private WebView webView;
    private SysanorWebViewFragment.OAuth2Bridge page;

    @Before
    public void startAppAndStandIn() throws Exception {
        stub = new GoogleOAuth2Stub();
        // setup() runs onCreate, where the fragment is added with commitNow, so findFragmentById
        // finds it at once.
        activity = Robolectric.buildActivity(SysanorActivity.class).setup().get();
        fragment = (SysanorWebViewFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        webView = (WebView) fragment.getView();
        // The name must match SysanorWebViewFragment.JAVASCRIPT_INTERFACE_NAME, or this gives no
        // bridge.
        page = (SysanorWebViewFragment.OAuth2Bridge) shadowOf(webView).getJavascriptInterface("SysanorOAuth2");
    }

    @After
    public void stopStandIn() {
        stub.stop();
    }

    @Test
    public void startShowsTheWebViewJoinedToOneHandler() {
        assertTrue(fragment.isVisible() && webView.getSettings().getJavaScriptEnabled());
        assertEquals("[\"Google\"]", page.getSupportedOAuth2Providers());
        // onCreate has already set a handler, so a second one must be refused.
        assertThrows(IOAuth2Handler.OAuth2HandlerAlreadyDefined.class,
                () -> fragment.setOAuth2Handler(new OAuth2Handler(activity, fragment)));
    }

    @Test
    public void parseMatchesConstantNamesInAnyCaseOnly() {
        assertEquals(OAuth2ProviderType.Google, OAuth2ProviderType.parse("google"));
        assertEquals(OAuth2ProviderType.LinkedIn, OAuth2ProviderType.parse("LINKEDIN"));
        assertNull(OAuth2ProviderType.parse(null));
        assertNull(OAuth2ProviderType.parse("Twitter"));
    }

    @Test
    public void clearedStateLeavesNoneToCheck() throws Exception {
        DataStore.persistAuthState(activity, new AuthState().jsonSerializeString());
        page.clearAuthState();
        // clearAuthState removes the stored key, so the check has no state to read and must send
        // this exception.
        assertEquals("{\"exception\":\"no_auth_state_found\"}", pageGets(page::checkTokenFreshness));
    }

    @Test
    public void storedStateThatIsNotJsonSendsTheJsonError() throws Exception {
        DataStore.persistAuthState(activity, "not json");
        assertTrue(pageGets(page::checkTokenFreshness).startsWith("{\"exception\":\"org.json.JSONException"));
    }

    @Test
    public void storedStateThatCannotBeRefreshedSendsNoTokens() throws Exception {
        DataStore.persistAuthState(activity, "{\"refreshToken\":\"kept-secret\"}");
        String error = pageGets(page::checkTokenFreshness);
        // The error text must not carry the stored refresh token back to the page.
        assertTrue(error, error.startsWith("{\"error\":") && !error.contains("kept-secret"));
    }

    @Test
    public void signInKeepsTheStandInsTokensFresh() throws Exception {
        ActivityController<AuthorizationManagementActivity> management = authorize();
        // Fetches the authorization URL the fake browser was sent, with redirects off, so the
        // Location header holding the code and state can be handed back to AppAuth.
        HttpURLConnection browser = (HttpURLConnection) new URL(
                shadowOf(management.get()).getNextStartedActivity().getDataString()).openConnection();
        browser.setInstanceFollowRedirects(false);
        redirectBack(management, Uri.parse(browser.getHeaderField("Location")));
        // The code-for-token exchange finishes asynchronously, so wait until the stored state
        // holds a refresh token.
        await(() -> DataStore.getAuthState(activity).contains("refreshToken"));
        AuthState signedIn = storedState();
        assertEquals("{\"accessToken\":\"" + signedIn.getAccessToken() + "\"}", pageGets(page::checkTokenFreshness));

        // Setting the first expires_at to 0 makes the stored access token look expired, so the
        // next check has to refresh it.
        String expired = DataStore.getAuthState(activity).replaceFirst("\"expires_at\":\\d+", "\"expires_at\":0");
        DataStore.persistAuthState(activity, expired);
        String refreshed = pageGets(page::checkTokenFreshness);
        assertNotEquals("{\"accessToken\":\"" + signedIn.getAccessToken() + "\"}", refreshed);
        assertEquals("{\"accessToken\":\"" + storedState().getAccessToken() + "\"}", refreshed);

        // The server never issued "unknown", so its refresh grant returns 400 invalid_grant.
        DataStore.persistAuthState(activity, expired.replace(signedIn.getRefreshToken(), "unknown"));
        String refused = pageGets(page::checkTokenFreshness);
        assertTrue(refused, refused.startsWith("{\"error\":") && refused.contains("invalid_grant"));
    }

    @Test
    public void deniedAuthorizationStoresTheErrorAndNoToken() throws Exception {
        ActivityController<AuthorizationManagementActivity> management = authorize();
        Uri authorizationUri = shadowOf(management.get()).getNextStartedActivity().getData();
        // Reusing the request's state lets AppAuth match the redirect to the pending request, and
        // error in place of code makes the authorization a denied one.
        redirectBack(management, Uri.parse("com.sysanor.sysanor:/oauth2callback?error=access_denied&state="
                + authorizationUri.getQueryParameter("state")));
        assertEquals("access_denied", storedState().getAuthorizationException().error);
        assertNull(storedState().getAccessToken());
    }

    @Test
    public void authorizingWithNoStandInSendsTheException() throws Exception {
        // With the server gone, the authorization request cannot be set up, so the page gets an
        // exception instead of success.
        stub.stop();
        assertTrue(pageGets(() -> page.authorizeOAuth("google")).startsWith("{\"exception\":"));
    }

    /**
     * AppAuth picks a browser by resolving a BROWSABLE http or https VIEW intent and reading the
     * package's signatures, and Robolectric has no browser installed, so one is registered here.
     */
    private ActivityController<AuthorizationManagementActivity> authorize() throws Exception {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "test.browser";
        browser.signatures = new Signature[] {new Signature("00")};
        ComponentName browserActivity = new ComponentName(browser.packageName, "Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.installPackage(browser);
        packageManager.addActivityIfNotPresent(browserActivity);
        packageManager.addIntentFilterForActivity(browserActivity, filter);

        // Success is reported once the request is launched; the activity started next is AppAuth's
        // management activity, which is built and run here.
        assertEquals("{\"status\":\"success\"}", pageGets(() -> page.authorizeOAuth("google")));
        return Robolectric.buildActivity(AuthorizationManagementActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
    }

    private void redirectBack(ActivityController<AuthorizationManagementActivity> management, Uri redirect) {
        // Pausing, delivering the redirect and resuming mirrors a browser returning to the
        // management activity. That activity then starts the completion intent, which is run as a
        // new SysanorActivity whose onCreate handles the response. The new activity writes to the
        // same SharedPreferences, so the tests read results from DataStore.
        management.pause().newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(activity, redirect)).resume();
        Robolectric.buildActivity(SysanorActivity.class, shadowOf(management.get()).getNextStartedActivity()).setup();
    }

    private AuthState storedState() throws JSONException {
        return AuthState.jsonDeserialize(DataStore.getAuthState(activity));
    }

    private String pageGets(Runnable call) throws InterruptedException {
        String previous = shadowOf(webView).getLastEvaluatedJavascript();
        call.run();
        await(() -> !Objects.equals(previous, shadowOf(webView).getLastEvaluatedJavascript()));
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Strips the call to leave its argument, e.g. onOAuthAuthState({"status":"success"}) gives
        // {"status":"success"}.
        return script.substring("onOAuthAuthState(".length(), script.length() - 1);
    }

    /**
     * Tries up to 500 times 10 ms, about five seconds. Each try idles the main looper so posted
     * work such as evaluateJavascript runs. If the condition never holds, the last assert fails
     * the test; pageGets therefore needs each call to produce a script that differs from the one
     * before it.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
