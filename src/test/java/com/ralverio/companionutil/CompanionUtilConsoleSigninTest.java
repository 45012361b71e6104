/*
 * Drives the PIN screen, the passcode screen and the wakeup sender against a ConsoleStandIn
 * listening on the local host. The session service is bound through TestSupport so the screens can
 * reach it. Each test first calls startConsole, which starts the console and gives the service the
 * address of console 0, and tearDown closes that console, so startConsole has to come first in
 * every test. The screens work off the main thread, so after each input the tests call
 * TestSupport.idleUntil before they look at dialogs or result codes; idleUntil runs the main
 * looper and polls for about ten seconds.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import standin.ConsoleStandIn;

/** Signing in to a console: the PIN screen, the passcode screen and waking it. */
@RunWith(RobolectricTestRunner.class)
public class CompanionUtilConsoleSigninTest {
    /**
     * Only startConsole sets this field, and tearDown dereferences it, so each test must call
     * startConsole before it ends.
     */
    private ConsoleStandIn console;

    private void startConsole(String passcode) throws Exception {
        // The console accepts the PIN "12345678". Tests that pass a null passcode get RESULT_OK
        // right after the PIN, and "1234" leads on to the passcode screen.
        console = new ConsoleStandIn(0, "12345678", passcode,
                Collections.singletonList(new ConsoleStandIn.Console("Living Room,AAAA0001,running,Knowledge,CUSA00001,0")));
        TestSupport.bindSessionService().setServerData(
                new CompanionUtilServerData("AAAA0001", "Living Room", "127.0.0.1", console.getRequestPort(0), 1));
    }

    @After
    public void tearDown() throws Exception {
        console.close();
    }

    private static View view(Activity activity, String id) {
        // Ids are resolved by name through CompanionUtilResource rather than through generated R
        // fields.
        return activity.findViewById(CompanionUtilResource.getResourceId(activity, "id", id));
    }

    private static void enterPin(CompanionUtilPinCodeActivity activity, String pin) {
        ((EditText) view(activity, "com_ralverio_companionutil_id_pincode_edit_text")).setText(pin);
        // The send button's handler is called directly with a null view, so it must not need the
        // view it is given.
        activity.onButtonSendClick(null);
    }

    @Test
    public void wrongPinRetriesThenRightPinSignsIn() throws Exception {
        startConsole(null);
        final CompanionUtilPinCodeActivity activity = Robolectric.buildActivity(CompanionUtilPinCodeActivity.class).setup().get();
        // The edit text appears only after setup has run on the main looper, so the test waits for
        // it before typing.
        TestSupport.idleUntil(() -> view(activity, "com_ralverio_companionutil_id_pincode_edit_text") != null);
        enterPin(activity, "00000000");
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CompanionUtilAlertDialog);
        CompanionUtilAlertDialog dialog = (CompanionUtilAlertDialog) ShadowDialog.getLatestDialog();
        // Only the start of the message is checked, so text after it may change without breaking
        // this test.
        assertTrue(dialog.getMessage().startsWith("The number entered is wrong."));
        clickOk(activity, dialog);
        // Pressing OK on the wrong-number alert empties the field for the next try.
        assertEquals("", ((EditText) view(activity, "com_ralverio_companionutil_id_pincode_edit_text")).getText().toString());

        enterPin(activity, "12345678");
        TestSupport.idleUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // logins records one entry per sign-in attempt in order: index 0 holds "00000000" and
        // index 1 holds the second, right attempt, whose first element is the PIN sent.
        assertEquals("12345678", console.logins.get(1)[0]);
    }

    @Test
    public void consoleThatStopsAnsweringGives2051() throws Exception {
        startConsole(null);
        final CompanionUtilPinCodeActivity activity = Robolectric.buildActivity(CompanionUtilPinCodeActivity.class).setup().get();
        TestSupport.idleUntil(() -> view(activity, "com_ralverio_companionutil_id_pincode_edit_text") != null);
        enterPin(activity, "00000000");
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CompanionUtilAlertDialog);
        final CompanionUtilAlertDialog retry = (CompanionUtilAlertDialog) ShadowDialog.getLatestDialog();
        clickOk(activity, retry);
        // Sessions are dropped after the retry prompt, so the next exchange fails; the wait then
        // ends on any dialog other than the retry one.
        console.dropSessions();
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != retry);
        CompanionUtilAlertDialog error = (CompanionUtilAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.getMessage().startsWith("The console stopped answering."));
        clickOk(activity, error);
        // OK on the error dialog finishes with result code 3 and puts the converted form of 2051
        // in KEY_ERROR_DETAIL; getIntExtra falls back to 0 if the extra is absent.
        assertEquals(3, shadowOf(activity).getResultCode());
        assertEquals(CompanionUtilResult.convertErrorCode(2051),
                shadowOf(activity).getResultIntent().getIntExtra(CompanionUtilPinCodeActivity.KEY_ERROR_DETAIL, 0));
    }

    private static void clickOk(Activity activity, CompanionUtilAlertDialog dialog) {
        dialog.findViewById(CompanionUtilResource.getResourceId(activity, "id", "com_ralverio_companionutil_id_alert_positive_button")).performClick();
    }

    private static void enterPasscode(CompanionUtilPassCodeActivity activity, String passcode) {
        // Field i+1 takes character i, so the passcode needs at least four characters or substring
        // throws.
        for (int i = 0; i < 4; i++) {
            ((EditText) view(activity, "com_ralverio_companionutil_id_passcode_edit_text" + (i + 1))).setText(passcode.substring(i, i + 1));
        }
    }

    @Test
    public void passcodeIsAskedAfterThePinAndRetriedWhenWrong() throws Exception {
        startConsole("1234");
        final CompanionUtilPinCodeActivity pin = Robolectric.buildActivity(CompanionUtilPinCodeActivity.class).setup().get();
        TestSupport.idleUntil(() -> view(pin, "com_ralverio_companionutil_id_pincode_edit_text") != null);
        enterPin(pin, "12345678");
        TestSupport.idleUntil(pin::isFinishing);
        // The finishing PIN screen started the passcode screen, and its intent is reused to build
        // that activity so it carries the same extras.
        Intent next = shadowOf(pin).getNextStartedActivity();
        assertEquals(CompanionUtilPassCodeActivity.class.getName(), next.getComponent().getClassName());

        final CompanionUtilPassCodeActivity activity = Robolectric.buildActivity(CompanionUtilPassCodeActivity.class, next).setup().get();
        TestSupport.idleUntil(() -> view(activity, "com_ralverio_companionutil_id_passcode_edit_text1") != null);
        // No send handler is called: filling the four fields is all the test does before it waits.
        // A wrong "9999" shows the warning text, not a dialog.
        enterPasscode(activity, "9999");
        TestSupport.idleUntil(() -> view(activity, "com_ralverio_companionutil_id_passcode_warning_text") != null
                && view(activity, "com_ralverio_companionutil_id_passcode_warning_text").getVisibility() == View.VISIBLE);

        enterPasscode(activity, "1234");
        TestSupport.idleUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void wakeupSendsTheCredentialUntilStopped() throws Exception {
        startConsole(null);
        // Wakeups go to console.getPort(), not to the request port used for sign-in.
        CompanionUtilWakeup wakeup = new CompanionUtilWakeup("127.0.0.1", console.getPort(), "user-1");
        wakeup.startWakeup();
        TestSupport.idleUntil(() -> !console.wakeups.isEmpty());
        // A wakeup made meanwhile for another user leaves this one's packet as it was.
        new CompanionUtilWakeup("127.0.0.1", console.getPort(), "user-2");
        TestSupport.idleUntil(() -> console.wakeups.size() > 1);
        wakeup.stopWakeup();
        int sent = console.wakeups.size();
        // Every packet begins with the WAKEUP request line. Both the first and the second packet
        // carry user-1's credential, even though a user-2 wakeup was built in between.
        assertTrue(console.wakeups.get(0).startsWith("WAKEUP * HTTP/1.1\n"));
        assertTrue(console.wakeups.get(0).contains("user-credential:user-1\n"));
        assertTrue(console.wakeups.get(1).contains("user-credential:user-1\n"));
        // The count taken right after stopWakeup must not change during the next 2.5 seconds.
        Thread.sleep(2500);
        assertEquals(sent, console.wakeups.size());
    }
}
