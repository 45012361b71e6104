/*
 * One immutable name-value pair; NpHttpClient sets each one as a request property, in the order
 * they were added.
 */
package com.draratro.snei.np.android.sso.share.net.http;

public class NpHttpHeader {
    private final String name;
    private final String value;

    public NpHttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
