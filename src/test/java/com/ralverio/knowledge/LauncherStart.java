package com.ralverio.knowledge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ralverio.companionutil.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and does the engine's part: calls the launcher activity's
 * public methods and prints what they return. Run by the README's start command, beside a
 * running console stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

    @Test
    public void start() throws Exception {
        TestSupport.bindSessionService();
        final UnityPlayerActivityWithPS4Discovery activity =
                Robolectric.buildActivity(UnityPlayerActivityWithPS4Discovery.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Android's part: the bind result reaches the activity's onActivityResult.
        shadowOf(activity).callOnActivityResult((2 << 8) + 2, Activity.RESULT_OK, null);
        System.out.println("launcher started, service bound");

        activity.BeginDiscovery("CUSA00001", "client-1", "secret-1");
        TestSupport.idleUntil(() -> activity.GetDiscoveryFinished() == 1);
        int count = activity.GetNumPS4s();
        System.out.println("GetNumPS4s() = " + count);
        for (int i = 0; i <= count; i++) {
            System.out.println("  [" + i + "] GetPS4Name = " + activity.GetPS4Name(i)
                    + ", GetPS4IPAddress = " + activity.GetPS4IPAddress(i)
                    + ", GetPS4RunningAppName = " + activity.GetPS4RunningAppName(i));
        }
        activity.EndDiscovery();
        System.out.println("after EndDiscovery: GetNumPS4s() = " + activity.GetNumPS4s());
    }
}
