/*
 * Tests ExpirationTimeValidator, which judges a GMT expiry string against the clock of the server
 * at a given URL. Also tests NpLog formatting: debug lines carry the tag, the caller's line number
 * and method, while error lines carry only the tag and text. Each test's logger is cleared in
 * teardown so the proxy does not stay installed for later tests.
 */
package com.draratro.snei.np.android.sso.share.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draratro.snei.np.android.sso.share.logging.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import standin.AuthServerStandIn;

/** The server-clock expiry check and library logging. */
@RunWith(RobolectricTestRunner.class)
public class SignInLibraryUtilTest {

    @After
    public void tearDown() {
        NpLog.setLog(null);
    }

    /**
     * Formats an instant in the form the validator is given, for example yyyy/MM/dd-HH:mm:ss
     * followed by GMT. The US locale keeps digits and zone text independent of the device locale.
     */
    private static String gmt(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    @Test
    public void expiryIsCheckedAgainstTheServersClock() throws Exception {
        AuthServerStandIn server = new AuthServerStandIn(0);
        try {
            // Going a whole day either side of now keeps the outcome clear of small differences
            // between the local and server clocks.
            long day = 24L * 3600 * 1000;
            String url = server.baseUrl() + "/";
            // validate is true for an expiry after the server's time and false for one before it.
            assertTrue(new ExpirationTimeValidator(RuntimeEnvironment.getApplication(), gmt(System.currentTimeMillis() + day), url).validate());
            assertFalse(new ExpirationTimeValidator(RuntimeEnvironment.getApplication(), gmt(System.currentTimeMillis() - day), url).validate());
        } finally {
            server.stop();
        }
    }

    @Test
    public void formatCallsNameTheCallersLineAndMethod() {
        final List<String> lines = new ArrayList<String>();
        // A dynamic proxy implements Log. Its is* level checks return true, so every level is
        // enabled. Every other call records its method name and first argument.
        NpLog.setLog((Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] { Log.class },
                (proxy, method, args) -> {
                    if (method.getName().startsWith("is")) return true;
                    lines.add(method.getName() + " " + args[0]);
                    return null;
                }));
        // The expected line is the next one, where debug is called, so inserting a line between
        // these two breaks the assertion.
        int line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
        NpLog.debug("Discovery", "found %d", 2);
        NpLog.e("Discovery", "plain");
        // "found %d" with 2 is formatted to "found 2". The debug line also gets [L<line>] and the
        // calling test's method name, while e writes only the tag and text through the error
        // method.
        assertEquals("debug [Discovery] [L" + line + "] formatCallsNameTheCallersLineAndMethod: found 2", lines.get(0));
        assertEquals("error [Discovery] plain", lines.get(1));
    }
}
