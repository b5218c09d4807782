/*
 * Tests the phone's Wi-Fi link against a FakePc on loopback. The cases are search and connect, the
 * unit byte sent in the handshake, discovery replies that lack a port or a name, a server version
 * other than 12, and reconnecting to the saved PC through quick connect. Each test builds its own
 * FakePc and activity. stop() cancels discovery and ends the activity's processes before it closes
 * the PC.
 */
package com.teltario.remotelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectTest {
    FakePc pc;
    AsusMainActivity activity;

    @After
    public void stop() throws Exception {
        // activity is still null if a test failed before creating it, but every test assigns pc
        // first, so pc is closed in either case.
        if (activity != null) {
            activity.getBTservice().BT_cancelDiscovery();
            activity.terminateRelatedProcess(false);
        }
        pc.close();
    }

    @Test
    public void searchConnectsToTheFoundPcAndAnnouncesTheSecondChannel() throws Exception {
        pc = new FakePc();
        activity = Phone.connect(pc);
        assertEquals(1, activity.getCurrentMode());
        // With no vendor flag from a watch, the handshake's unit byte is 0xB2; the next test gets
        // 0xB1.
        assertEquals(0xB2, pc.unitByte);
        // The port announced for the second channel has to be the port the Wi-Fi service listens
        // on.
        assertEquals(((WifiCommonService) activity.getCommonService()).getPort(), pc.announcedPort);
        assertEquals("127.0.0.1", activity.getPrivateData("savedWifiAddress"));
    }

    @Test
    public void aWatchOnAVendorPhoneMakesTheHandshakeSayVendorUnitOnce() throws Exception {
        pc = new FakePc();
        activity = Phone.start(false);
        // A watch reply of YES has to turn the next handshake's unit byte from 0xB2 into 0xB1.
        activity.getAsusWearService().onMessageReceived(AppRunner.message("/is-asus:YES"));
        Phone.search(activity, pc, "Office PC");
        // The fake PC answers with version 12 here, while the mismatch test below uses 11.
        pc.startAccepting(12);
        activity.getBTservice().connectDevice(0);
        Phone.waitFor(() -> pc.announcedPort > 0);
        assertEquals(0xB1, pc.unitByte);
        assertEquals("false", activity.getPrivateData("is-asus"));   // the next link asks again
    }

    @Test
    public void discoveryIgnoresRepliesWithoutPortOrName() throws Exception {
        pc = new FakePc();
        activity = Phone.start(false);
        activity.findViewById(R.id.buttonMainMenuSearchDevice).performClick();
        // Replies are sent again in every round until the list gets an entry or 50 rounds pass,
        // and in each round the two bad replies go out before the good one.
        for (int tries = 0; activity.getBTservice().getArrayAdapter().getCount() == 0 && tries < 50; tries++) {
            pc.announceRaw("ASUSREMOTELINK,12345");
            pc.announceRaw("ASUSREMOTELINK,port,Bad PC");
            pc.announce("Office PC");
            Phone.idle(200);
        }
        // The extra idle gives late replies time to be added, so a count of 1 shows that both bad
        // forms were dropped.
        Phone.idle(300);
        assertEquals(1, activity.getBTservice().getArrayAdapter().getCount());
        assertEquals("Office PC", activity.getBTservice().getArrayAdapter().getItem(0));
    }

    @Test
    public void anotherServerVersionShowsTheMismatchDialog() throws Exception {
        pc = new FakePc();
        activity = Phone.start(false);
        Phone.search(activity, pc, "Old PC");
        pc.startAccepting(11);
        activity.getBTservice().connectDevice(0);
        String mismatch = activity.getString(R.string.BLUETOOTH_DIALOG_MSG_MISMATCH);
        // The message only has to start with the mismatch text, so more text may follow it.
        Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(mismatch));
        assertEquals(0, activity.getCurrentMode());
    }

    @Test
    public void disconnectThenQuickConnectUsesTheSavedPc() throws Exception {
        pc = new FakePc();
        activity = Phone.connect(pc);
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(1));   // Disconnect
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();  // OK
        // Waits until the main menu with the quick-connect box is shown again.
        Phone.waitFor(() -> activity.findViewById(R.id.checkMainMenuQC) != null);

        CheckBox quick = activity.findViewById(R.id.checkMainMenuQC);
        assertTrue(quick.isShown());
        quick.performClick();
        // Ticking quick connect relabels the search button with the saved PC's name, and the next
        // click connects straight to that PC.
        assertEquals("Office PC", ((TextView) activity.findViewById(R.id.buttonMainMenuSearchDevice)).getText().toString());
        pc.startAccepting(12);
        activity.findViewById(R.id.buttonMainMenuSearchDevice).performClick();
        Phone.waitFor(() -> activity.getCurrentMode() == 1);
        pc.awaitPacket(2, 2, 138);
    }
}
