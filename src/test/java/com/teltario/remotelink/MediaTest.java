/*
 * Drives the media screen of a phone that ConnectedTest has already connected to the FakePc pc.
 * The phone polls play info with a control request of mode 1, item 25, and the PC's reader thread
 * answers it at once from pc.replies under key 256 + 25. Replacing that entry changes what the
 * next poll sees. A list fetch is a 16-byte type-14 request. The test answers with a 2-byte count,
 * awaits the phone's next request, and then sends tab-separated lines in 963-byte chunks. Each
 * test then checks the controls or list requests that the phone sends back.
 */
package com.teltario.remotelink;

import static org.junit.Assert.assertEquals;

import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MediaTest extends ConnectedTest {

    /** The 19-byte play info: index, type, duration s, position s, dirty, loop/shuffle/mute bits, volume. */
    static byte[] playInfo(int index, int duration, int position, int dirty, int flags, int volume) {
        // The fields are written little-endian in order: 4 + 1 + 4 + 4 + 1 + 1 + 4 = 19 bytes. The
        // single byte after the index is the type, always 0 here.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(FakePc.le(index, 4));
        b.write(0);
        b.writeBytes(FakePc.le(duration, 4));
        b.writeBytes(FakePc.le(position, 4));
        b.write(dirty);
        b.write(flags);
        b.writeBytes(FakePc.le(volume, 4));
        return b.toByteArray();
    }

    /**
     * The cast fails for an id that is not a TextView. toString turns the CharSequence into a
     * String so that equals compares text.
     */
    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playerShowsThePcsPlayInfoAndSendsItsControls() throws Exception {
        // The key is mode 1 * 256 + item 25, the same sum the reader thread computes from bytes 8
        // and 9 of each control packet.
        pc.replies.put(256 + 25, playInfo(0, 242, 61, 1, 1, 40));   // a new current playlist, loop on
        Phone.tap(activity, R.id.imageViewCpMedia);
        Phone.waitFor(() -> activity.getCurrentMode() == 3);

        // The dirty flag makes the phone fetch the current playlist (type 9)
        byte[] start = pc.awaitPacket(14, 2, 16);
        assertEquals(9, start[8]);
        assertEquals(0, start[9]);
        // Dirty is cleared so that the following polls no longer report a new playlist while this
        // fetch runs.
        pc.replies.put(256 + 25, playInfo(0, 242, 61, 0, 1, 40));
        // awaitPacket scans from the start of the buffer, so without clear it would return the
        // first request again instead of the next one.
        pc.clear();
        pc.send(FakePc.le(1, 2));
        byte[] range = pc.awaitPacket(14, 2, 16);
        assertEquals(1, range[9]);
        // One entry of name, tab and duration, ended by a newline and a NUL. It fits in a single
        // chunk, whose more-follow byte is 2.
        pc.sendChunks("Blue Hour\t00:04:02\n\0".getBytes(StandardCharsets.UTF_8));
        Phone.waitFor(() -> text(R.id.textViewMediaName).equals("Blue Hour"));
        Phone.waitFor(() -> text(R.id.textViewMediaDuration).trim().equals("04:02"));
        // The position of 61 s from the play info is shown as 01:01. The duration of 242 s is
        // shown as 04:02.
        assertEquals("01:01", text(R.id.textViewMediaPosition).trim());
        pc.replies.put(256 + 25, playInfo(-1, 242, 61, 0, 1, 40));   // no item index; the playlist stays
        Phone.waitFor(() -> text(R.id.textViewMediaName).isEmpty());

        pc.clear();
        // Calling the handler directly with RoboMenuItem(7) acts as picking menu item 7, without
        // opening a menu.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(7));
        pc.awaitControl(1, 22);    // launch the player
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(6));
        pc.awaitControl(1, 2);     // full screen
        Phone.tap(activity, R.id.imageViewMediaPlay);
        pc.awaitControl(1, 7);
        Phone.tap(activity, R.id.imageViewMediaNext);
        pc.awaitControl(1, 14);
        Phone.tap(activity, R.id.imageViewMediaPrev);
        pc.awaitControl(1, 13);
        Phone.tap(activity, R.id.imageViewMediaLoopMode);
        pc.awaitControl(1, 27);    // loop was on: off
        Phone.tap(activity, R.id.imageViewMediaShuffleMode);
        pc.awaitControl(1, 28);
        Phone.tap(activity, R.id.imageViewMediaVolumeStatus);
        pc.awaitControl(1, 31);
        SeekBar seek = activity.findViewById(R.id.seekBarMedia);
        int[] at = new int[2];
        seek.getLocationInWindow(at);
        int y = at[1] + seek.getHeight() / 2;
        // The drag starts 2 px inside the bar's left edge and ends at its middle. Half of 242 s is
        // 121 s, and the range 90 to 150 leaves room for padding and thumb offsets.
        AppRunner.gesture(activity, (at[0] + 2) + "," + y + " -> " + (at[0] + seek.getWidth() / 2) + "," + y, 5);
        int seconds = pc.awaitControl(1, 15);
        assertEquals(true, seconds > 90 && seconds < 150);   // about the middle of 242 s

        android.view.View wheel = activity.findViewById(R.id.volumeWheelMedia);
        wheel.getLocationInWindow(at);
        // r is two fifths of the wheel's width, so both ends of the drag lie inside the wheel. The
        // drag runs a quarter turn from the left of the centre up to the top.
        int cx = at[0] + wheel.getWidth() / 2, cy = at[1] + wheel.getHeight() / 2, r = wheel.getWidth() * 2 / 5;
        // Clearing here leaves only what this drag sends in the buffer.
        pc.clear();
        AppRunner.gesture(activity, (cx - r) + "," + cy + " -> " + cx + "," + (cy - r), 8);
        int volume = pc.awaitControl(1, 17);
        assertEquals(true, volume >= 0 && volume <= 100);
    }

    @Test
    public void libraryListsArtistsAndTheirSongsAndPlaysOne() throws Exception {
        // Dirty is 0, so this poll starts no playlist fetch that could interleave with the library
        // requests.
        pc.replies.put(256 + 25, playInfo(0, 0, 0, 0, 0, 50));
        Phone.tap(activity, R.id.imageViewCpMedia);
        Phone.waitFor(() -> activity.getCurrentMode() == 3);
        // Menu item 5 opens the library, and the idle lets its directory list appear before it is
        // clicked.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(5));
        Phone.idle(300);
        pc.clear();
        android.widget.ListView dirs = activity.findViewById(R.id.listViewMediaDirectories);
        dirs.performItemClick(null, 2, 2);    // Artists

        // The library's directory requests are 14-byte type-13 packets. Byte 8 names the directory
        // kind.
        byte[] dir = pc.awaitPacket(13, 2, 14);
        assertEquals(1, dir[8]);              // artists
        pc.clear();
        // A 2-byte count of 1, after which the phone asks again before reading the text.
        pc.send(FakePc.le(1, 2));
        pc.awaitPacket(13, 2, 14);
        pc.clear();
        pc.sendChunks("Anna Vale\t2\t00:09:07\t\n\0".getBytes(StandardCharsets.UTF_8));
        pc.awaitPacket(13, 2, 14);           // its cover: none
        pc.send(new byte[] {0});
        android.widget.ListView artists = activity.findViewById(R.id.listViewMediaAlbumList);
        Phone.waitFor(() -> artists.getCount() == 1 && artists.isShown());

        pc.clear();
        artists.performItemClick(null, 0, 0);
        byte[] list = pc.awaitPacket(14, 2, 16);
        assertEquals(11, list[8]);            // the songs of artist 0
        pc.clear();
        pc.send(FakePc.le(2, 2));
        pc.awaitPacket(14, 2, 16);
        pc.sendChunks("Blue Hour\t00:04:02\nSlow River\t00:05:05\n\0".getBytes(StandardCharsets.UTF_8));
        android.widget.ListView songs = activity.findViewById(R.id.listViewMediaPlaylist);
        Phone.waitFor(() -> songs.getCount() == 2 && songs.isShown());

        pc.clear();
        songs.performItemClick(null, 1, 1);
        // The 13-byte play request carries list type 11 in byte 8, artist 0 as u16 at 9, and the
        // clicked position 1 as u16 at 11.
        byte[] play = pc.awaitPacket(15, 2, 13);
        assertEquals(11, play[8]);
        assertEquals(0, FakePc.u16(play, 9));
        assertEquals(1, FakePc.u16(play, 11));
    }
}
