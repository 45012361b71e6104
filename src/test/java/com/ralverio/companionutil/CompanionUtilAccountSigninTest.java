package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.draratro.snei.np.android.sso.client.internal.delegate.web.WebBrowserStep;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.AuthServerStandIn;

/** Account sign-in, authorization and the web sign-in page against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CompanionUtilAccountSigninTest {
    /**
     * A new server per test, stopped in tearDown.
     */
    private AuthServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = new AuthServerStandIn(0);
        server.addClient("client-1", "secret-1");
        System.setProperty(CompanionUtilNpConfig.KEY_AUTH_URL, server.baseUrl() + AuthServerStandIn.AUTH_PATH);
        System.setProperty(CompanionUtilNpConfig.KEY_ACCOUNT_URL, server.baseUrl() + AuthServerStandIn.ACCOUNT_PATH);
        setClient("client-1", "secret-1");
        TestSupport.bindSessionService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void setClient(String id, String secret) {
        CompanionUtilInitialInfo info = new CompanionUtilInitialInfo();
        info.setClientId(id);
        info.setClientSecret(secret);
        // These credentials identify the client to the server; the error-dialog tests change them
        // to provoke rejections.
        new CompanionUtilManager(0).setInitialInfo(info);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume, so its flow has begun by the
        // time it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the page the caller started and returns its controller once the page is up. */
    private static ActivityController<CompanionUtilBrowserActivity> openPage(final Activity caller) throws Exception {
        // The page is launched asynchronously, so wait until a started intent is queued before
        // taking it.
        TestSupport.idleUntil(() -> shadowOf(caller).peekNextStartedActivity() != null);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(CompanionUtilBrowserActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the captured intent, so the page gets the same extras, including EXTRA_URL.
        return Robolectric.buildActivity(CompanionUtilBrowserActivity.class, intent).setup();
    }

    /** Plays the browser: loads the authorize page from the server and follows its redirect. */
    private static void signInOnPage(CompanionUtilBrowserActivity page) throws Exception {
        WebView webView = page.getWebView();
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals(page.getIntent().getStringExtra(WebBrowserStep.EXTRA_URL), url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be handed to the
        // WebView client the way a browser would meet the callback.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        // true means the client handled the callback itself; the page must then be finishing.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, connection.getHeaderField("Location")));
        assertTrue(page.isFinishing());
    }

    private static String dialogMessage() throws Exception {
        // The dialog appears after background work, so poll until the latest dialog is the
        // companion alert.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CompanionUtilAlertDialog);
        return ((CompanionUtilAlertDialog) ShadowDialog.getLatestDialog()).getMessage();
    }

    @Test
    public void signinReturnsSigninDataAndStoresTheAccount() throws Exception {
        final CompanionUtilSigninActivity activity = start(CompanionUtilSigninActivity.class, null);
        signInOnPage(openPage(activity).get());
        TestSupport.idleUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        CompanionUtilSigninData data = (CompanionUtilSigninData) shadowOf(activity).getResultIntent().getSerializableExtra("SigninData");
        assertEquals(Activity.RESULT_OK, data.getError());
        assertEquals("user-1", CompanionUtilStoreAccount.getInstance().getOnlineId());
        assertEquals("US", CompanionUtilStoreAccount.getInstance().getRegion());
        assertEquals("en", CompanionUtilStoreAccount.getInstance().getLanguage());
        assertNotNull(CompanionUtilStoreToken.getInstance().getToken().accessToken);
    }

    @Test
    public void anotherUsersDigestStartsSigninAsAnotherUser() throws Exception {
        // A stored digest for a different user makes the flow open a second page after the first
        // sign-in, this one with prompt=login.
        com.ralverio.companionutil.web.CompanionUtilOAuthClient.setDigest(RuntimeEnvironment.getApplication(), "someone-else");
        final CompanionUtilSigninActivity activity = start(CompanionUtilSigninActivity.class, null);
        signInOnPage(openPage(activity).get());
        CompanionUtilBrowserActivity again = openPage(activity).get();
        assertEquals("login", Uri.parse(again.getIntent().getStringExtra(WebBrowserStep.EXTRA_URL)).getQueryParameter("prompt"));
        signInOnPage(again);
        TestSupport.idleUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void transparentSigninWithoutDisplayHandsOverToTheSigninScreen() throws Exception {
        // Started with no intent, the transparent activity finishes and starts the regular sign-in
        // screen with request_code 261.
        final CompanionUtilSigninTransparentActivity activity = start(CompanionUtilSigninTransparentActivity.class, null);
        TestSupport.idleUntil(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CompanionUtilSigninActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(261, next.getIntExtra("request_code", 0));
    }

    @Test
    public void authorizeReturnsTheCode() throws Exception {
        final CompanionUtilAuthorizeActivity activity = start(CompanionUtilAuthorizeActivity.class, null);
        signInOnPage(openPage(activity).get());
        TestSupport.idleUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        CompanionUtilAuthorizationCodeData data = (CompanionUtilAuthorizationCodeData)
                shadowOf(activity).getResultIntent().getSerializableExtra("AuthorizationCodeData");
        assertEquals(36, data.getAuthCode().length());
    }

    @Test
    public void leavingThePageCancels() throws Exception {
        final CompanionUtilSigninActivity activity = start(CompanionUtilSigninActivity.class, null);
        ActivityController<CompanionUtilBrowserActivity> page = openPage(activity);
        // A back press followed by the page being torn down reports RESULT_CANCELED to the caller.
        page.get().onBackPressed();
        page.pause().stop().destroy();
        TestSupport.idleUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void maintenanceShowsItsMessage() throws Exception {
        // With failStatus set to 503, the server fails, and the flow shows the maintenance
        // message.
        server.failStatus = 503;
        CompanionUtilSigninActivity activity = start(CompanionUtilSigninActivity.class, null);
        signInOnPage(openPage(activity).get());
        assertEquals("The server is under maintenance.", dialogMessage());
    }

    @Test
    public void unknownClientShowsTheErrorWithItsCode() throws Exception {
        // client-2 is not registered on the server; the expected code is built from JSON code 4097
        // with status 302.
        setClient("client-2", "secret-2");
        CompanionUtilSigninActivity activity = start(CompanionUtilSigninActivity.class, null);
        signInOnPage(openPage(activity).get());
        // The code is shown as eight upper-case hex digits after "C-".
        assertEquals("An error occurred.\n(C-"
                + String.format("%08X", CompanionUtilSceServerError.SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE(4097, 302)) + ")",
                dialogMessage());
    }

    @Test
    public void wrongSecretShowsTheServerErrorWithItsCode() throws Exception {
        // The registered client with a wrong secret gets the same 4097, but paired with 401, so
        // the two cases show different codes.
        setClient("client-1", "wrong");
        CompanionUtilSigninActivity activity = start(CompanionUtilSigninActivity.class, null);
        signInOnPage(openPage(activity).get());
        assertEquals("An error occurred.\n(C-"
                + String.format("%08X", CompanionUtilSceServerError.SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE(4097, 401)) + ")",
                dialogMessage());
    }

    @Test
    public void pageErrorLinkEndsTheRequestWithItsReason() throws Exception {
        CompanionUtilSigninActivity activity = start(CompanionUtilSigninActivity.class, null);
        CompanionUtilBrowserActivity page = openPage(activity).get();
        WebView webView = page.getWebView();
        // An error link on the page is handled by the client and ends the request with the dialog
        // below.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "sneiprls://error?code=5"));
        assertEquals("An error occurred.\n(C-80130005)", dialogMessage());
    }
}
