/*
 * Routes URLs loaded in a WebView. dispatchShouldOverrideUrlLoading splits each URL into inbound,
 * meaning it is accepted by onValidateUri, or outbound, which is left to the subclass. Inbound
 * URLs go to onHandleUri, which checks them in order: the configured redirect URI, then the custom
 * "sneiprls" scheme with its openexternalurl, error and close commands, then one account-page
 * transition that is rewritten and sent to an external browser. Subclasses supply the reactions
 * through the four abstract callbacks. The host allowlists are compiled once into static matchers
 * shared by all instances.
 */
package com.draratro.snei.np.android.sso.share.webview;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class AbstractVersaWebAppHandler {
	
	private interface UriMatcher {
		
		public boolean matches(Uri uri);
	}
	
	private static final String TAG = AbstractVersaWebAppHandler.class.getSimpleName();
	
	private final Uri redirectUri;
	private final Uri requestUri;
	
	/**
	 * Accepts only https URIs whose whole authority matches a pattern. The authority includes any
	 * port or user info, so "host:443" fails these anchored patterns.
	 */
	private static UriMatcher authHostMatcher = new UriMatcher() {
		private final List<Pattern> patterns = new ArrayList<Pattern>();
		{
			// The group allows zero or more extra labels, so "auth.api.ralverio.com" and
			// "auth.api.x.y.ralverio.com" both match. Labels cannot hold '.', '/', '?' or '#'.
			patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
			patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*playstation\\.com$"));
			patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));
			
			patterns.add(Pattern.compile("^account\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
			patterns.add(Pattern.compile("^account\\.([^/?#.]+\\.)*playstation\\.com$"));
			patterns.add(Pattern.compile("^account\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));
			
			patterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
			patterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*playstation\\.com$"));
			patterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));
			
			// A single exact host: no extra labels are allowed.
			patterns.add(Pattern.compile("^cert\\.vno\\.co\\.kr$"));
		}
		@Override
		public boolean matches(Uri uri) {
			if (uri == null) {
				return false;
			}
			if (!"https".equals(uri.getScheme())) {
				return false;
			}
			final String authority = uri.getAuthority();
			if (TextUtils.isEmpty(authority)) {
				return false;
			}
			for (Pattern pattern : patterns) {
				if (pattern.matcher(authority).matches()) {
					return true;
				}
			}
			return false;
		}
	};
	
	private static final KoreaAccountMatcher koreaAccountMatcher = new KoreaAccountMatcher();
	
	/**
	 * Any URI whose scheme is exactly "sneiprls", compared case-sensitively, matches whatever its
	 * authority.
	 */
	private static UriMatcher sneiprlsMatcher = new UriMatcher() {
		@Override
		public boolean matches(Uri uri) {
			return uri != null && "sneiprls".equals(uri.getScheme());
		}
	};
	
	// --------------------------------------------------------------------------------
	// Public methods
	// --------------------------------------------------------------------------------
	
	public AbstractVersaWebAppHandler(Uri requestUri, Uri redirectUri) {
		this.requestUri = requestUri;
		this.redirectUri = redirectUri;
	}
	
	/**
	 * Validates the URL is supported.
	 * 
	 * @param url to validate.
	 * @return <code>true</code> if the URL is supported.
	 */
	public boolean validateUrl(String url) {
		// A null or empty URL is rejected without parsing.
		boolean validated = false;
		if (TextUtils.isEmpty(url)) {
			NpLog.debug(TAG, "url is null or empty.");
		} else {
			Uri uri = Uri.parse(url);
			validated = onValidateUri(uri);
		}
		return validated;
	}
	
	public boolean dispatchShouldOverrideUrlLoading(WebView view, String url) {
		boolean handled = false;
		if (view == null) {
			NpLog.debug(TAG, "WebView is null.");
		} else if (TextUtils.isEmpty(url)) {
			NpLog.debug(TAG, "url is null or empty.");
		} else {
			final Uri uri = Uri.parse(url);
			// The result is whatever onHandleUri or onOutboundUri returns; the view and URL checks
			// above make it false without calling either.
			if (onValidateUri(uri)) {
				handled = onHandleUri(view, uri);
				NpLog.trace(TAG, "handled=%b, inboundUri=%s", handled, uri);
			} else {
				handled = onOutboundUri(view, uri);
				NpLog.trace(TAG, "handled=%b, outboundUri=%s", handled, uri);
			}
		}
		return handled;
	}
	
	// --------------------------------------------------------------------------------
	// Abstracts
	// --------------------------------------------------------------------------------
	protected abstract void onRedirect(WebView view, Uri uri);
	
	protected abstract void onError(WebView view, Uri uri, int rc);
	
	protected abstract void onExternalBrowserUri(WebView view, Uri uri);
	
	protected abstract boolean onOutboundUri(WebView view, Uri uri);
	
	// --------------------------------------------------------------------------------
	// Protected methods
	// --------------------------------------------------------------------------------
	
	protected boolean onValidateUri(Uri uri) {
		// The redirect URI is checked first and needs neither https nor an allowlisted host.
		return isRedirectUri(uri)
				|| isSneiprlsUri(uri)
				|| authHostMatcher.matches(uri);
	}
	
	/**
	 * Branch order matters: a URI matching both the redirect URI and the sneiprls scheme goes to
	 * onRedirect. An allowlisted URI that hits no branch returns false, leaving the load to the
	 * caller.
	 */
	protected boolean onHandleUri(WebView view, Uri uri) {
		boolean handled = true;
		// ---------- Redirect.
		if (isRedirectUri(uri)) {
			onRedirect(view, uri);
		// ---------- SNEIPRLS
		} else if (isSneiprlsUri(uri)) {
			// The result of handleAuthorityUri is discarded, so any sneiprls URI counts as
			// handled, even one with an unknown command or missing parameters.
			handleAuthorityUri(view, uri);
		// ---------- Korea account creation page.
		} else if (matchesKoreaAccountPage(view, uri)) {
			handleCreateKoreaAccountUri(view, uri);
		} else {
			handled = false;
		}
		return handled;
	}
	
	protected void handleCreateKoreaAccountUri(WebView view, Uri uri) {
		// The scheme, authority and fragment are kept, while the path and the whole query are
		// replaced. Locale.KOREA.toString() gives "ko_KR" for request_locale.
		final Uri.Builder builder = uri.buildUpon();
		builder.path("liquid/reg/account/create-account!input.action");
		builder.clearQuery();
		builder.appendQueryParameter("request_locale", Locale.KOREA.toString());
		builder.appendQueryParameter("service-entity", getServiceEntity());
		final Uri newUri = builder.build();
		
		onExternalBrowserUri(view, newUri);
	}
	
	// --------------------------------------------------------------------------------
	// Privates
	// --------------------------------------------------------------------------------
	
	private String getServiceEntity() {
	    // Example: service_entity=urn:service-entity:abc gives "abc", and "urn:service-entity:a:b"
	    // gives "a:b" because only the first colon splits. A missing parameter, a non-urn value or
	    // another type such as "urn:other:abc" gives "".
	    String serviceEntity = "";
	    if (requestUri == null) {
            return serviceEntity;
        }
	    
	    final String serviceEntityUrn = requestUri.getQueryParameter("service_entity");
	    if (TextUtils.isEmpty(serviceEntityUrn)) {
	        return serviceEntity;
	    }
	    
	    // Expected: urn:service-entity:${serviceEntity}
	    final Uri parsedUri = Uri.parse(serviceEntityUrn);
	    if (!"urn".equals(parsedUri.getScheme())) {
	        return serviceEntity;
	    }
	    
	    final String schemeSpecificPart = parsedUri.getSchemeSpecificPart();
	    if (TextUtils.isEmpty(schemeSpecificPart)) {
	        return serviceEntity;
	    }
	    final int initialColonIndex = schemeSpecificPart.indexOf(":");
	    if (initialColonIndex < 0) {
	        return serviceEntity;
	    } else {
	        final String type = schemeSpecificPart.substring(0, initialColonIndex);
	        if (!"service-entity".equals(type)) {
	            return serviceEntity;
	        }
	        serviceEntity = schemeSpecificPart.substring(initialColonIndex + 1);
	    }
	    return serviceEntity;
	}
	
	/**
	 * The scheme is compared ignoring case, while the authority and path must match exactly; the
	 * query and fragment are not compared.
	 */
	private boolean isRedirectUri(Uri uri) {
		return redirectUri != null
				&& uri.getScheme().equalsIgnoreCase(redirectUri.getScheme())
				&& uri.getAuthority().equals(redirectUri.getAuthority())
				&& uri.getPath().equals(redirectUri.getPath());
	}

	/**
	 * The WebView's current URL stands for the page being left; with no current URL the transition
	 * cannot match.
	 */
	private boolean matchesKoreaAccountPage(WebView view, Uri uri) {
		final String currentUrl = view.getUrl();
		if (TextUtils.isEmpty(currentUrl)) {
			return false;
		}
		final Uri currentUri = Uri.parse(currentUrl);
		return koreaAccountMatcher.matches(currentUri, uri);
	}

	private boolean isSneiprlsUri(Uri uri) {
		return sneiprlsMatcher.matches(uri);
	}
	
	private boolean handleAuthorityUri(WebView view, Uri uri) {
		boolean handled = false;
		final String authority = uri.getAuthority();
		if (TextUtils.isEmpty(authority)) {
			return handled;
		}
		// Commands are matched case-sensitively; any other authority leaves the URI unhandled.
		if (authority.equals("openexternalurl")) {
			handled = handleOpenExternalUrl(view, uri);
		} else if (authority.equals("error")) {
			handled = handleErrorUri(view, uri);
		} else if (authority.equals("close")) {
			handled = handleCloseUri(view, uri);
		}
		return handled;
	}
	
	private boolean handleOpenExternalUrl(WebView view, Uri uri) {
		boolean handled = false;
		// getQueryParameter decodes the value, which is then parsed and passed on as given.
		final String param = uri.getQueryParameter("url");
		if (TextUtils.isEmpty(param)) {
			return handled;
		}
		final Uri referredUri = Uri.parse(param);
		onExternalBrowserUri(view, referredUri);
		handled = true;
		return handled;
	}
	
	private boolean handleErrorUri(WebView view, Uri uri) {
		boolean handled = false;
		final String code = uri.getQueryParameter("code");
		if (TextUtils.isEmpty(code)) {
			return handled;
		}
		int rc;
		try {
			// A non-numeric code leaves the URI unhandled and onError is not called.
			rc = Integer.parseInt(code);
		} catch (NumberFormatException e) {
			return handled;
		}
		// The page's numeric code is combined with a fixed base through CommonReasonCode before it
		// reaches onError.
		rc = CommonReasonCode.makeReasonCode(0x80130000, rc);
		onError(view, uri, rc);
		handled = true;
		return handled;
	}
	
	private boolean handleCloseUri(WebView view, Uri uri) {
		// Closing is reported through onError with a fixed reason code rather than through a
		// separate callback.
		onError(view, uri, 0x8F0000FF);
		return true;
	}

//-----------------------------------------------------------------------------
//Subclasses
//-----------------------------------------------------------------------------
	private static final class KoreaAccountMatcher {
		
		private final List<Pattern> patterns = new ArrayList<Pattern>();
		{
			patterns.add(Pattern.compile("^account\\.([^/?#.]+\\.)*sonyentertainmentnetwork\\.com$"));
			patterns.add(Pattern.compile("^account\\.([^/?#.]+\\.)*playstation\\.com$"));
			patterns.add(Pattern.compile("^account\\.([^/?#.]+\\.)*playstationnetwork\\.com$"));
		}
		
		/**
		 * Both URIs must be https and share one authority, and that authority must be an account
		 * host. Only the move from the create-account input page to the multi-part-eula input page
		 * then matches.
		 */
		public boolean matches(Uri current, Uri newUri) {
			if (current == null || newUri == null) {
				return false;
			}
			if (!"https".equals(current.getScheme())) {
				return false;
			}
			if (!"https".equals(newUri.getScheme())) {
				return false;
			}
			
			final String currentAuthority = current.getAuthority();
			if (TextUtils.isEmpty(currentAuthority)) {
				return false;
			}
			final String newAuthority = newUri.getAuthority();
			if (!currentAuthority.equals(newAuthority)) {
				return false;
			}
			final String currentPath = current.getPath();
			final String newPath = newUri.getPath();
			for (Pattern pattern : patterns) {
				if (pattern.matcher(currentAuthority).matches()) {
					// The paths are compared exactly, including the leading slash; the first
					// matching host pattern decides the result.
					return "/external/create-account!input.action".equals(currentPath)
							&& "/external/multi-part-eula!input.action".equals(newPath);
				}
			}
			return false;
		}
	}

}
