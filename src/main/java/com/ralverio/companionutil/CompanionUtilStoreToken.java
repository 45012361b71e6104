package com.ralverio.companionutil;

import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

/**
 * Class for storing Token.
 */
public class CompanionUtilStoreToken {

	/**
	 * Singleton instance of this class.
	 */
	private static CompanionUtilStoreToken instance = null;

	/**
	 * Identification information.
	 */
	private CompanionUtilOAuthToken token = null;

	/**
	 * Constructor.<br>
	 * This is private constructor.
	 */
	private CompanionUtilStoreToken() {
		/** token */
		this.token = new CompanionUtilOAuthToken();
	}

	/**
	 * Get the single instance of this class.
	 * 
	 * @return the instance of this class.
	 */
	public static CompanionUtilStoreToken getInstance() {
        if(instance == null){
            instance = new CompanionUtilStoreToken();
        }
        return instance;
    }

	/**
	 * Replaces the whole token, unlike the clear methods below, which null a single field.
	 */
	protected void clear() {
		/** token */
		this.token = new CompanionUtilOAuthToken();
	}

	protected void clearAccessToken() {
		// After this hasAccessToken returns false. The other token fields are left unchanged.
		this.token.accessToken = null;
	}

	protected void clearDigest() {
		this.token.digest = null;
	}

	protected void clearIdToken() {
		this.token.idToken = null;
	}

	/**
	 * @return The accessToken.
	 */
	protected String getAccessToken() {
		return this.token.accessToken;
	}

	/**
	 * @return The digest.
	 */
	protected String getDigest() {
		return this.token.digest;
	}

	/**
	 * @return The idToken.
	 */
	protected String getIdToken() {
		return this.token.idToken;
	}

	/**
	 * @return The token.
	 */
	public CompanionUtilOAuthToken getToken() {
		// Returns a clone. The single-field getters read the stored token directly.
		return this.token.clone();
	}

	/**
	 * Only null counts as missing. An empty string is reported as present.
	 */
	public boolean hasAccessToken() {
		return this.token.accessToken != null;
	}

	/**
	 * @return If digest exist true, else false.
	 */
	protected boolean hasDigest() {
		return this.token.digest != null;
	}

	public boolean hasIdToken() {
		return this.token.idToken != null;
	}

	/**
	 * @param accessToken The accessToken to set.
	 */
	protected void setAccessToken(final String accessToken) {
		this.token.accessToken = accessToken;
	}

	/**
	 * @param digest The digest to set.
	 */
	protected void setDigest(final String digest) {
		this.token.digest = digest;
	}

	/**
	 * @param idToken The idToken to set.
	 */
	protected void setIdToken(final String idToken) {
		this.token.idToken = idToken;
	}

	/**
	 * @param token The token to set.
	 */
	protected void setToken(final CompanionUtilOAuthToken token) {
		// Null becomes a fresh empty token, so this.token is never null. A non-null argument is
		// stored as a clone.
		if (token == null) {
			this.token = new CompanionUtilOAuthToken();
		} else {
			this.token = token.clone();
		}
	}

}
