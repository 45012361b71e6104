/*
 * Checks the console picker: it lists the consoles that answer discovery, returns the picked one
 * to both the caller and the session service, returns a blank one on cancel, and returns result
 * code 3 when there is no network. setUp starts a running "Living Room" and a resting "Bedroom" on
 * one local port and points discovery at them through system properties. It also binds the session
 * service, so the picker can hand that service the chosen console. tearDown sends service command
 * 22 and then closes the consoles.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import standin.ConsoleStandIn;

@RunWith(RobolectricTestRunner.class)
public class CompanionUtilDiscoveryActivityTest {
    /**
     * One ConsoleStandIn answers for both consoles, and its queries counter counts the discovery
     * requests it receives.
     */
    private ConsoleStandIn consoles;
    private ICompanionUtilSessionService service;

    @Before
    public void setUp() throws Exception {
        consoles = TestSupport.startTwoConsoles();
        service = TestSupport.bindSessionService();
    }

    @After
    public void tearDown() throws Exception {
        service.serviceCommand(22, null);
        consoles.close();
    }

    private static String text(View row, String id) {
        // The id is resolved against the row's own context.
        return ((TextView) row.findViewById(CompanionUtilResource.getResourceId(row.getContext(), "id", id))).getText().toString();
    }

    @Test
    public void listsConsolesAndReturnsThePickedOne() throws Exception {
        ActivityController<CompanionUtilDiscoveryActivity> controller = Robolectric.buildActivity(CompanionUtilDiscoveryActivity.class).setup();
        final CompanionUtilDiscoveryActivity activity = controller.get();
        final ListView list = activity.getListView();
        // Rows appear as discovery replies arrive, so the test waits until both consoles are
        // listed.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);

        // Row order is not fixed, so the loop finds Bedroom's index while it checks each status:
        // "Rest mode" for the resting console and "Running" for the other.
        int bedroom = -1;
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            String name = text(row, "com_ralverio_companionutil_id_column_name");
            assertEquals("Bedroom".equals(name) ? "Rest mode" : "Running", text(row, "com_ralverio_companionutil_id_column_status"));
            if ("Bedroom".equals(name)) bedroom = i;
        }

        shadowOf(list).performItemClick(bedroom);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        CompanionUtilServerData picked = (CompanionUtilServerData) shadowOf(activity).getResultIntent().getSerializableExtra("ServerData");
        assertEquals("Bedroom", picked.getName());
        assertEquals("127.0.0.1", picked.getIpAddress());
        // A picked console carries error -1, while the cancel test gets 0, so getError tells a
        // pick from a cancel.
        assertEquals(-1, picked.getError());
        // assertSame requires the service to hold the very adapter item, not an equal object.
        assertSame(list.getAdapter().getItem(bedroom), service.getServerData());

        // Once the finished screen is paused, no more discovery queries reach the consoles.
        controller.pause().stop();
        // The 200 ms wait lets a query already in flight land before the count is taken; the count
        // must then stay fixed for 1.2 s.
        Thread.sleep(200);
        int queries = consoles.queries.get();
        Thread.sleep(1200);
        assertEquals(queries, consoles.queries.get());

        // A recycled row shows no status for a console that is neither running nor resting.
        View row = list.getAdapter().getView(0, null, list);
        ((CompanionUtilServerData) list.getAdapter().getItem(0)).setStatus(0);
        // Passing the earlier row as convertView checks that a reused row has its old status text
        // cleared, not only that a fresh row is blank.
        assertEquals("", text(list.getAdapter().getView(0, row, list), "com_ralverio_companionutil_id_column_status"));
    }

    @Test
    public void cancelReturnsABlankConsole() {
        CompanionUtilDiscoveryActivity activity = Robolectric.buildActivity(CompanionUtilDiscoveryActivity.class).setup().get();
        activity.findViewById(CompanionUtilResource.getResourceId(activity, "id", "com_ralverio_companionutil_id_discovery_cancel_button")).performClick();
        // Cancel finishes the activity and still reports RESULT_OK, with a blank console.
        assertTrue(activity.isFinishing());
        CompanionUtilServerData blank = (CompanionUtilServerData) shadowOf(activity).getResultIntent().getSerializableExtra("ServerData");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("", blank.getName());
        assertEquals(0, blank.getError());
    }

    @Test
    public void withoutNetworkTheErrorDialogReturnsThree() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the picker shows its alert at start, and one idle of the main
        // looper is enough to show it.
        shadowOf(manager).setActiveNetworkInfo(null);
        CompanionUtilDiscoveryActivity activity = Robolectric.buildActivity(CompanionUtilDiscoveryActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        CompanionUtilAlertDialog dialog = (CompanionUtilAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Could not connect to the network.", dialog.getMessage());
        dialog.findViewById(CompanionUtilResource.getResourceId(activity, "id", "com_ralverio_companionutil_id_alert_positive_button")).performClick();
        // Pressing OK on the no-network alert sets result code 3.
        assertEquals(3, shadowOf(activity).getResultCode());
    }
}
