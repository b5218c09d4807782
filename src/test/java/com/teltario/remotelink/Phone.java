package com.teltario.remotelink;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.function.BooleanSupplier;

/** Starts the phone app as its launcher does, with Wi-Fi on loopback, and connects it to a FakePc. */
class Phone {
    static AsusMainActivity start(boolean firstStart) {
        // Any non-null version marks the About as seen and the start as not the first.
        return start(firstStart ? null : "1.0", true);
    }

    /**
     * savedVersion: the version whose About the person has seen, null on the first start; with
     * allow, the person allows the permissions that the app asks for.
     */
    static AsusMainActivity start(String savedVersion, boolean allow) {
        Context app = RuntimeEnvironment.getApplication();
        if (allow)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.GET_ACCOUNTS,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0x00FFFFFF;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // A gyroscope is registered so the laser pointer in PresentationTest has a sensor to
        // listen to.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        if (savedVersion != null)
            app.getSharedPreferences(app.getString(R.string.preference_user_setting), Context.MODE_PRIVATE).edit()
                .putString("first_time_opening", "false").putString("about_dialog", savedVersion).commit();
        AsusMainActivity activity = Robolectric.buildActivity(AsusMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Searches, picks the PC that announced itself, and waits for the touchpad. */
    static AsusMainActivity connect(FakePc pc) throws Exception {
        AsusMainActivity activity = start(false);
        search(activity, pc, "Office PC");
        // 12 is the version whose handshake carries the second-channel port, so announcedPort
        // becomes greater than 0.
        pc.startAccepting(12);
        // Index 0 is the only PC that search lists.
        activity.getBTservice().connectDevice(0);
        waitFor(() -> activity.getCurrentMode() == 1 && pc.announcedPort > 0);
        pc.awaitPacket(2, 2, 138);   // USER_INFO ends the connect
        idle(300);
        return activity;
    }

    /** Taps search and announces the PC until the phone lists it (its listener starts on its own thread). */
    static void search(AsusMainActivity activity, FakePc pc, String name) throws Exception {
        activity.findViewById(R.id.buttonMainMenuSearchDevice).performClick();
        // Announcements repeat until one is listed: at most 50 tries at about 200 ms each, so
        // about 10 s.
        for (int tries = 0; activity.getBTservice().getArrayAdapter().getCount() == 0 && tries < 50; tries++) {
            pc.announce(name);
            idle(200);
        }
        // The count must be exactly one, so a second listing of the same PC fails here.
        waitFor(() -> activity.getBTservice().getArrayAdapter().getCount() == 1);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(20);
        }
    }

    static void idle(int ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            // The main looper advances in 10 ms steps while socket and listener threads run in
            // real time. The loop runs at least once, even for 0 ms.
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** A finger goes down on (down true) or lifts from the centre of a view. */
    static void press(android.view.View v, boolean down) throws InterruptedException {
        AppRunner.finger((android.app.Activity) v.getContext(), down ? android.view.MotionEvent.ACTION_DOWN
                : android.view.MotionEvent.ACTION_UP, v);
        idle(100);
    }

    static void tap(AsusMainActivity activity, int id) throws InterruptedException {
        AppRunner.tap(activity, activity.findViewById(id));
        idle(100);
    }
}
