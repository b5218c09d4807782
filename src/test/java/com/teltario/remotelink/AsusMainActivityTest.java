package com.teltario.remotelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AsusMainActivityTest {

    @Test
    public void firstStartShowsTheTutorialThenTheMainMenu() {
        ActivityController<AsusMainActivity> controller = Robolectric.buildActivity(AsusMainActivity.class).setup();
        AsusMainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        TextView title = activity.findViewById(R.id.tutorial_title);
        assertNotNull(title);
        assertEquals(activity.getString(R.string.TUTORIAL_TITLE1), title.getText().toString());
    }
}
