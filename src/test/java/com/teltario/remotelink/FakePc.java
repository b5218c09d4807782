package com.teltario.remotelink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * The tests' own PC on loopback: announces itself to the phone's discovery port, accepts the
 * phone's connection, answers the handshake with a version, and records what the phone sends.
 */
class FakePc implements AutoCloseable {
    /**
     * Port 0 takes any free port. The backlog is 1 because only the phone connects. Binding to
     * loopback keeps the test traffic on this machine.
     */
    final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Socket phone;
    InputStream in;
    OutputStream out;
    /**
     * This is -1 while a handshake runs and 0 when the version carries no second-channel port.
     * Otherwise it is the port the phone announced. It is volatile because the accepting thread
     * writes it and the test thread polls it.
     */
    volatile int announcedPort = -1;
    volatile int unitByte;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private Thread reader;

    FakePc() throws IOException {
        // Bounds accept(), so a phone that never connects fails the test after 20 s instead of
        // hanging it.
        server.setSoTimeout(20000);
    }

    void announce(String name) throws IOException {
        // The text is comma-separated: the marker, the TCP port to connect to, and the name to
        // list.
        announceRaw("ASUSREMOTELINK," + server.getLocalPort() + "," + name);
    }

    void announceRaw(String text) throws IOException {
        byte[] msg = text.getBytes();
        try (DatagramSocket s = new DatagramSocket()) {
            // 11572 is the phone's discovery port.
            s.send(new DatagramPacket(msg, msg.length, InetAddress.getLoopbackAddress(), 11572));
        }
    }

    /** Accepts the phone in the background and answers its handshake with the given version. */
    void startAccepting(int version) {
        new Thread(() -> {
            try {
                acceptAndHandshake(version);
            } catch (IOException e) {
                // An IOException is only printed, so a test waiting on announcedPort then times
                // out.
                e.printStackTrace();
            }
        }).start();
    }

    private void acceptAndHandshake(int version) throws IOException {
        // Reset before accepting, so a reconnect is not taken as done while the old port is still
        // set.
        announcedPort = -1;
        // Closing the previous connection lets the same FakePc serve a reconnect.
        if (phone != null) phone.close();
        // Without this, bytes from the previous connection would match the awaits on the new one.
        clear();
        phone = server.accept();
        phone.setSoTimeout(20000);
        in = phone.getInputStream();
        out = phone.getOutputStream();
        unitByte = in.read();            // 0xB2, or 0xB1 for a vendor unit
        // The reply is a 1 followed by the version as a little-endian u16; for example, 12 gives
        // 01 0C 00.
        out.write(new byte[] {1, (byte) version, (byte) (version >> 8)});
        out.flush();
        // Only version 12 is followed by the phone sending its second-channel port. For any other
        // version, 0 marks the handshake as done.
        if (version != 12) {
            announcedPort = 0;
            return;
        }
        // The port arrives as up to five ASCII digits with no terminator. Reading stops once 50 ms
        // pass with nothing more, or after 5 s in all. An empty result makes parseInt throw and
        // ends this thread.
        StringBuilder port = new StringBuilder();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            while (in.available() > 0 && port.length() < 5) port.append((char) in.read());
            if (port.length() > 0 && in.available() == 0) {
                try { Thread.sleep(50); } catch (InterruptedException e) { break; }
                if (in.available() == 0) break;
            }
        }
        announcedPort = Integer.parseInt(port.toString());
        // Reading starts only after the port, so its digits never land in received.
        startReading();
    }

    /**
     * Replies the PC sends at once to a control request, by mode * 256 + item: requests that the
     * phone makes on its UI thread, which waits for the answer (page info), or that it polls (play info).
     */
    final java.util.Map<Integer, byte[]> replies = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Copies all the phone sends into received and wakes any waiters. A CONTROL request found in
     * the same read is answered from replies.
     */
    private void startReading() {
        reader = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                // Ends when the phone closes (read returns -1) or when the socket fails.
                for (int n; (n = in.read(buf)) > 0; ) {
                    synchronized (received) { received.write(buf, 0, n); received.notifyAll(); }
                    // A CONTROL packet is type 3, status 2, length 15, with mode at offset 8 and
                    // item at offset 9. Only a packet lying wholly in one read is matched, and the
                    // key uses just the low byte of the item.
                    for (int i = 0; i + 15 <= n; i++)
                        if (buf[i] == 3 && buf[i + 1] == 2 && buf[i + 2] == 15 && replies.containsKey(buf[i + 8] * 256 + buf[i + 9]))
                            send(replies.get(buf[i + 8] * 256 + buf[i + 9]));
                }
            } catch (IOException ignored) {
            }
        });
        reader.start();
    }

    /** Connects back to the port the phone announced, as the PC's second channel does. */
    FakePc secondChannel() throws IOException {
        // Only this object's streams and received buffer are used. Its own server socket is shut
        // by close().
        FakePc second = new FakePc();
        second.phone = new Socket(InetAddress.getLoopbackAddress(), announcedPort);
        second.in = second.phone.getInputStream();
        second.out = second.phone.getOutputStream();
        second.startReading();
        return second;
    }

    /** Sends data as the phone reads it: 963-byte chunks of u8 more-follow, u16 size, 960 bytes. */
    void sendChunks(byte[] data) throws IOException {
        // Each chunk carries 960 payload bytes padded to 963. For example, 2000 bytes go as 960,
        // 960 and 80 with flags 1, 1 and 2. Empty data sends nothing.
        for (int off = 0; off < data.length; off += 960) {
            int n = Math.min(960, data.length - off);
            byte[] c = new byte[963];
            c[0] = (byte) (off + n < data.length ? 1 : 2);
            c[1] = (byte) n;
            c[2] = (byte) (n >> 8);
            System.arraycopy(data, off, c, 3, n);
            send(c);
        }
    }

    /** Forgets what the phone has sent so far. */
    void clear() {
        synchronized (received) { received.reset(); }
    }

    byte[] received() {
        synchronized (received) { return received.toByteArray(); }
    }

    /** The last packet of the given type, status and length received so far, or null. */
    byte[] lastPacket(int type, int status, int length) {
        byte[] all = received();
        // Scans backwards so the latest match wins. A buffer shorter than length gives null.
        for (int i = all.length - length; i >= 0; i--)
            if (all[i] == type && all[i + 1] == status && u16(all, i + 2) == length) return Arrays.copyOfRange(all, i, i + length);
        return null;
    }

    /** Waits until the phone has sent a whole packet of the given type and status, and returns it. */
    byte[] awaitPacket(int type, int status, int length) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            byte[] all = received();
            // A candidate counts only when it ends the buffer or is followed by a byte below 32.
            // This makes a header-like pattern inside data less likely to match.
            for (int i = 0; i + length <= all.length; i++)
                if (all[i] == type && all[i + 1] == status && (all[i + 2] & 0xFF | (all[i + 3] & 0xFF) << 8) == length
                        && (i + length == all.length || all[i + length] < 32))
                    return Arrays.copyOfRange(all, i, i + length);
            Phone.idle(20);
        }
        throw new AssertionError("no packet of type " + type + " status " + status + " length " + length);
    }

    /** Waits for the CONTROL packet (mode, item) and returns its data. */
    int awaitControl(int mode, int item) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            byte[] all = received();
            // CONTROL packet: type 3, status 2, length 15, with mode at offset 8 and the u16 item
            // at offset 9.
            for (int i = 0; i + 15 <= all.length; i++)
                if (all[i] == 3 && all[i + 1] == 2 && all[i + 2] == 15 && all[i + 8] == mode && (all[i + 9] & 0xFF | (all[i + 10] & 0xFF) << 8) == item)
                    return all[i + 11] & 0xFF | (all[i + 12] & 0xFF) << 8 | (all[i + 13] & 0xFF) << 16 | all[i + 14] << 24;
            Phone.idle(20);
        }
        throw new AssertionError("no control " + mode + "/" + item);
    }

    static int u16(byte[] b, int o) {
        return b[o] & 0xFF | (b[o + 1] & 0xFF) << 8;
    }

    static int i32(byte[] b, int o) {
        // The high half lands in bits 16 to 31, so the result can be negative.
        return u16(b, o) | u16(b, o + 2) << 16;
    }

    /** Little-endian int of n bytes. */
    static byte[] le(int v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (v >> (8 * i));
        return b;
    }

    /**
     * Synchronized so the reader's automatic replies and the test's own sends never interleave on
     * the stream.
     */
    synchronized void send(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // Closing the phone's socket also ends the reader thread.
        if (phone != null) phone.close();
        server.close();
    }
}
