package com.draratro.snei.np.android.sso.share.net.http;

import java.io.IOException;

/**
 * The server's answer does not follow the protocol the client expects.
 */
public class NpClientProtocolException extends IOException {
    private static final long serialVersionUID = 1L;

    public NpClientProtocolException(String message) {
        super(message);
    }
}
