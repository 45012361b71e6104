package com.draratro.snei.np.android.sso.share.data;

/**
 * Reason codes: a category in the high 16 bits and the detail in the low 16 bits.
 */
public class CommonReasonCode {

    public static int makeReasonCode(int category, int detail) {
        return (category & 0xffff0000) | (detail & 0xffff);
    }
}
