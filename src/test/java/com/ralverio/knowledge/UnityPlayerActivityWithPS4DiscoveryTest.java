package com.ralverio.knowledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;

import com.ralverio.companionutil.CompanionUtilStoreInitialInfo;
import com.ralverio.companionutil.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;

import standin.ConsoleStandIn;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityWithPS4DiscoveryTest {
    private ConsoleStandIn consoles;

    @Before
    public void setUp() throws Exception {
        consoles = TestSupport.startTwoConsoles();
    }

    @After
    public void tearDown() throws Exception {
        consoles.close();
    }

    /** Starts the launcher and plays Android's part of handing the bind result back. */
    static UnityPlayerActivityWithPS4Discovery launch() {
        // The service is bound before the activity is built, so the activity's bindService call
        // during setup reaches a running service.
        TestSupport.bindSessionService();
        UnityPlayerActivityWithPS4Discovery activity =
                Robolectric.buildActivity(UnityPlayerActivityWithPS4Discovery.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one connection must exist after setup, proving the activity bound the service
        // once.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        // The request code (2 << 8) + 2 evaluates to 514.
        shadowOf(activity).callOnActivityResult((2 << 8) + 2, Activity.RESULT_OK, null);
        return activity;
    }

    static void awaitRound(final UnityPlayerActivityWithPS4Discovery activity) throws Exception {
        // Idles the main looper until the flag reads 1, so results posted to it reach the
        // activity; it fails after about ten seconds.
        TestSupport.idleUntil(() -> activity.GetDiscoveryFinished() == 1);
    }

    @Test
    public void discoveryListsEachConsoleUntilEnded() throws Exception {
        UnityPlayerActivityWithPS4Discovery activity = launch();
        activity.BeginDiscovery("CUSA00001", "client", "secret");
        // BeginDiscovery stores the client id and secret in the initial-info singleton at once,
        // before the round finishes.
        assertEquals("client", CompanionUtilStoreInitialInfo.getInstance().getClientId());
        assertEquals("secret", CompanionUtilStoreInitialInfo.getInstance().getClientSecret());
        awaitRound(activity);

        assertEquals(2, activity.GetNumPS4s());
        assertEquals(new HashSet<String>(Arrays.asList("Living Room", "Bedroom")),
                new HashSet<String>(Arrays.asList(activity.GetPS4Name(0), activity.GetPS4Name(1))));
        // The order of discovered consoles is not fixed, so the running console's index is found
        // by name; 1 - running is then the resting one.
        int running = "Living Room".equals(activity.GetPS4Name(0)) ? 0 : 1;
        assertEquals("Knowledge", activity.GetPS4RunningAppName(running));
        // The address is loopback because setUp pointed discovery at 127.0.0.1.
        assertEquals("127.0.0.1", activity.GetPS4IPAddress(1 - running));
        // Index 2 is one past the two consoles, so the getters return this marker string instead
        // of throwing.
        assertEquals("INVALID_INDEX", activity.GetPS4Name(2));
        assertEquals("INVALID_INDEX", activity.GetPS4IPAddress(2));

        // A successful round starts the next one.
        final int queried = consoles.queries.get();
        // A query count above the one taken after the first round shows that a new round began
        // without another BeginDiscovery call.
        TestSupport.idleUntil(() -> consoles.queries.get() > queried);

        activity.EndDiscovery();
        // EndDiscovery empties the list but leaves the finished flag at 1.
        assertEquals(0, activity.GetNumPS4s());
        assertEquals(1, activity.GetDiscoveryFinished());
    }

    @Test
    public void discoveryWithoutNetworkEndsWithAnEmptyList() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the round still finishes, with no consoles.
        shadowOf(manager).setActiveNetworkInfo(null);
        UnityPlayerActivityWithPS4Discovery activity = launch();
        activity.BeginDiscovery("CUSA00001", "client", "secret");
        awaitRound(activity);
        assertEquals(0, activity.GetNumPS4s());
    }

    @Test
    public void runNetStatLogsEachLine() {
        ShadowLog.clear();
        UnityPlayerActivityWithPS4Discovery activity = launch();
        activity.RunNetStat();
        assertFalse(ShadowLog.getLogsForTag("DEBUG").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("DEBUG").get(0).type == Log.DEBUG);
    }

    /**
     * Lays out a little-endian packet: length at offset 0, id at 4 and user count at 8, each
     * written only when size leaves room for it.
     */
    private static ByteBuffer packet(int length, int id, int users, int size) {
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0, length);
        if (size >= 8) buffer.putInt(4, id);
        if (size >= 12) buffer.putInt(8, users);
        return buffer;
    }

    @Test
    public void gameInfoPacketIsCheckedAndRead() throws Exception {
        // A 12-byte buffer whose length field is 12 and whose id is the game-info result id reads
        // 3 users.
        assertEquals(3, new PacketSCGameInfoResult(packet(12, Packet.ID_SC_GAME_INFO_RESULT, 3, 12)).getUserCount());
        // Each buffer must be rejected: length 16 in a 12-byte buffer, id 4 with length and size
        // both 16, the game-start id, and a 4-byte buffer holding only a length.
        for (ByteBuffer bad : Arrays.asList(packet(16, 4, 3, 12), packet(16, 4, 3, 16),
                packet(12, Packet.ID_SC_GAME_START, 3, 12), packet(4, 4, 0, 4))) {
            try {
                new PacketSCGameInfoResult(bad);
                throw new AssertionError("accepted a bad packet");
            } catch (PacketException expected) {
                // rejected
            }
        }
    }
}
