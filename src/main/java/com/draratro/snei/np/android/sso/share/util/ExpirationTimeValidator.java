/*
 * Checks whether a fixed expiration moment has passed, measured by a server's clock rather than
 * the device's. The constructor parses the expiration text in GMT. The first validate() call
 * fetches the server time from the Date header of an HTTP HEAD request and records the local time
 * of that fetch. Later calls estimate the current server time by adding the locally elapsed
 * milliseconds, so only the first call needs the network.
 */
package com.draratro.snei.np.android.sso.share.util;

import android.content.Context;

import com.draratro.snei.np.android.sso.share.net.http.NpClientProtocolException;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpClient;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpResponse;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpResponseHandler;
import com.draratro.snei.np.android.sso.share.net.http.methods.NpHttpHead;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ExpirationTimeValidator {

	private static final String TAG = ExpirationTimeValidator.class.getSimpleName();
	
	private static final int HTTP_TIMEOUT = 30 * 1000;
	
	/**
	 * Parsed once in the constructor and never changed; every validate() call compares against it.
	 */
	private final Date expirationDate;
	private final String url;
	private final String userAgent;
	
	/**
	 * Null until the first successful fetch; it acts as the "already synced" flag.
	 */
	private Long serverTime = null;
	private long localTimeAtSync = 0;
	
	public ExpirationTimeValidator(Context context, String expirationDate, String url) {
		try {
			userAgent = context.getPackageName() + ".USER_AGENT";
			this.url = url;
			// The pattern expects year/month/day-hour:minute:second followed by a zone name. On a
			// parse failure the error is logged and rethrown unchecked, so a validator with no
			// expiration date is never built.
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss z", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			this.expirationDate = format.parse(expirationDate);
		} catch (ParseException e) {
			NpLog.e(TAG, "Invalid expirationDate format: " + expirationDate);
			throw new RuntimeException(e);
		}
	}
	
	public long retrieveServerTime() throws IOException {
		NpHttpClient client = null;
		try {
			NpHttpHead method = new NpHttpHead(url);
			client = NpHttpClient.newInstance(userAgent);
			client.setTimeoutMillis(HTTP_TIMEOUT);
			return client.execute(method, new NpHttpResponseHandler<Long>() {
				@Override
				public Long handleResponse(NpHttpResponse response) throws NpClientProtocolException, IOException {
					return parseServerTime(response);
				}
				
				public Long parseServerTime(NpHttpResponse response) throws NpClientProtocolException, IOException {
					NpLog.trace(TAG, "responseCode=%d", response.getStatusCode());
					// A missing or unreadable header yields -1; any negative value is rejected so
					// a bogus time is never cached.
					final long serverDate = response.getHeaderFieldDate("Date", -1);
					
					if (serverDate < 0) {
						throw new NpClientProtocolException("No Date header found.");
					}
					
					return serverDate;
				}
			});
		} finally {
			if (client != null) {
				client.close();
			}
		}
	}
	
	public boolean validate() throws IOException {
		
		// If retrieveServerTime throws, serverTime stays null and the next call retries the fetch.
		if (serverTime == null) {
			serverTime = retrieveServerTime();
			localTimeAtSync = System.currentTimeMillis();
			
			NpLog.trace(TAG, "Server date=%s", new Date(serverTime));
			NpLog.trace(TAG, "Local date=%s", new Date(localTimeAtSync));
		}
		
		// Example: the server reported T and 5000 ms have passed locally since the fetch, so the
		// estimate is T+5000. An estimate equal to the expiration counts as expired because
		// before() is strict.
		final long spent = System.currentTimeMillis() - localTimeAtSync;
		final Date currentDate = new Date(serverTime + spent);
		if (!currentDate.before(expirationDate)) {
			NpLog.e(TAG, String.format("Expired: exp=\"%s\" cur=\"%s\"", expirationDate, currentDate));
			return false;
		}
		return true;
	}
}
