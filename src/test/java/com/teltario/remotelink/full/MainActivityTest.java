package com.teltario.remotelink.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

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
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // No "/start-activity" within 5 s: the check-presentation dialog offers to exit.
        ShadowLooper.idleMainLooper(MainActivity.TIMEOUT_CHECK_PRESENTATION + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        long deadline = System.currentTimeMillis() + 10000;
        Dialog check;
        do {
            ShadowLooper.idleMainLooper();
            check = ShadowDialog.getLatestDialog();
        } while (check == progress && System.currentTimeMillis() < deadline);
        TextView message = check.findViewById(android.R.id.message);
        assertEquals(controller.get().getString(R.string.DLG_CHECK_PRESENTATION), message.getText().toString());
    }
}
