package com.ralverio.companionutil;

import android.content.Context;

/**
 * Looks resources up by name, so the library's code works in whatever package hosts it.
 */
public class CompanionUtilResource {

    /**
     * @return the resource id, or 0 when no resource of that type and name exists.
     */
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
