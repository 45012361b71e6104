package com.draratro.snei.np.android.sso.share.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.draratro.snei.np.android.sso.share.net.http.NpHttpClient;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpUtils;
import com.draratro.snei.np.android.sso.share.net.http.entity.NpStringEntity;
import com.draratro.snei.np.android.sso.share.net.http.methods.NpHttpGet;
import com.draratro.snei.np.android.sso.share.net.http.methods.NpHttpPost;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthEntityBuilder;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthJsonParser;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthResponseParser;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthResponseParserUtils;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthUriFragmentParser;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthUriQueryParser;
import com.draratro.snei.np.android.sso.share.oauth.exception.AccountWebAppException;
import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaServerException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AuthServerStandIn;

/** The sign-in library's HTTP and OAuth helpers. */
@RunWith(RobolectricTestRunner.class)
public class OAuthHttpHelpersTest {

    @Test
    public void tokenRequestIsSentAndItsErrorAnswerRead() throws Exception {
        AuthServerStandIn server = new AuthServerStandIn(0);
        // The client is registered so the request passes the client check; the invalid_grant
        // asserted below then comes from the code, unlike the invalid_client (4097) case in the
        // parser test.
        server.addClient("client-1", "secret-1");
        NpHttpClient client = NpHttpClient.newInstance("test");
        try {
            NpHttpPost post = new NpHttpPost(server.baseUrl() + AuthServerStandIn.AUTH_PATH + "/token");
            post.addHeader(NpHttpUtils.createAuthorizationHeader("client-1", "secret-1"));
            // The code "unknown" was never issued, so the expected answer is 400 with
            // invalid_grant.
            post.setEntity(new OAuthEntityBuilder().appendGrantType("authorization_code").appendCode("unknown").build("UTF-8"));
            // The handler returns the caught exception instead of throwing it, so the assertions
            // run outside the handler. Any other exception becomes an AssertionError. A successful
            // verify returns null, which then fails on error.getHttpStatusCode().
            VersaServerException error = client.execute(post, response -> {
                OAuthJsonParser parser;
                try {
                    parser = new OAuthJsonParser(NpHttpUtils.toStringFromEntity(response.getEntity()));
                    // verify gets the response status, and that is the 400 later read back from
                    // the exception.
                    OAuthResponseParserUtils.verify(parser, response.getStatusCode());
                } catch (VersaServerException e) {
                    return e;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return null;
            });
            assertEquals(400, error.getHttpStatusCode());
            assertEquals(4100, error.getErrorCode());
            assertEquals("invalid_grant", error.getError());

            // The same client is reused after the first exchange; for an unserved path the handler
            // simply returns the status, and that status is 404.
            int status = client.execute(new NpHttpGet(server.baseUrl() + "/nothing"), response -> response.getStatusCode());
            assertEquals(404, status);
        } finally {
            // Both are released in finally, so a failed assertion does not leave the client or the
            // server open.
            client.close();
            server.stop();
        }
    }

    @Test
    public void entitiesAndUtilities() throws Exception {
        // Worked example: the key "a b" becomes a+b, the value x&y becomes x%26y, and the null
        // value of c gives "c=" with nothing after it. Pairs are joined with &.
        assertEquals("a+b=x%26y&c=", NpHttpUtils.formatUrlEncoded(java.util.Arrays.asList(
                new android.util.Pair<String, String>("a b", "x&y"), new android.util.Pair<String, String>("c", null)), "UTF-8"));
        // The é makes the body non-ASCII, so reading it with the wrong charset would change the
        // text.
        NpStringEntity entity = new NpStringEntity("h\u00e9", "text/html", "UTF-8");
        assertEquals("UTF-8", NpHttpUtils.getContentCharSet(entity));
        // toStringFromEntity returns the text followed by a newline, so "hé" comes back as "hé\n".
        assertEquals("h\u00e9\n", NpHttpUtils.toStringFromEntity(entity));
        assertEquals("Basic Y2xpZW50OnNlY3JldA==", NpHttpUtils.createAuthorizationHeader("client", "secret").getValue());
        // The form body reads in builder-call order, grant_type first, and is compared as
        // ISO-8859-1 bytes.
        assertEquals("grant_type=refresh_token&refresh_token=r", new String(NpHttpUtils.toByteArray(
                new OAuthEntityBuilder().appendGrantType("refresh_token").appendRefreshToken("r").build("UTF-8")), "ISO-8859-1"));
    }

    @Test
    public void parsersReadRedirectsAndVerifyTellsErrorsApart() throws Exception {
        // This URI has a code in its query and a token in its fragment; newParser picks the
        // fragment parser here, and access_token and expires_in are read from after the #.
        OAuthResponseParser fragment = OAuthResponseParserUtils.newParser(Uri.parse("app://cb?code=q#access_token=t&expires_in=60"));
        assertTrue(fragment instanceof OAuthUriFragmentParser);
        assertEquals("t", fragment.getAccessToken());
        assertEquals(60, fragment.getExpiresIn());
        // Fragment values are percent-decoded after splitting, so a%26b%3Dc becomes a&b=c instead
        // of creating extra fields.
        assertEquals("a&b=c", new OAuthUriFragmentParser("app://cb#state=a%26b%3Dc&code=x").getState());
        // With no fragment, newParser returns the query parser.
        OAuthResponseParser query = OAuthResponseParserUtils.newParser(Uri.parse("app://cb?code=c&state=s"));
        assertTrue(query instanceof OAuthUriQueryParser);
        assertEquals("c", query.getCode());
        assertFalse(query.isError());
        // A 302 carrying a code and no error passes verify without throwing.
        OAuthResponseParserUtils.verify(query, 302);

        try {
            // An error field in a redirect URI is reported as VersaProtocolException, carrying the
            // error string.
            OAuthResponseParserUtils.verify(new OAuthUriQueryParser("app://cb?error=access_denied"), 302);
            fail();
        } catch (VersaProtocolException e) {
            assertEquals("access_denied", e.getError());
        }
        try {
            // A JSON error body becomes VersaServerException, with error_code read as the numeric
            // code.
            OAuthResponseParserUtils.verify(new OAuthJsonParser("{\"error\":\"invalid_client\",\"error_code\":4097}"), 401);
            fail();
        } catch (VersaServerException e) {
            assertEquals(4097, e.getErrorCode());
        }
        try {
            // verifyFromAccountWebApp reports pdr_error_code as AccountWebAppException even though
            // an error field is also present.
            OAuthResponseParserUtils.verifyFromAccountWebApp(new OAuthUriQueryParser("app://cb?pdr_error_code=7&error=x"), 302);
            fail();
        } catch (AccountWebAppException e) {
            assertEquals(7, e.getPdrErrorCode());
        }
        try {
            // pdr_error_code alone, passed to plain verify with status 200, still fails, as a
            // protocol error whose error is null.
            OAuthResponseParserUtils.verify(new OAuthJsonParser("{\"pdr_error_code\":7}"), 200);
            fail();
        } catch (VersaProtocolException e) {
            assertEquals(null, e.getError());
        }
        // Fields of the wrong JSON type are parser errors, not class casts.
        try {
            new OAuthJsonParser("{\"expires_in\":\"3600\"}").getExpiresIn();
            fail();
        } catch (OAuthResponseParserException e) {
            // unreadable
        }
        try {
            // A numeric error field is not taken as the error string, so getError is null and a
            // protocol exception is thrown despite the 400.
            OAuthResponseParserUtils.verify(new OAuthJsonParser("{\"error\":5}"), 400);
            fail();
        } catch (VersaProtocolException e) {
            assertEquals(null, e.getError());
        }
    }
}
