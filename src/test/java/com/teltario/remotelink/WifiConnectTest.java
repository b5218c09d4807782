package com.teltario.remotelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectTest {
    AsusMainActivity activity;
    FakePc pc;

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Before
    public void start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;     // 127.0.0.1, low byte first
        dhcp.netmask = 0x00FFFFFF;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        app.getSharedPreferences("AsusRemoteLink", Context.MODE_PRIVATE);
        activity = Robolectric.buildActivity(AsusMainActivity.class).setup().get();
        pc = new FakePc();
    }

    @After
    public void stop() throws Exception {
        pc.close();
        activity.terminateRelatedProcess(false);
    }

    @Test
    public void searchFindsThePcAndConnectsToTheTouchpad() throws Exception {
        activity.setMainMenuView(false);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.buttonMainMenuSearchDevice).performClick();
        pc.announce("Office PC");
        waitFor(() -> activity.getBTservice().getArrayAdapter().getCount() == 1);
        assertEquals("Office PC", activity.getBTservice().getArrayAdapter().getItem(0));
        pc.startAccepting(12);
        activity.getBTservice().connectDevice(0);
        waitFor(() -> pc.announcedPort >= 0);
        assertEquals(((WifiCommonService) activity.getCommonService()).getPort(), pc.announcedPort);
        waitFor(() -> activity.findViewById(R.id.imageViewTouchpadArea) != null);
        // USER_INFO follows the handshake
        byte[] userInfo = pc.awaitPacket(2, 2, 138);
        assertNotNull(userInfo);
    }
}
