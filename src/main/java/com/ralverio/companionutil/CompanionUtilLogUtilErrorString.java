/*
 * Maps a console sign-in result code to a localized message looked up by resource name, then
 * appends the converted code in hexadecimal as a reference.
 */
package com.ralverio.companionutil;

import android.content.Context;

import java.util.Locale;

/**
 * The text shown for a console's sign-in result code.
 */
public class CompanionUtilLogUtilErrorString {

    public static String getStringForLogin(Context context, int errorCode) {
        String name;
        // Only 23, 24, 26 and 2051 have their own texts; every other code, success codes included,
        // gets the generic error text.
        switch (errorCode) {
        case 23:
            name = "com_ralverio_companionutil_msg_comp_error_wrong_number_entered";
            break;
        case 24:
            name = "com_ralverio_companionutil_msg_comp_error_passcode";
            break;
        case 26:
            name = "com_ralverio_companionutil_msg_comp_error_try_again";
            break;
        case 2051:
            name = "com_ralverio_companionutil_msg_comp_error_no_response";
            break;
        default:
            name = "com_ralverio_companionutil_msg_error_occurred";
            break;
        }
        // The name is resolved to an id at run time. If the host app lacks the string, the id is 0
        // and getString throws Resources.NotFoundException.
        String message = context.getResources().getString(
                CompanionUtilResource.getResourceId(context, "string", name));
        // %08X prints eight upper-case hex digits with leading zeros, and a negative value as its
        // two's complement, so -1 shows as "(C-FFFFFFFF)". Locale.ENGLISH keeps the digits Latin.
        return message + "\n(C-" + String.format(Locale.ENGLISH, "%08X",
                CompanionUtilResult.convertErrorCode(errorCode)) + ")";
    }
}
