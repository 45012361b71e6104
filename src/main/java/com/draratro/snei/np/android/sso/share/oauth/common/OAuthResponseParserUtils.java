/*
 * Picks a parser for a redirect URI and turns error responses into exceptions. verify and
 * verifyFromAccountWebApp return normally when the parser reports no error; otherwise they always
 * throw. If any field cannot be read while the exception is being built, the result falls back to
 * a VersaProtocolException carrying only the HTTP status.
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import android.net.Uri;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.share.oauth.exception.AccountWebAppException;
import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaServerException;

public class OAuthResponseParserUtils {
    
    public static OAuthResponseParser newParser(final Uri redirectUri) {
        final String fragment = redirectUri.getFragment();
        if (!TextUtils.isEmpty(fragment)) {
            return new OAuthUriFragmentParser(redirectUri);
        }

        return new OAuthUriQueryParser(redirectUri);
    }
    
    public static void verify(final OAuthResponseParser parser, final int httpStatusCode)
            throws VersaProtocolException, VersaServerException {
        if (parser.isError()) {
            try {
                if (parser.hasErrorCode()) {
                    throw new VersaServerException(httpStatusCode, parser.getErrorCode(), parser.getError(),
                            parser.optErrorDescription(null));
                }
                // Reached when the error carries no error_code. If there is no "error" key either,
                // as when only pdr_error_code flagged the error, getError throws and the catch
                // below produces the status-only exception.
                throw new VersaProtocolException(httpStatusCode, parser.getError(), parser.optErrorDescription(null),
                        2);
            } catch (OAuthResponseParserException e) {
                throw new VersaProtocolException(httpStatusCode, 2);
            }
        }
    }

    public static void verifyFromAccountWebApp(final OAuthResponseParser parser,
            final int httpStatusCode) throws VersaProtocolException,
            VersaServerException, AccountWebAppException {
        if (parser.isError()) {
            try {
                // pdr_error_code takes precedence here. When error_code is also present, the
                // server details are passed along inside a VersaServerException.
                // AccountWebAppException is not caught by the catch below, so it leaves the method
                // as thrown.
                if (parser.hasPdrErrorCode()) {
                    if (parser.hasErrorCode()) {
                        VersaServerException vse = new VersaServerException(httpStatusCode, parser.getErrorCode(),
                                parser.getError(), parser.optErrorDescription(null));
                        throw new AccountWebAppException(parser.getPdrErrorCode(), vse);
                    }
                    throw new AccountWebAppException(parser.getPdrErrorCode());
                }
                if (parser.hasErrorCode()) {
                    throw new VersaServerException(httpStatusCode, parser.getErrorCode(),
                            parser.getError(), parser.optErrorDescription(null));
                }
                throw new VersaProtocolException(httpStatusCode, parser.getError(),
                        parser.optErrorDescription(null), 2);
            } catch (OAuthResponseParserException e) {
                // A pdr_error_code or error_code that cannot be read as an int also lands here.
                throw new VersaProtocolException(httpStatusCode, 2);
            }
        }
    }
}
