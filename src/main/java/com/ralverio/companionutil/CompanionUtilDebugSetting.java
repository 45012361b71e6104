/*
 * Holds debug, encryption and application-version settings behind package-level accessors. The
 * version can be given as an int or as a decimal string, which calculateVersion packs into one
 * int.
 */
package com.ralverio.companionutil;

import java.math.BigDecimal;

public class CompanionUtilDebugSetting {
    /**
     * Value kept when no version has been set or when the version string could not be parsed.
     */
    static final int INVALID_VERSION = -1;

    private boolean debug = false;
    private boolean encrypt;
    private int applicationVersion = INVALID_VERSION;

    CompanionUtilDebugSetting() {}

    /**
     * Rounds half-up to one decimal place, then puts the integer part in the high 16 bits and the
     * tenths digit in the low bits: "1.23" becomes 1.2, so major is 1, minor is 2 and the code is
     * 65538. Unparseable text, including null (which String.valueOf turns into "null"), is logged
     * and gives INVALID_VERSION.
     */
    int calculateVersion(String version){
        int verCode = INVALID_VERSION;
        try{

            BigDecimal bigDecimal = new BigDecimal(String.valueOf(version)).setScale(1,BigDecimal.ROUND_HALF_UP);
            double d = bigDecimal.doubleValue();

            int major = (int)d;
            int minor = (int)(d * 10) - major * 10; // minor is 1 digit.

            verCode = minor + (major << 16);

        }catch(Exception e){
            ErrorLogger.log("cause exception calculateVersion " + e.getClass());
        }
        return verCode;
    }

    int getApplicationVersion() {
        return applicationVersion;
    }

    boolean isDebug() {
        return debug;
    }

    boolean isEncrypt() {
        return encrypt;
    }

    void setApplicationVersion(int applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = this.calculateVersion(applicationVersion);
    }

    void setDebug(boolean debug) {
        this.debug = debug;
    }

    void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }
}
