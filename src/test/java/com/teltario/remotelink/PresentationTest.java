/*
 * Connects a second channel to the port the phone announced, waits until the phone's common
 * service reaches state 3, and opens the presentation screen. The first test launches and enters
 * full screen. The page info is answered from pc.replies (2 slides, on slide 1), and the slides
 * are then synced over the second channel. The test turns pages with the next button, the
 * volume-up key, a watch message and a swipe, then jumps with the gallery. The second test checks
 * that gyroscope events are sent as laser pointer moves only while the pen is held.
 */
package com.teltario.remotelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PresentationTest extends ConnectedTest {
    /**
     * A FakePc holding only a client socket. Its own server socket is never accepted on, and close
     * shuts down both.
     */
    FakePc second;

    @Before
    public void openPresentation() throws Exception {
        second = pc.secondChannel();
        // State 3 of the common service is taken here as the second channel being up. Opening the
        // screen before that would miss the channel.
        Phone.waitFor(() -> activity.getCommonService().getState() == 3);
        Phone.tap(activity, R.id.imageViewCpPpt);
        Phone.waitFor(() -> activity.getCurrentMode() == 2);
        pc.clear();
    }

    @After
    public void closeSecondChannel() throws Exception {
        second.close();
    }

    /** Waits for the slide sync command (cmd, id) on the second channel. */
    void awaitSync(int cmd, int id) throws InterruptedException {
        // Sync commands are 11-byte packets of type 10 and status 2, with the command in byte 8
        // and the id in byte 9. The buffer is cleared on a match, so the next call cannot match
        // the same packet again.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            byte[] all = second.received();
            for (int i = 0; i + 11 <= all.length; i++)
                if (all[i] == 10 && all[i + 1] == 2 && all[i + 2] == 11 && all[i + 8] == cmd && all[i + 9] == id) {
                    second.clear();
                    return;
                }
            Phone.idle(20);
        }
        throw new AssertionError("no slide sync " + cmd + "/" + id);
    }

    /** Answers the slide count and current slide: 2 slides, on the first. */
    void answerPageInfo() throws Exception {
        // The answers come from pc.replies under keys 33 and 34, which the reader thread sends as
        // soon as each request arrives. This method only waits until both requests have been seen.
        pc.awaitControl(0, 33);
        pc.awaitControl(0, 34);
        pc.clear();
    }

    void turn(int item, int newPage) throws Exception {
        pc.awaitControl(0, item);
        pc.clear();
        // The new page number is sent as a 4-byte little-endian reply. The phone then shows it as
        // newPage + "/2".
        pc.send(FakePc.le(newPage, 4));
        Phone.waitFor(() -> ((TextView) activity.findViewById(R.id.textViewPptPage)).getText().toString().equals(newPage + "/2"));
    }

    static byte[] slideImage() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Test
    public void launchSyncsTheSlidesOverTheSecondChannelAndTurnsPages() throws Exception {
        // Keys 33 and 34 are mode 0 control items, so the page count 2 and the current slide 1 are
        // sent without a test thread.
        pc.replies.put(33, FakePc.le(2, 4));
        pc.replies.put(34, FakePc.le(1, 4));
        activity.onOptionsItemSelected(new RoboMenuItem(3));
        pc.awaitControl(0, 22);
        Phone.idle(1100);   // the menu ignores a second click within 1 s
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        pc.awaitControl(0, 2);    // full screen, then the page info for the watch
        answerPageInfo();

        Phone.idle(2100);   // the menu ignores a second click within 2 s
        activity.onOptionsItemSelected(new RoboMenuItem(4));
        awaitSync(0, 1);
        // The start reply is 130 bytes: byte 0 is 2, the file name is copied from offset 2, and
        // the remaining bytes stay zero.
        byte[] start = new byte[130];
        start[0] = 2;
        byte[] name = "talk.pptx".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(name, 0, start, 2, name.length);
        second.send(start);
        answerPageInfo();
        // For slide id 1 and then 2, the phone requests the slide with sync command 1. The test
        // sends a small PNG in 963-byte chunks and waits for the 9-byte type-12 acknowledgement
        // before the next slide.
        for (int id = 1; id <= 2; id++) {
            awaitSync(1, id);
            second.sendChunks(slideImage());
            second.awaitPacket(12, 2, 9);    // the phone acknowledges the image
        }
        // Sync command 2 ends the transfer. The 4-byte reply of 1 puts the phone on slide 1 of 2.
        awaitSync(2, 0);
        second.send(FakePc.le(1, 4));
        Phone.waitFor(() -> ((TextView) activity.findViewById(R.id.textViewPptPage)).getText().toString().equals("1/2"));
        assertEquals(2, ((Gallery) activity.findViewById(R.id.galleryPpt)).getCount());

        pc.clear();
        Phone.tap(activity, R.id.imageViewPptNext);
        // The next button sends item 5 and the page becomes 2. The volume-up key then sends item
        // 4, back to 1, and the watch's "/ppt-next" sends item 5 again.
        turn(5, 2);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        turn(4, 1);
        activity.getAsusWearService().onMessageReceived(AppRunner.message("/ppt-next"));
        turn(5, 2);
        int[] at = new int[2];
        android.view.View slide = activity.findViewById(R.id.imageViewPpt);
        slide.getLocationInWindow(at);
        int y = at[1] + slide.getHeight() / 2;
        AppRunner.gesture(activity, (at[0] + 50) + "," + y + " -> " + (at[0] + 250) + "," + y, 3);   // swipe right
        pc.awaitControl(0, 4);
        Phone.idle(200);
        assertEquals(1, pc.lastPacket(16, 2, 21)[8]);   // the swipe turned the highlight pen off, and nothing turned it on again
        turn(4, 1);

        Gallery gallery = activity.findViewById(R.id.galleryPpt);
        gallery.performItemClick(gallery.getChildAt(0), 0, 0);
        // Gallery position 0 is sent as data 1, so the page number is 1-based.
        assertEquals(1, pc.awaitControl(0, 23));
        assertEquals("1/2", ((TextView) activity.findViewById(R.id.textViewPptPage)).getText().toString());

        pc.clear();
        activity.getAsusWearService().onMessageReceived(AppRunner.message("/get-page-info"));   // the watch asks for the page
        answerPageInfo();
    }

    @Test
    public void laserPointerSendsGyroscopeOffsetsOnlyWhileHeld() throws Exception {
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        android.view.View pen = activity.findViewById(R.id.imageViewPptLightpen);

        // This event comes before the pen is pressed, so it must send no spotlight move.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
                .setValues(new float[] {0.5f, 0, -1f}).build());
        Phone.idle(300);
        assertFalse(hasSpotlight());

        Phone.press(pen, true);
        pc.awaitPacket(5, 0, 12);    // the spotlight starts
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
                .setValues(new float[] {0.5f, 0, -1f}).build());
        byte[] move = pc.awaitPacket(5, 1, 12);
        // Bytes 8–9 and 10–11 are read as little-endian u16 and cast to short, so that for example
        // 0xFFF6 becomes -10. The gyro values 0.5 on x and -1 on z must give a positive dx and a
        // negative dy.
        short dx = (short) FakePc.u16(move, 8), dy = (short) FakePc.u16(move, 10);
        assertEquals(true, dx > 0 && dy < 0);   // turned right and tilted up
        Phone.press(pen, false);
        // Lifting the pen sends the 12-byte status-2 packet that ends the spotlight.
        pc.awaitPacket(5, 2, 12);
    }

    private boolean hasSpotlight() {
        byte[] all = pc.received();
        // A coarse check: any byte 5 followed by a byte 1 anywhere in the buffer counts as a
        // spotlight move.
        for (int i = 0; i + 1 < all.length; i++) if (all[i] == 5 && all[i + 1] == 1) return true;
        return false;
    }
}
