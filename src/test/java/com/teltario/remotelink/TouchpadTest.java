/*
 * Drives the touchpad screen of an already connected phone and checks what reaches the fake PC:
 * drags, the on-screen left button, two-finger gestures, the zoom bar, volume keys, the text
 * keyboard, voice input and the options menu. Touch packets are read by byte offset. After an
 * 8-byte header, each point takes 10 bytes: finger number, down flag, then x and y as 32-bit
 * values, with y at offset 14 for point 0. The u16 point count sits at 48 and the button byte at
 * 50. The activity and pc fields come from ConnectedTest. pc.clear() runs between steps so that a
 * wait matches only packets from the next step.
 */
package com.teltario.remotelink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchpadTest extends ConnectedTest {

    @Test
    public void touchpadSendsMovesClicksTwoFingerScrollAndZoom() throws Exception {
        AppRunner.gesture(activity, "100,150 -> 160,200", 5);
        // A 51-byte touch packet is 8 header bytes, four 10-byte point slots (offsets 8 to 47), a
        // 2-byte count at 48 and a button byte at 50. Status 1 picks the move frames and status 2
        // picks the end frame.
        byte[] move = pc.awaitPacket(0, 1, 51);
        assertEquals(1, move[8]);           // finger 1
        assertEquals(1, move[9]);           // down
        assertEquals(1, FakePc.u16(move, 48));     // one point
        pc.awaitPacket(0, 2, 51);   // the drag's end: no frame of it comes after the clear

        pc.clear();
        Phone.tap(activity, R.id.imageViewTouchpadLeftBtn);
        assertEquals(1, pc.awaitPacket(0, 1, 51)[50]);    // left button down

        pc.clear();
        AppRunner.gesture(activity, "100,150 150,150 -> 100,220 150,220", 5);
        byte[] two = pc.awaitPacket(0, 1, 51);
        // Early frames of the two-finger gesture may report only one point, so this polls the
        // newest move frame up to 20 times, 50 ms apart, until it reports two.
        for (int tries = 0; FakePc.u16(two, 48) != 2 && tries < 20; tries++) { Phone.idle(50); two = lastTouch(); }
        assertEquals(2, FakePc.u16(two, 48));

        pc.clear();
        ((SeekBar) activity.findViewById(R.id.seekBarZoom)).setProgress(3);
        // The bar's progress of 3 has to come back as the value of the control with mode 1 and
        // item 20.
        assertEquals(3, pc.awaitControl(1, 20));
    }

    @Test
    public void aLiftedFingerIsReportedUpAfterAnEarlierFingerLeft() throws Exception {
        View root = activity.getWindow().getDecorView();
        // The pointer index goes into the action's upper bits, so 2 << shift marks the pointer at
        // index 2 as the one going down.
        int shift = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        root.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 0));
        root.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << shift, 0, 1));
        root.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 2 << shift, 0, 1, 2));
        root.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP, 0, 1, 2));   // the first finger lifts
        root.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | 1 << shift, 1, 2));   // then the third, now second
        root.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 1));
        // The end packet shows that every finger has left. lastTouch then gives the newest move
        // frame, which reports pointer ids plus one: pointer 1 shows as finger 2 (still down) and
        // pointer 2 as finger 3 (up).
        pc.awaitPacket(0, 2, 51);
        byte[] lift = lastTouch();
        assertEquals(2, lift[8]);
        assertEquals(1, lift[9]);     // the second finger stays down
        assertEquals(3, lift[18]);
        assertEquals(0, lift[19]);    // the third is up
    }

    /**
     * Places each point by its id so a finger keeps its x as others lift: id 0 at (100, 150), id 1
     * at (150, 150), id 2 at (200, 150).
     */
    private static MotionEvent fingers(int action, int... ids) {
        float[][] at = new float[ids.length][];
        for (int i = 0; i < ids.length; i++) at[i] = new float[] {100 + 50 * ids[i], 150};
        return AppRunner.event(action, ids, at, 0);
    }

    /**
     * Takes the newest move frame seen so far, or waits for the next one if none has arrived yet.
     */
    private byte[] lastTouch() throws InterruptedException {
        byte[] last = pc.lastPacket(0, 1, 51);
        return last != null ? last : pc.awaitPacket(0, 1, 51);
    }

    @Test
    public void volumeKeysScrollAfterTheFirstPress() throws Exception {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        // A button byte of 99 marks a scroll instead of a button press, and the distance travels
        // in point 0's y field.
        byte[] scroll = pc.awaitPacket(0, 1, 51);
        assertEquals(99, scroll[50]);
        assertEquals(-10, FakePc.i32(scroll, 14));   // point 0 y: down by 10
    }

    @Test
    public void keyboardSendsTextSpaceEnterBackspaceAndVoice() throws Exception {
        // Item 19 has to bring up the keyboard panel; the 500 ms idle comes before its input box
        // is looked up.
        activity.onOptionsItemSelected(new RoboMenuItem(19));
        Phone.idle(500);
        EditText box = activity.findViewById(R.id.touchpad_keyboard_inputbox);
        box.append("hi");
        Phone.tap(activity, R.id.touchpad_keyboard_submitbutton);
        // Keyboard packets are type 4, status 2, 523 bytes. Byte 8 is 1 for text, and the UTF-8
        // text starts at 11 and ends in a NUL, so "hi" fills bytes 11 and 12 and byte 13 is 0.
        byte[] text = pc.awaitPacket(4, 2, 523);
        assertEquals(1, text[8]);
        assertEquals("hi", new String(text, 11, 2, StandardCharsets.UTF_8));
        assertEquals(0, text[13]);

        pc.clear();
        box.append(" ");
        // A typed space goes out as a key packet rather than text; its u16 at offset 9 is the key
        // number, 0 Enter, 1 Space, 2 Backspace, as these three checks show.
        assertEquals(1, FakePc.u16(pc.awaitPacket(4, 2, 523), 9));   // Space
        pc.clear();
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(0, FakePc.u16(pc.awaitPacket(4, 2, 523), 9));   // Enter
        pc.clear();
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(2, FakePc.u16(pc.awaitPacket(4, 2, 523), 9));   // Backspace

        pc.clear();
        // Draining every intent started so far makes the next one read the recognizer request.
        while (shadowOf(activity).getNextStartedActivity() != null) { }   // the start's permission request
        activity.onOptionsItemSelected(new RoboMenuItem(8));
        Phone.idle(200);
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        // Feeding the result back as if speech had returned has to put the first result into the
        // box without sending it; the submit tap below sends it.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("hello there"))));
        assertEquals("hello there", box.getText().toString());
        Phone.tap(activity, R.id.touchpad_keyboard_submitbutton);
        byte[] voice = pc.awaitPacket(4, 2, 523);
        assertEquals("hello there", new String(voice, 11, 11, StandardCharsets.UTF_8));
    }

    @Test
    public void optionsMenuSharesTogglesTheZoomBarAndBuysNothing() throws Exception {
        // Empties the started-activity queue so that the chooser is the next intent read.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        activity.onOptionsItemSelected(new RoboMenuItem(16));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Item 18 toggles the zoom bar: the first selection hides it and the second shows it
        // again.
        activity.onOptionsItemSelected(new RoboMenuItem(18));
        Phone.idle(100);
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.seekBarZoom).getVisibility());
        activity.onOptionsItemSelected(new RoboMenuItem(18));
        Phone.idle(100);
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.seekBarZoom).getVisibility());

        activity.onOptionsItemSelected(new RoboMenuItem(14));   // remove ads: no store here
        assertEquals(false, activity.getIsAdRemoved());
    }
}
