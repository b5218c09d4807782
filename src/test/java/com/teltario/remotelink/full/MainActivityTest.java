/*
 * Tests the watch's presentation screen under Robolectric. Opened with a page_info extra, it shows
 * the page and offers to start the timer; opened without one, it waits for the phone and then
 * offers to exit. Messages passed to DataLayerListenerService update the page, start the
 * presentation and report a disconnect. A knock broadcast opens the screen, and a saved timer
 * interval leads to an offer to resume. Dialogs are read through ShadowDialog.getLatestDialog(),
 * so each check looks at whichever dialog was shown last.
 */
package com.teltario.remotelink.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.teltario.remotelink.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchedWithPageInfoShowsThePageAndOffersToStartTheTimer() {
        // The extra "/page:3/12" has to show as "3/12", with the "/page:" prefix dropped.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("page_info", "/page:3/12");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertEquals("3/12", ((TextView) activity.findViewById(R.id.presentPage)).getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.PPT_START_DLG_MSG),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void launchedWithoutPageInfoWaitsForThePhoneThenOffersToExit() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Play services are not here: the connection fails and its failure path runs without a crash.
        ShadowLooper.idleMainLooper();
        // The first dialog is the progress dialog shown while the screen waits for the phone.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // No "/start-activity" within 5 s: the check-presentation dialog offers to exit.
        ShadowLooper.idleMainLooper(MainActivity.TIMEOUT_CHECK_PRESENTATION + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The timeout dialog can appear only after further looper runs, so this loop idles until
        // the latest dialog is no longer the progress dialog, and gives up after 10 s of real
        // time.
        long deadline = System.currentTimeMillis() + 10000;
        Dialog check;
        do {
            ShadowLooper.idleMainLooper();
            check = ShadowDialog.getLatestDialog();
        } while (check == progress && System.currentTimeMillis() < deadline);
        TextView message = check.findViewById(android.R.id.message);
        assertEquals(controller.get().getString(R.string.DLG_CHECK_PRESENTATION), message.getText().toString());
    }

    @Test
    public void openedOnTheWatchItOffersToStartTheTimerWhenThePhoneStartsThePresentation() {
        MainActivity watch = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // A separately built service receives the messages, and the dialog has to appear in the
        // watch activity opened above.
        DataLayerListenerService listener = Robolectric.buildService(DataLayerListenerService.class).create().get();
        listener.onMessageReceived(AppRunner.message("/page:4/9"));
        listener.onMessageReceived(AppRunner.message("/start-activity"));
        ShadowLooper.idleMainLooper();
        assertEquals(watch.getString(R.string.PPT_START_DLG_MSG),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void knockOpensTheScreenAndPhoneMessagesDriveIt() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        new RemoteLinkKnockKnockReceiver().onReceive(app, new Intent("knock"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(null, opened.getStringExtra("page_info"));

        // The activity is built from the very intent the receiver started.
        MainActivity watch = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        DataLayerListenerService listener = Robolectric.buildService(DataLayerListenerService.class).create().get();
        listener.onMessageReceived(AppRunner.message("/page:2/5"));
        ShadowLooper.idleMainLooper();
        assertEquals("2/5", ((TextView) watch.findViewById(R.id.presentPage)).getText().toString());

        // The phone starts the presentation: the screen opens with the last page
        listener.onMessageReceived(AppRunner.message("/start-activity"));
        // With the screen already open, "/start-activity" starts it again and passes the last page
        // message, "/page:2/5", as page_info.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("/page:2/5", started.getStringExtra("page_info"));

        listener.onMessageReceived(AppRunner.message("/disconnected"));
        ShadowLooper.idleMainLooper();
        assertEquals(watch.getString(R.string.BT_FAIL_DLG_MSG),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // After the positive button on the disconnect dialog is clicked, running the looper lets
        // the screen finish.
        ShadowLooper.idleMainLooper();
        assertTrue(watch.isFinishing());
    }

    @Test
    public void aReconnectOffersToResumeTheSavedTime() {
        // A saved interval of 90000 ms in the timer preferences makes the launch ask whether to
        // resume.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREF_TIMER, 0).edit()
                .putLong(MainActivity.KEY_TIMER_INTERVAL, 90000).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("page_info", "/page:1/3");
        MainActivity watch = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(watch.getString(R.string.RESUME_DLG_MSG), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();   // No: resume
        ShadowLooper.idleMainLooper();
        android.widget.Chronometer time = watch.findViewById(R.id.presentTime);
        // Resuming sets the chronometer's base 90000 ms back from now, so the elapsed time is at
        // least the saved 90 s.
        assertTrue(android.os.SystemClock.elapsedRealtime() - time.getBase() >= 90000);
        // The saved interval is reset to 0 once it has been used.
        assertEquals(0, watch.getPrivateData(MainActivity.KEY_TIMER_INTERVAL));
    }
}
