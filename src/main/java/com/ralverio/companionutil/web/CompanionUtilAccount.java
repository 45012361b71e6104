package com.ralverio.companionutil.web;

/**
 * The signed-in account, as the account server describes it.
 */
public class CompanionUtilAccount implements Cloneable {
    public String accountId;
    /** The id that tells one user from another across sign-ins. */
    public String mAccountId;
    public String onlineId;
    public String region;
    public String language;
    /** The server's answer as it came. */
    public String jsonString;

    @Override
    public CompanionUtilAccount clone() {
        try {
            return (CompanionUtilAccount) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "CompanionUtilAccount[" + onlineId + "," + region + "," + language + "]";
    }
}
