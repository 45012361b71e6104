package com.ralverio.companionutil.web;

/**
 * The tokens of a sign-in.
 */
public class CompanionUtilOAuthToken implements Cloneable {
    public String accessToken;
    public String idToken;
    /** Seconds until the access token expires, as a string. */
    public String expirationDate;
    public String digest;

    @Override
    public CompanionUtilOAuthToken clone() {
        try {
            return (CompanionUtilOAuthToken) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
