/*
 * The host's part of a run, not a test: starts the phone app (AsusMainActivity) or the watch app
 * (full/MainActivity) from its launcher under Robolectric, reads one user action a line from
 * standard input until it ends, and after each prints what the screen shows. Where the host
 * delivers something (a gyroscope reading, a Bluetooth device and its socket, the Play services
 * messages between phone and watch), the runner does that and no more. Started by stubs/run-app.
 */
package com.teltario.remotelink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.wearable.MessageEvent;
import com.teltario.remotelink.full.DataLayerListenerService;
import com.teltario.remotelink.full.MainActivity;
import com.teltario.remotelink.full.RemoteLinkKnockKnockReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    private static final java.util.Map<Integer, String> VIEWS = java.util.Map.of(0, "main menu", 1, "touchpad",
            2, "presentation", 3, "media", 10, "tutorial", 11, "power control");
    private Activity activity;
    private DataLayerListenerService listener;
    private final Set<Object> bridged = new HashSet<>();
    private final List<Intent> opened = new ArrayList<>();

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;   // 127.0.0.1
        dhcp.netmask = 0x00FFFFFF;     // 255.255.255.0
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the person allows the permissions that the phone app asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.GET_ACCOUNTS,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);

        boolean watch = "watch".equals(System.getProperty("app"));
        Class<? extends Activity> launcher = watch ? MainActivity.class : AsusMainActivity.class;
        activity = Robolectric.buildActivity(launcher).setup().get();
        idle(300);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                act(line.split("\\s+", 2)[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "");
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            idle(300);
            printOpened();
            print();
        }
    }

    private void act(String verb, String arg) throws Exception {
        switch (verb) {
            case "tap": tap(activity, view(arg)); break;
            case "type": {
                String[] a = arg.split("\\s+", 2);
                EditText edit = (EditText) view(a[0]);
                for (char c : (a.length > 1 ? a[1] : "").toCharArray()) edit.append(String.valueOf(c));
                break;
            }
            case "touch": gesture(activity, arg + " -> " + arg, 1); break;
            case "press": finger(activity, MotionEvent.ACTION_DOWN, view(arg)); break;
            case "release": finger(activity, MotionEvent.ACTION_UP, view(arg)); break;
            case "drag": gesture(activity, arg, 10); break;
            case "swipe": gesture(activity, arg, 3); break;
            case "key": {
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg.toUpperCase());
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            }
            case "menu": menu(arg); break;
            case "choose": choose(arg); break;
            case "wait": idle(Integer.parseInt(arg)); break;
            case "screenshot": screenshot(arg); break;
            case "gyro": {
                String[] v = arg.split("\\s+");
                SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE)).setTimestamp(SystemClock.elapsedRealtimeNanos())
                        .setValues(new float[] {Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2])}).build());
                break;
            }
            // The message goes straight into the phone app's service by a direct call, as the
            // event made by message(arg), so whatever the app does with the payload, request id or
            // sender node sees only those fixed values.
            case "watch": // a message from the watch to the phone, which Play services would carry
                ((AsusMainActivity) activity).getAsusWearService().onMessageReceived(message(arg));
                break;
            case "phone": { // a message from the phone to the watch
                if (listener == null) listener = Robolectric.buildService(DataLayerListenerService.class).create().get();
                listener.onMessageReceived(message(arg));
                idle(1200);
                startNextActivity();
                break;
            }
            case "voice": { // the speech recognizer's answer to the voice-input request
                Intent asked = null;
                for (Intent i : opened)
                    if (android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(i.getAction())) asked = i;
                Intent result = new Intent().putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(arg)));
                shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, result);
                break;
            }
            case "knock":
                new RemoteLinkKnockKnockReceiver().onReceive(activity, new Intent("knock"));
                startNextActivity();
                break;
            case "bond": bond(arg); break;
            default: System.out.println("! unknown action " + verb);
        }
    }

    /** The activity that the app started, as the system would start it. */
    private void startNextActivity() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (next == null || next.getComponent() == null) return;
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            Class<? extends Activity> started = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(started, next).setup().get();
        } catch (ClassNotFoundException e) {
            System.out.println("(starts " + next.getComponent().getClassName() + ")");
        }
    }

    /** Prints each activity that the app started outside itself: a chooser, a link, the store, the recognizer. */
    private void printOpened() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && activity.getPackageName().equals(i.getComponent().getPackageName())) continue;
            opened.add(i);
            Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
            Object what = i.getData() != null ? i.getData() : (inner != null ? inner : i).getStringExtra(Intent.EXTRA_TEXT);
            System.out.println("(opens " + i.getAction() + (what != null ? ": " + String.valueOf(what).replace("\n", " / ") : "") + ")");
        }
    }

    /** A message as Play services deliver it between phone and watch. */
    public static MessageEvent message(String path) {
        // Unlike a message that Play services deliver, which carries the sender's payload, request
        // id and node id, each event made here gives null data, request id 0 and the fixed source
        // node "node", whatever path it is made with.
        return new MessageEvent() {
            public int getRequestId() { return 0; }
            public String getPath() { return path; }
            public byte[] getData() { return null; }
            public String getSourceNodeId() { return "node"; }
        };
    }

    /** A bonded device that discovery finds; its RFCOMM socket is bridged to the PC stand-in. */
    private void bond(String arg) {
        String[] a = arg.split("\\s+", 2);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(a[0]);
        shadowOf(device).setName(a.length > 1 ? a[1] : a[0]);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        bonded.add(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private void bridgeBluetooth() {
        String port = System.getProperty("bt.port");
        if (port == null || !(activity instanceof AsusMainActivity)) return;
        try {
            Object service = ((AsusMainActivity) activity).getBTservice();
            if (!(service instanceof BluetoothService)) return;
            Field f = BluetoothService.class.getDeclaredField("m_BTsocket");
            f.setAccessible(true);
            BluetoothSocket socket = (BluetoothSocket) f.get(service);
            if (socket == null || !bridged.add(socket)) return;
            Socket pc = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port));
            pump(pc.getInputStream(), shadowOf(socket).getInputStreamFeeder());
            pump(shadowOf(socket).getOutputStreamSink(), pc.getOutputStream());
        } catch (Exception e) {
            System.out.println("! Bluetooth bridge: " + e);
        }
    }

    private static void pump(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> {
            byte[] b = new byte[4096];
            try {
                for (int n; (n = in.read(b)) > 0; ) { out.write(b, 0, n); out.flush(); }
            } catch (IOException ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Runs the app's threads and looper for ms milliseconds, a frame of 10 ms at a time as a device does. */
    private void idle(int ms) throws InterruptedException {
        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + ms;
        do {
            // the tasks that are due; what they post again for now runs in the next frame, when time has passed
            for (int n = 0; n < 100 && !main.isIdle(); n++) main.runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            bridgeBluetooth();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    private View view(String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View v = id == 0 ? null : find(id);
        if (v == null) throw new IllegalArgumentException("no view " + idName);
        return v;
    }

    private View find(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? d.findViewById(id) : null;
        return v != null ? v : activity.findViewById(id);
    }

    /** Touches a view at its centre, through the window as a finger would. */
    static void tap(Activity activity, View v) {
        // the person scrolls the view into sight first
        v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
        ShadowLooper.idleMainLooper();
        if (v.getWidth() == 0 || v.getRootView() != activity.getWindow().getDecorView()) {
            v.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, new float[][] {{1, 1}}, 0));
            if (!v.dispatchTouchEvent(event(MotionEvent.ACTION_UP, new float[][] {{1, 1}}, 50))) v.performClick();
            return;
        }
        float[] c = centre(v);
        gesture(activity, c[0] + "," + c[1] + " -> " + c[0] + "," + c[1], 1);
    }

    /** A finger goes down on the view's centre (and stays), or lifts from there, through the window. */
    static void finger(Activity activity, int action, View v) {
        activity.getWindow().getDecorView().dispatchTouchEvent(event(action, new float[][] {centre(v)}, 0));
    }

    /** The view's centre in window points. */
    private static float[] centre(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new float[] {at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2};
    }

    /** "x,y [x,y…] -> x,y [x,y…]": each finger goes down, moves in steps, and lifts. */
    static void gesture(Activity activity, String arg, int steps) {
        String[] ends = arg.split("->");
        float[][] from = points(ends[0]), to = points(ends.length > 1 ? ends[1] : ends[0]);
        View root = activity.getWindow().getDecorView();
        long t = 0;
        for (int i = 0; i < from.length; i++)
            root.dispatchTouchEvent(event(i == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_POINTER_DOWN | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT), slice(from, i + 1), t += 10));
        for (int s = 1; s <= steps; s++) {
            float[][] p = new float[from.length][2];
            for (int i = 0; i < from.length; i++)
                for (int k = 0; k < 2; k++) p[i][k] = from[i][k] + (to[i][k] - from[i][k]) * s / steps;
            root.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, p, t += 30));
        }
        for (int i = from.length - 1; i >= 0; i--)
            root.dispatchTouchEvent(event(i == 0 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_POINTER_UP | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT), slice(to, i + 1), t += 10));
    }

    private static float[][] slice(float[][] p, int n) {
        float[][] r = new float[n][];
        System.arraycopy(p, 0, r, 0, n);
        return r;
    }

    private static float[][] points(String s) {
        String[] parts = s.trim().split("\\s+");
        float[][] p = new float[parts.length][2];
        for (int i = 0; i < parts.length; i++) {
            String[] xy = parts[i].split(",");
            p[i][0] = Float.parseFloat(xy[0]);
            p[i][1] = Float.parseFloat(xy[1]);
        }
        return p;
    }

    private static MotionEvent event(int action, float[][] p, long t) {
        int[] ids = new int[p.length];
        for (int i = 0; i < p.length; i++) ids[i] = i;
        return event(action, ids, p, t);
    }

    /** Fingers ids[i] at p[i], t ms after now. */
    static MotionEvent event(int action, int[] ids, float[][] p, long t) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[p.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[p.length];
        for (int i = 0; i < p.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids[i];
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = p[i][0];
            coords[i].y = p[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now + t, action, p.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void menu(String title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu == null) {
            activity.openOptionsMenu();
            menu = shadowOf(activity).getOptionsMenu();
        }
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && String.valueOf(item.getTitle()).equalsIgnoreCase(title)) {
                activity.onOptionsItemSelected(item);
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    /** Chooses a dialog button or item, or else a list item or view on the screen, by its text. */
    private void choose(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            if (d instanceof AlertDialog) {
                AlertDialog a = (AlertDialog) d;
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL})
                    if (a.getButton(which) != null && a.getButton(which).getVisibility() == View.VISIBLE
                            && text.equalsIgnoreCase(String.valueOf(a.getButton(which).getText()))) {
                        a.getButton(which).performClick();
                        return;
                    }
            }
            if (clickText(d.getWindow().getDecorView(), text)) return;
        }
        if (!clickText(activity.getWindow().getDecorView(), text)) throw new IllegalArgumentException("nothing to choose called " + text);
    }

    private boolean clickText(View v, String text) {
        if (!v.isShown()) return false;
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getCount(); i++)
                if (row(list, i).toLowerCase().contains(text.toLowerCase())) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                    return true;
                }
            return false;
        }
        if (v instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) v).getText())))
            return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** The texts that row i of a list shows. */
    private static String row(ListView list, int i) {
        List<String> texts = new ArrayList<>();
        texts(list.getAdapter().getView(i, null, list), texts);
        return String.join(" ", texts);
    }

    private static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    private void screenshot(String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            View dv = d.getWindow().getDecorView();
            canvas.translate((bmp.getWidth() - dv.getWidth()) / 2f, (bmp.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(saved " + file + ")");
    }

    /** Prints the activity, its visible views with their id names and texts, any dialog and toast. */
    private void print() {
        StringBuilder s = new StringBuilder("== " + activity.getClass().getSimpleName());
        if (activity instanceof AsusMainActivity)
            s.append(", view: ").append(VIEWS.getOrDefault(((AsusMainActivity) activity).getCurrentMode(), "settings"));
        if (activity.isFinishing()) s.append(" (finished)");
        s.append('\n');
        List<String> lines = new ArrayList<>();
        describe(activity.getWindow().getDecorView(), lines);
        for (String l : lines) s.append("  ").append(l).append('\n');
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            s.append("  [dialog]");
            if (d instanceof ProgressDialog) s.append(" (please wait)");
            s.append('\n');
            List<String> dl = new ArrayList<>();
            describe(d.getWindow().getDecorView(), dl);
            for (String l : dl) s.append("    ").append(l).append('\n');
        }
        if (ShadowToast.getLatestToast() != null) {
            s.append("  [toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            ShadowToast.reset();
        }
        System.out.print(s);
        System.out.flush();
    }

    private void describe(View v, List<String> out) {
        if (!v.isShown()) return;
        String name = null;
        if ((v.getId() >>> 24) == 0x7f) {
            try {
                if (!"android".equals(v.getResources().getResourcePackageName(v.getId())))
                    name = v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                name = null;
            }
        }
        String text = v instanceof TextView && ((TextView) v).getText().length() > 0 ? "\"" + ((TextView) v).getText().toString().replace("\n", " / ") + "\"" : null;
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < list.getCount(); i++) items.append(i == 0 ? "" : " | ").append(row(list, i));
            out.add((name != null ? name : "list") + " (ListView) items: " + items);
        } else if (name != null || text != null) {
            String state = v.isEnabled() ? "" : " disabled";
            out.add((name != null ? name : "") + " (" + v.getClass().getSimpleName() + state + ")" + (text != null ? " " + text : ""));
        }
        if (v instanceof ViewGroup && !(v instanceof AdapterView))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), out);
    }
}
