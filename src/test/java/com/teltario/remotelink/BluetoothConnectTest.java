/*
 * Robolectric test that plays the PC for a Bluetooth connect. It turns the adapter on, switches to
 * Bluetooth, starts a search and broadcasts a found, bonded device, then picks the one list entry.
 * Through the shadow socket's streams it checks the phone's first byte, answers, reads the phone's
 * 23-byte request and replies, then waits for mode 1.
 */
package com.teltario.remotelink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectTest {

    @Test
    public void aBondedPcFoundByDiscoveryConnectsWithTheHandshake() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AsusMainActivity activity = Phone.start(false);
        activity.findViewById(R.id.tutorial_btn_bt).performClick();
        activity.findViewById(R.id.buttonMainMenuSearchDevice).performClick();

        BluetoothDevice pc = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(pc).setName("Office PC");
        shadowOf(pc).setBondState(BluetoothDevice.BOND_BONDED);
        // The PC is both marked bonded and put into the adapter's bonded set.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(pc));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, pc));
        // The broadcast is handled asynchronously, so the test polls until the list has exactly
        // one entry, shown by name.
        Phone.waitFor(() -> activity.getBTservice().getArrayAdapter().getCount() == 1);
        assertEquals("Office PC", activity.getBTservice().getArrayAdapter().getItem(0));
        activity.getBTservice().connectDevice(0);

        // The host hands the phone its RFCOMM socket; the test answers as the PC.
        Field field = BluetoothService.class.getDeclaredField("m_BTsocket");
        field.setAccessible(true);
        Phone.waitFor(() -> {
            try {
                return field.get(activity.getBTservice()) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        BluetoothSocket socket = (BluetoothSocket) field.get(activity.getBTservice());
        // The sink yields what the phone writes; the feeder supplies what the phone reads.
        InputStream fromPhone = shadowOf(socket).getOutputStreamSink();
        OutputStream toPhone = shadowOf(socket).getInputStreamFeeder();
        Phone.waitFor(() -> available(fromPhone) > 0);
        assertEquals(0xB2, fromPhone.read());
        toPhone.write(new byte[] {1, 12, 0});
        toPhone.flush();
        // The whole 23-byte request must arrive before it is read, so one read gets all of it.
        Phone.waitFor(() -> available(fromPhone) >= 23);
        byte[] askVersion = new byte[23];
        fromPhone.read(askVersion);
        assertEquals(40, askVersion[8 + 8 + 1]);    // bare header, then CONTROL mode 3 item 40
        // The reply is "PC 12" padded with zero bytes to 32.
        toPhone.write(Arrays.copyOf("PC 12".getBytes(), 32));
        toPhone.flush();
        Phone.waitFor(() -> activity.getCurrentMode() == 1);
        activity.terminateRelatedProcess(false);
    }

    /**
     * Turns an IOException into 0 so the polling lambdas simply keep waiting.
     */
    static int available(InputStream in) {
        try {
            return in.available();
        } catch (java.io.IOException e) {
            return 0;
        }
    }
}
