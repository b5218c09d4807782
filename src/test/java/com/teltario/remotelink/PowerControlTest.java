/*
 * Opens the power control screen of a connected phone before each test and clears what the phone
 * has sent so far. The test checks that a cancelled confirmation sends nothing. It also checks
 * that each of the five buttons, once confirmed, sends its own mode-2 control item.
 */
package com.teltario.remotelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PowerControlTest extends ConnectedTest {

    @Before
    public void openPowerControl() throws Exception {
        Phone.tap(activity, R.id.imageViewCpPowControl);
        // The check for a non-null sleep button also waits for the screen's views to exist, not
        // only for mode 11.
        Phone.waitFor(() -> activity.getCurrentMode() == 11 && activity.findViewById(R.id.powcontrolSleep) != null);
        Phone.idle(300);
        // Clearing drops the traffic of the screen switch, so later scans only see what the
        // buttons cause.
        pc.clear();
    }

    /** Each command is followed by requests that end with the link; the last one, sent after it ended,
     *  reports the loss, and the report is handled here rather than during the next test. */
    @After
    public void letTheRequestsEnd() throws Exception {
        activity.terminateRelatedProcess(false);
        Phone.idle(2500);
    }

    AlertDialog confirm(int button) throws InterruptedException {
        Phone.tap(activity, button);
        // The button opens its dialog itself, and the shadow hands back the most recent one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void eachPowerCommandIsSentOnlyAfterItsConfirmation() throws Exception {
        int[][] commands = {{R.id.powcontrolSleep, 35, R.string.POWERCON_SLEEP}, {R.id.powcontrolHibernate, 36, R.string.POWERCON_HIBERNATE},
            {R.id.powcontrolShutdown, 37, R.string.POWERCON_SHUTDOWN}, {R.id.powcontrolRestart, 38, R.string.POWERCON_RESTART},
            {R.id.powcontrolLogoff, 39, R.string.POWERCON_LOGOFF}};
        AlertDialog cancelled = confirm(R.id.powcontrolSleep);
        cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.idle(300);
        // Every byte is scanned, not only control packets, so a 35 anywhere in the buffer fails
        // the test. That is stricter than awaitControl.
        for (byte b : pc.received()) assertFalse(b == 35);

        for (int[] c : commands) {
            AlertDialog dialog = confirm(c[0]);
            // The positive button is labelled with the command's own string, for example
            // POWERCON_SLEEP for sleep.
            assertEquals(activity.getString(c[2]), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            pc.awaitControl(2, c[1]);
            pc.clear();
        }
    }
}
