/*
 * Wraps the WebView cookie store so callers behave the same below and from API level 21. Below 21,
 * a CookieSyncManager is created and synced around each read and write. From 21 on, syncManager
 * stays null and only sync() persists cookies, by calling flush.
 */
package com.draratro.snei.np.android.sso.share.webview;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * This is a wrapper of the CookieManager to provide a consistent interface
 * across Android versions.
 */
public class WebViewCookieManager {
	
	/**
	 * Null from API 21 on, so the methods below test it instead of the version; sync() is the only
	 * method that tests the version.
	 */
	private final CookieSyncManager syncManager;
	private final CookieManager cookieManager;
	
	public WebViewCookieManager(Context context) {
		// CookieSyncManager is only used below API level 21.
		if (Build.VERSION.SDK_INT < 21) {
			syncManager = CookieSyncManager.createInstance(context);
			syncManager.sync();
		} else {
			syncManager = null;
		}
		cookieManager = CookieManager.getInstance();
	}
	
	public void sync() {
		if (Build.VERSION.SDK_INT < 21) {
			syncManager.sync();
		} else {
			cookieManager.flush();
		}
	}

	public void setAccept(boolean accept) {
		cookieManager.setAcceptCookie(accept);
	}
	
	/**
	 * Below API 21 a sync runs both before and after the write. From 21 on, no flush follows here,
	 * so call sync() when persistence is needed.
	 */
	public void setCookie(String url, String value) {
		if (syncManager != null) {
			syncManager.sync();
		}
		cookieManager.setCookie(url, value);
		if (syncManager != null) {
			syncManager.sync();
		}
	}
	
	public String getCookie(String url) {
		if (syncManager != null) {
			syncManager.sync();
		}
		return cookieManager.getCookie(url);
	}
	
	public String getCookie(Uri url) {
		return getCookie(url.toString());
	}
	
	public void setCookie(Uri url, String value) {
		setCookie(url.toString(), value);
	}
	
	/**
	 * Removes all cookies.
	 */
	public void removeCookie() {
		if (syncManager != null) {
			syncManager.sync();
		}
		// Uses the same sync-around-write pattern as setCookie; from API 21 on nothing is flushed
		// until sync() is called.
		cookieManager.removeAllCookie();
		if (syncManager != null) {
			syncManager.sync();
		}
	}
	
}
