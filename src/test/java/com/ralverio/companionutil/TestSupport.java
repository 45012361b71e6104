package com.ralverio.companionutil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.ConsoleStandIn;

/** What the tests share: Android's part of binding the session service, and waiting. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Lets bindService reach a running session service, as Android would; returns its interface. */
    public static ICompanionUtilSessionService bindSessionService() {
        Service service = Robolectric.buildService(CompanionUtilSessionService.class).create().get();
        CompanionUtilSessionService.SessionServiceBinder binder =
                (CompanionUtilSessionService.SessionServiceBinder) service.onBind(null);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), CompanionUtilSessionService.class), binder);
        return binder.getService();
    }

    /** Starts the console stand-in as a running and a resting console and points discovery at it. */
    public static ConsoleStandIn startTwoConsoles() throws Exception {
        ConsoleStandIn consoles = new ConsoleStandIn(0, "12345678", null, Arrays.asList(
                new ConsoleStandIn.Console("Living Room,AAAA0001,running,Knowledge,CUSA00001,0"),
                new ConsoleStandIn.Console("Bedroom,AAAA0002,rest,,,0")));
        System.setProperty(CompanionUtilNpConfig.KEY_DISCOVERY_ADDRESS, "127.0.0.1");
        System.setProperty(CompanionUtilNpConfig.KEY_DISCOVERY_PORT, String.valueOf(consoles.getPort()));
        return consoles;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("condition not reached", condition.call());
    }
}
