/*
 * Checks the Wi-Fi service's listening channel over loopback, with a plain socket playing the PC.
 * Bytes go from the service to the socket and back, and a read returns only what has arrived.
 * After the socket closes, the service goes back to listening and accepts a second connection, and
 * stop() then sets its state to STATE_NONE.
 */
package com.teltario.remotelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class SecondChannelTest {

    @Test
    public void acceptsThePcOnItsPortPassesBytesBothWaysAndListensAgainAfterALoss() throws Exception {
        AsusMainActivity activity = Phone.start(false);
        WifiCommonService channel = new WifiCommonService(activity, new Handler(Looper.getMainLooper()));
        channel.start();
        assertEquals(NetworkCommonService.STATE_LISTEN, channel.getState());

        try (Socket pc = new Socket(InetAddress.getLoopbackAddress(), channel.getPort())) {
            Phone.waitFor(channel::BT_isConnected);
            channel.BT_send(new byte[] {1, 2, 3});
            InputStream in = pc.getInputStream();
            byte[] got = new byte[3];
            assertEquals(3, in.readNBytes(got, 0, 3));
            assertArrayEquals(new byte[] {1, 2, 3}, got);

            pc.getOutputStream().write(new byte[] {9, 8, 7, 6});
            byte[] read = new byte[3];
            // The PC wrote four bytes, but the buffer holds three, so this read fills it and
            // leaves the byte 6 for the next call.
            assertEquals(3, channel.BT_receive(read));
            assertArrayEquals(new byte[] {9, 8, 7}, read);
            // The read uses offset 1 and length 3, so the single remaining byte lands at rest[1]
            // and the call returns 1.
            byte[] rest = new byte[4];
            assertEquals(1, channel.BT_receive(rest, 1, 3));   // what is left, before the wait ends
            assertEquals(6, rest[1]);
        }
        // Closing the PC socket at the end of try-with-resources is the loss; the service has to
        // get back to STATE_LISTEN by itself before the second socket can be accepted.
        Phone.waitFor(() -> channel.getState() == NetworkCommonService.STATE_LISTEN);
        try (Socket again = new Socket(InetAddress.getLoopbackAddress(), channel.getPort())) {
            Phone.waitFor(channel::BT_isConnected);
        }
        channel.stop();
        assertEquals(NetworkCommonService.STATE_NONE, channel.getState());
    }
}
