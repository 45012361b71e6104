/*
 * Reads the URL, the redirect URI and the state from the starting intent. A handler built on the
 * request and redirect URIs then judges each URL the WebView would load: the redirect, an error,
 * or one to open in another app. Redirect and error each report under the state and finish the
 * page. The completed flag makes sure only one outcome is reported, so a page that closes without
 * either reports a user cancel from onDestroy.
 */
package com.draratro.snei.np.android.sso.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draratro.snei.np.android.sso.client.internal.delegate.web.WebBrowserStep;
import com.draratro.snei.np.android.sso.share.util.NpLog;
import com.draratro.snei.np.android.sso.share.webview.AbstractVersaWebAppHandler;
import com.draratro.snei.np.android.sso.share.webview.WebViewCookieManager;

/**
 * The web sign-in page: shows the authorize page in a WebView and hands the redirect it ends on,
 * an error, or the user's leaving back to the waiting request. The WebView shows once its page
 * has loaded, over whatever layout a subclass sets.
 */
public class BrowserActivity extends Activity {
    private static final String TAG = BrowserActivity.class.getSimpleName();

    private WebView webView;
    private WebViewCookieManager cookieManager;
    private String state;
    /**
     * Set on redirect or error so that onDestroy does not also report a cancel for the same state.
     */
    private boolean completed = false;
    /**
     * The first onResume follows onCreate, so a count above 1 means the user has come back to the
     * page.
     */
    private int resumeCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent.getStringExtra(WebBrowserStep.EXTRA_URL);
        String redirectUri = intent.getStringExtra(WebBrowserStep.EXTRA_REDIRECT_URI);
        state = intent.getStringExtra(WebBrowserStep.EXTRA_STATE);
        Uri requestUri = url == null ? null : Uri.parse(url);

        cookieManager = new WebViewCookieManager(this);
        cookieManager.setAccept(true);
        // Only a request URI whose prompt parameter is exactly login clears cookies, e.g. a URL
        // ending in ?prompt=login. A missing URL leaves the cookies as they are.
        if (requestUri != null && "login".equals(requestUri.getQueryParameter("prompt"))) {
            // Signing in as another user starts without the last user's session.
            cookieManager.removeCookie();
        }

        final AbstractVersaWebAppHandler handler = new AbstractVersaWebAppHandler(requestUri,
                redirectUri == null ? null : Uri.parse(redirectUri)) {
            @Override
            protected void onRedirect(WebView view, Uri uri) {
                // Set before finish so the onDestroy that finish leads to skips its cancel report.
                completed = true;
                WebBrowserStep.onRedirect(state, uri);
                finish();
            }

            @Override
            protected void onError(WebView view, Uri uri, int rc) {
                completed = true;
                WebBrowserStep.onError(state, rc);
                finish();
            }

            @Override
            protected void onExternalBrowserUri(WebView view, Uri uri) {
                openExternally(uri);
            }

            @Override
            protected boolean onOutboundUri(WebView view, Uri uri) {
                return false;
            }
        };
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Kept hidden until onPageFinished so no partly loaded page shows.
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handler.dispatchShouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.setVisibility(View.VISIBLE);
            }
        });
        // Until a subclass calls setContentView with a layout ID, the WebView is the whole
        // content. That override then moves it on top of the layout.
        super.setContentView(webView);
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // A view can have only one parent, so the WebView has to leave its old parent before
        // addContentView places it over the subclass's layout.
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public WebView getWebView() {
        return webView;
    }

    private void openExternally(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            NpLog.w(TAG, "No activity for " + uri, e);
        }
    }

    /**
     * Whether coming back to the page a second time, as from an external browser, cancels the
     * request.
     */
    protected boolean isCancelTaskOnSecondResume() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeCount++;
        // With the default of true, the second resume finishes the page. Since completed is still
        // false, onDestroy then reports a user cancel.
        if (resumeCount > 1 && isCancelTaskOnSecondResume()) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        cookieManager.sync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers every close not preceded by a redirect or an error, such as the back key or a
        // second resume.
        if (!completed) {
            completed = true;
            WebBrowserStep.onError(state, SsoClientManager.REASON_USER_CANCELED);
        }
        // The WebView is destroyed only after the outcome has been reported.
        webView.destroy();
    }
}
