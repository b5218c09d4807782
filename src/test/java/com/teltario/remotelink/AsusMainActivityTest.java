/*
 * Robolectric tests that drive the main activity through the first-start tutorial, the about
 * dialog, switching between Wi-Fi and Bluetooth, the options menu, a refused permission and the
 * unpaid billing. Each test starts the activity through Phone and checks views, dialogs, started
 * intents and the current mode; the two helpers read text from the activity or from the most
 * recent dialog.
 */
package com.teltario.remotelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AsusMainActivityTest {

    /**
     * The view with this id must be a TextView.
     */
    static String text(AsusMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String dialogText(int id) {
        // Reads from whichever dialog was created last, so it must run after the dialog under test
        // was shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartWalksTheTutorialThenShowsTheMainMenuAndAbout() throws Exception {
        AsusMainActivity activity = Phone.start(true);
        // The test expects mode 10 while the tutorial shows, with its first page and the previous
        // button disabled.
        assertEquals(10, activity.getCurrentMode());
        assertEquals(activity.getString(R.string.TUTORIAL_TITLE1), text(activity, R.id.tutorial_title));
        assertFalse(activity.findViewById(R.id.tutorial_btn_previous).isEnabled());
        int[] at = new int[2];
        activity.findViewById(R.id.tutorial_image).getLocationInWindow(at);
        // Two points 40 px inside the image's top edge, 200 px apart horizontally: x+40 and x+240
        // in window coordinates.
        String left = (at[0] + 40) + "," + (at[1] + 40), right = (at[0] + 240) + "," + (at[1] + 40);
        AppRunner.gesture(activity, right + " -> " + left, 3);   // a swipe to the left pages on
        assertEquals(activity.getString(R.string.TUTORIAL_TITLE2), text(activity, R.id.tutorial_title));
        AppRunner.gesture(activity, left + " -> " + right, 3);   // and to the right back
        assertEquals(activity.getString(R.string.TUTORIAL_TITLE1), text(activity, R.id.tutorial_title));
        // Three taps on next walk from the first page to the fourth, checking each title.
        for (int title : new int[] {R.string.TUTORIAL_TITLE2, R.string.TUTORIAL_TITLE3, R.string.TUTORIAL_TITLE4}) {
            Phone.tap(activity, R.id.tutorial_btn_next);
            assertEquals(activity.getString(title), text(activity, R.id.tutorial_title));
        }
        assertEquals(activity.getString(R.string.TUTORIAL_CONTENT4), text(activity, R.id.tutorial_content));
        // The close button only has to be visible on the last page.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorial_btn_close).getVisibility());
        Phone.tap(activity, R.id.tutorial_btn_previous);
        assertEquals(activity.getString(R.string.TUTORIAL_TITLE3), text(activity, R.id.tutorial_title));

        // Skip leaves the tutorial; the wait lasts until the main menu's search button exists,
        // then mode 0 and the about dialog with version "1.0" are expected.
        Phone.tap(activity, R.id.tutorial_btn_skip);
        Phone.waitFor(() -> activity.findViewById(R.id.buttonMainMenuSearchDevice) != null);
        assertEquals(0, activity.getCurrentMode());
        assertEquals("1.0", dialogText(R.id.dlg_about_version));
    }

    @Test
    public void aLaterStartShowsAboutOnlyWhenTheVersionChanged() throws Exception {
        AsusMainActivity same = Phone.start("1.0", true);
        assertEquals(0, same.getCurrentMode());
        Dialog shown = ShadowDialog.getLatestDialog();
        // Passes with no dialog at all or with one that has no version field.
        assertTrue(shown == null || shown.findViewById(R.id.dlg_about_version) == null);

        AsusMainActivity updated = Phone.start("0.9", true);
        assertEquals(0, updated.getCurrentMode());
        assertEquals("1.0", dialogText(R.id.dlg_about_version));
    }

    @Test
    public void mainMenuSwitchesTransportAndOffersHelpAboutFaqAndRating() throws Exception {
        AsusMainActivity activity = Phone.start(false);
        // The test expects this start to begin on the Wi-Fi transport; each tutorial button then
        // swaps the service object.
        assertTrue(activity.getBTservice() instanceof WifiService);
        activity.findViewById(R.id.tutorial_btn_bt).performClick();
        assertTrue(activity.getBTservice() instanceof BluetoothService);
        activity.findViewById(R.id.tutorial_btn_wifi).performClick();
        assertTrue(activity.getBTservice() instanceof WifiService);

        // Items 21, 22, 20 and 23 are expected to open the installation message, the about dialog,
        // the rating dialog and an ACTION_VIEW intent, each checked after 100 ms of idling.
        activity.onOptionsItemSelected(new RoboMenuItem(21));
        Phone.idle(100);
        assertTrue(String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .startsWith(activity.getString(R.string.INSTALLATION_DLG)));
        activity.onOptionsItemSelected(new RoboMenuItem(22));
        Phone.idle(100);
        assertEquals("1.0", dialogText(R.id.dlg_about_version));
        activity.onOptionsItemSelected(new RoboMenuItem(20));
        Phone.idle(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.DLG_RAT_TITLE), String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        // Drains intents started earlier so the next check sees the one item 23 starts.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        activity.onOptionsItemSelected(new RoboMenuItem(23));
        Phone.idle(100);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void deniedPermissionsEndTheApp() throws Exception {
        AsusMainActivity activity = Phone.start("1.0", false);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The request must include both permissions; other names may be asked as well.
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_COARSE_LOCATION)));
        // Results pair with the asked names by position, so the first name is refused; one refusal
        // is expected to finish the activity.
        activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void billingAnswersUnpaidSoPowerSavingStaysLocked() throws Exception {
        AsusMainActivity activity = Phone.start(false);
        // Built directly on the activity; neither it nor the activity may report ads removed, and
        // the common menu then has no item 15.
        AsusBillingActivity billing = new AsusBillingActivity(activity);
        billing.queryItems();
        billing.onRemoveAdButtonClicked();
        assertFalse(billing.getIsAdRemoved());
        assertFalse(activity.getIsAdRemoved());
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.drawCommonMenuItem(menu);
        assertEquals(null, menu.findItem(15));   // power saving
    }
}
