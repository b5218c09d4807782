/*
 * Stand-in for the PC program that the phone app controls; the real one is not here.
 * It speaks the phone's protocol on loopback (see the README): it announces itself to the
 * phone's discovery port, accepts the phone's connection and does the handshake, connects back
 * to the port the phone announces for the second channel, prints one line per command the
 * phone sends, and answers the requests that wait for a reply from its own state: a
 * presentation read from a folder of slide images (NAME.txt beside an image holds its notes),
 * and a media player over a library file (one item a line: kind<TAB>title<TAB>seconds<TAB>
 * artist<TAB>album<TAB>genre<TAB>playlists, kind music, video or picture, playlists
 * comma-separated).
 *
 * Run: java stubs/pc/PcStandIn.java [--slides DIR] [--library FILE] [--name NAME]
 *      [--port N] [--bt-port N]
 * --bt-port takes the Bluetooth link that the app runner bridges to it (no discovery, the
 * Bluetooth handshake).
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PcStandIn {
    static final int DISCOVERY_PORT = 11572;
    static final int VERSION = 12;
    static final int CHUNK = 960;
    static final String[] TYPES = {"touch", "file", "user info", "control", "keyboard", "spotlight",
        "password", "7", "launch", "9", "slide sync", "11", "transfer ack", "library directory",
        "playlist", "play item", "highlight", "highlight draw", "open file"};
    static final String[] POWER = {"sleep", "hibernate", "shut down", "restart", "log off"};

    // Presentation
    final List<File> slides = new ArrayList<>();
    String presentation = "";
    int page = 1;
    // Media: the library, and the player's current list and state
    final List<String[]> library = new ArrayList<>();
    List<String[]> current = new ArrayList<>();
    int curIdx = 0, volume = 50;
    long position = 0, playStart = 0;
    boolean playing, mute, loop, shuffle;
    int dirty = 0;
    volatile boolean connected;

    public static void main(String[] args) throws Exception {
        PcStandIn pc = new PcStandIn();
        String name = "PC stand-in";
        int port = 0, btPort = -1;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--slides": pc.loadSlides(new File(args[i + 1])); break;
                case "--library": pc.loadLibrary(new File(args[i + 1])); break;
                case "--name": name = args[i + 1]; break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--bt-port": btPort = Integer.parseInt(args[i + 1]); break;
                default: throw new IllegalArgumentException(args[i]);
            }
        }
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        System.out.println("PC stand-in '" + name + "' on TCP " + server.getLocalPort()
                + ", " + pc.slides.size() + " slides, " + pc.library.size() + " library items");
        if (btPort >= 0) {
            ServerSocket bt = new ServerSocket(btPort, 5, InetAddress.getLoopbackAddress());
            System.out.println("Bluetooth bridge on TCP " + bt.getLocalPort());
            pc.serve(bt, true);
        }
        pc.announce(server.getLocalPort(), name);
        pc.serve(server, false);
    }

    void loadSlides(File dir) throws IOException {
        File[] files = dir.listFiles((d, n) -> n.matches("(?i).*\\.(jpe?g|png)"));
        if (files == null) throw new IOException("no folder " + dir);
        Collections.addAll(slides, files);
        presentation = dir.getName();
        slides.sort(null);
    }

    void loadLibrary(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.startsWith("#")) library.add(Arrays.copyOf(line.split("\t"), 7));
        current = items("music", null, -1);
        dirty = 1;   // the phone fetches the new current playlist
    }

    /** Announces the PC to the phone's discovery port every 2 s while no phone is connected. */
    void announce(int port, String name) {
        Thread t = new Thread(() -> {
            byte[] msg = ("ASUSREMOTELINK," + port + "," + name).getBytes(StandardCharsets.UTF_8);
            try (DatagramSocket s = new DatagramSocket()) {
                while (true) {
                    if (!connected)
                        s.send(new DatagramPacket(msg, msg.length, InetAddress.getLoopbackAddress(), DISCOVERY_PORT));
                    Thread.sleep(2000);
                }
            } catch (Exception e) {
                System.out.println("discovery: " + e);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    void serve(ServerSocket server, boolean bluetooth) {
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket phone = server.accept()) {
                    connected = true;
                    System.out.println((bluetooth ? "Bluetooth" : "Wi-Fi") + ": phone connected from " + phone.getInetAddress().getHostAddress());
                    session(phone, bluetooth);
                } catch (IOException e) {
                    System.out.println("link: " + e.getMessage());
                }
                connected = false;
                System.out.println("phone disconnected");
            }
        });
        t.start();
    }

    void session(Socket phone, boolean bluetooth) throws IOException {
        PushbackInputStream in = new PushbackInputStream(phone.getInputStream());
        OutputStream out = phone.getOutputStream();
        int unit = in.read();
        System.out.println("handshake: phone is " + (unit == 0xB1 ? "a vendor unit" : "another unit"));
        out.write(new byte[] {1, VERSION, 0});
        out.flush();
        if (!bluetooth) {
            StringBuilder digits = new StringBuilder();
            phone.setSoTimeout(500);
            try {
                for (int b; (b = in.read()) >= 0; digits.append((char) b))
                    if (b < '0' || b > '9') {
                        in.unread(b);   // the first packet has begun
                        break;
                    }
            } catch (SocketTimeoutException e) {
                // the port's digits have ended
            }
            phone.setSoTimeout(0);
            int back = Integer.parseInt(digits.toString());
            System.out.println("handshake: second channel on phone port " + back);
            Socket second = new Socket(phone.getInetAddress(), back);
            Thread t = new Thread(() -> {
                try (second) {
                    decode(new DataInputStream(second.getInputStream()), second.getOutputStream(), "second channel");
                } catch (IOException e) {
                    System.out.println("second channel: " + e.getMessage());
                }
            });
            t.setDaemon(true);
            t.start();
        }
        decode(new DataInputStream(in), out, "");
    }

    /**
     * Reads packets: a header of u8 type, u8 status, u16 length, u16 width, u16 height (little
     * endian); the first START header of a type is bare, then each header of that type carries
     * its payload until a STOP or CANCEL.
     */
    void decode(DataInputStream in, OutputStream out, String channel) throws IOException {
        boolean[] open = new boolean[32];
        byte[] h = new byte[8];
        while (true) {
            in.readFully(h);
            int type = h[0] & 0x1F, status = h[1], len = u16(h, 2);
            if (status == 0 && !open[type]) {
                open[type] = true;
                continue;
            }
            byte[] p = new byte[Math.max(0, len - 8)];
            in.readFully(p);
            if (status == 2 || status == 3) open[type] = false;
            String line = packet(type, status, p, u16(h, 4), u16(h, 6), out);
            if (line != null)
                System.out.println((channel.isEmpty() ? "" : channel + ": ") + line);
        }
    }

    String packet(int type, int status, byte[] p, int width, int height, OutputStream out) throws IOException {
        if (p.length == 0) return null;   // a header alone
        switch (type) {
            case 0: return touch(status, p, width, height);
            case 2: return "user info: " + text(p, 2, 128);
            case 3: return control(p[0], u16(p, 1), i32(p, 3), out);
            case 4: return p[0] == 1 ? "keyboard text \"" + text(p, 3, 512).replace("\r\n", "\n") + "\""
                    : "keyboard key " + new String[] {"Enter", "Space", "Backspace"}[Math.min(u16(p, 1), 2)];
            case 5: return status == 2 ? "laser pointer off" : status == 0 ? "laser pointer on" : "laser pointer moves by (" + (short) u16(p, 0) + ", " + (short) u16(p, 2) + ")";
            case 8: return "launch command " + p[0] + " " + text(p, 1, 128);
            case 10: return slideSync(p[0], u16(p, 1), out);
            case 12: return null;
            case 13: return libraryDirectory(p[0], p[1], u16(p, 2), u16(p, 4), out);
            case 14: return playlist(p[0], p[1], u16(p, 2), u16(p, 4), u16(p, 6), out);
            case 15: return playItem(p[0], u16(p, 1), u16(p, 3));
            case 16: return p[0] == 3 ? "highlight pen: clear" : p[0] == 1 ? "highlight pen: off"
                    : String.format("highlight pen: on, colour #%06X, canvas %dx%d", bgr(i32(p, 1)), i32(p, 5), i32(p, 9));
            case 17: return "highlight draw at (" + i32(p, 0) + ", " + i32(p, 4) + ")";
            default: return TYPES.length > type ? TYPES[type] + " packet" : "packet type " + type;
        }
    }

    String touch(int status, byte[] p, int width, int height) {
        int points = u16(p, 40), lr = p[42];
        if (lr == 99) return "scroll by " + i32(p, 6);
        StringBuilder s = new StringBuilder("touch " + new String[] {"start", "move", "end", "cancel", "sync"}[status] + " on " + width + "x" + height + ":");
        for (int i = 0; i < points; i++)
            s.append(" finger ").append(p[i * 10]).append(p[i * 10 + 1] == 1 ? " down at (" : " up at (")
                .append(i32(p, i * 10 + 2)).append(", ").append(i32(p, i * 10 + 6)).append(")");
        if (lr != 0) {   // a physical button: the finger on the strip (the lowest), left or right of the middle
            int b = 0;
            for (int i = 1; i < points; i++) if (i32(p, i * 10 + 6) > i32(p, b * 10 + 6)) b = i;
            s.append(" button ").append(i32(p, b * 10 + 2) < width / 2 ? "left" : "right").append(p[b * 10 + 1] == 1 ? " down" : " up");
        }
        return s.toString();
    }

    String control(int mode, int item, int data, OutputStream out) throws IOException {
        if (mode == 0) {
            switch (item) {
                case 2: return "presentation: full screen";
                case 3: return "presentation: leave full screen";
                case 4: case 5:
                    page = Math.max(1, Math.min(slides.size(), page + (item == 5 ? 1 : -1)));
                    write(out, le(page, 4));
                    return "presentation: " + (item == 5 ? "next" : "previous") + " slide, now " + page;
                case 22: page = 1; return "presentation: launch the slide show";
                case 23: page = Math.max(1, Math.min(slides.size(), data)); return "presentation: go to slide " + page;
                case 32: notes(data, out); return "presentation: notes of slide " + data;
                case 33: write(out, le(slides.size(), 4)); return "presentation: slide count " + slides.size();
                case 34: write(out, le(page, 4)); return "presentation: current slide " + page;
                default: return "presentation: control " + item;
            }
        }
        if (mode == 1) {
            if (item != 25) advance();
            switch (item) {
                case 2: return "media: full screen";
                case 7: playing = !playing; playStart = System.currentTimeMillis(); return "media: " + (playing ? "play" : "pause");
                case 13: case 14: skip(item == 14 ? 1 : -1); return "media: " + (item == 14 ? "next" : "previous") + " item, now " + title();
                case 15: position = data; return "media: seek to " + data + " s";
                case 17: volume = data; return "media: volume " + data;
                case 20: return "zoom " + data;
                case 22: return "media: launch the player";
                case 24: curIdx = Math.max(0, Math.min(current.size() - 1, data)); position = 0; playing = true; return "media: play " + title();
                case 25: playInfo(out); return null;
                case 26: case 27: loop = item == 26; return "media: loop " + (loop ? "on" : "off");
                case 28: case 29: shuffle = item == 28; return "media: shuffle " + (shuffle ? "on" : "off");
                case 30: return "media: plug-in";
                case 31: mute = !mute; return "media: mute " + (mute ? "on" : "off");
                default: return "media: control " + item;
            }
        }
        if (mode == 2 && item >= 35 && item <= 39) return "power: " + POWER[item - 35];
        if (mode == 3) {
            if (item == 40) {
                write(out, Arrays.copyOf(("PC stand-in " + VERSION).getBytes(StandardCharsets.UTF_8), 32));
                return "server: version asked";
            }
            return item == 42 ? null : "server: control " + item;
        }
        return "control mode " + mode + " item " + item;
    }

    void notes(int slide, OutputStream out) throws IOException {
        byte[] text = new byte[0];
        if (slide >= 1 && slide <= slides.size()) {
            File f = new File(slides.get(slide - 1).getPath().replaceAll("\\.[^.]*$", ".txt"));
            if (f.exists()) text = Files.readString(f.toPath()).replace("\n", "\r").getBytes(StandardCharsets.UTF_8);
        }
        write(out, le(text.length, 2));
        if (text.length > 0) chunks(out, text, true);
    }

    String slideSync(int cmd, int id, OutputStream out) throws IOException {
        if (cmd == 0) {
            byte[] reply = new byte[130];
            System.arraycopy(le(slides.size(), 2), 0, reply, 0, 2);
            byte[] name = presentation.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(name, 0, reply, 2, name.length);
            write(out, reply);
            return "slide sync: start, " + slides.size() + " slides";
        }
        if (cmd == 1) {
            if (id >= 1 && id <= slides.size()) chunks(out, Files.readAllBytes(slides.get(id - 1).toPath()), false);
            return "slide sync: image of slide " + id + " sent";
        }
        write(out, le(page, 4));
        return "slide sync: end";
    }

    /** The library's names of one directory type: playlists, artists, albums or genres. */
    List<String> names(int type) {
        Map<String, Boolean> names = new LinkedHashMap<>();
        for (String[] item : library)
            if ("music".equals(item[0]) && field(item, type) != null)
                for (String n : field(item, type).split(",")) if (!n.isBlank()) names.put(n.trim(), true);
        return new ArrayList<>(names.keySet());
    }

    String field(String[] item, int type) {
        return item[new int[] {6, 3, 4, 5}[type]];
    }

    /** The items of a kind, or of one playlist, artist, album or genre (dirType 0-3, index). */
    List<String[]> items(String kind, Integer dirType, int index) {
        List<String[]> r = new ArrayList<>();
        String name = dirType == null ? null : names(dirType).get(index);
        for (String[] item : library)
            if (kind.equals(item[0]) && (name == null || (field(item, dirType) != null
                    && Arrays.stream(field(item, dirType).split(",")).anyMatch(n -> n.trim().equals(name)))))
                r.add(item);
        return r;
    }

    List<String[]> list(int type, int id) {
        switch (type) {
            case 9: return current;
            case 10: case 11: case 12: case 13: return items("music", type - 10, id);
            case 14: return items("video", null, -1);
            case 15: return items("picture", null, -1);
            default: return new ArrayList<>();
        }
    }

    String libraryDirectory(int type, int cmd, int start, int end, OutputStream out) throws IOException {
        List<String> names = names(type);
        String what = new String[] {"playlists", "artists", "albums", "genres"}[type];
        if (cmd == 0) write(out, le(names.size(), 2));
        else if (cmd == 1) {
            StringBuilder s = new StringBuilder();
            for (int i = start; i <= end && i < names.size(); i++) {
                List<String[]> songs = items("music", type, i);
                int secs = songs.stream().mapToInt(x -> Integer.parseInt(x[2].trim())).sum();
                s.append(names.get(i)).append('\t').append(songs.size()).append('\t').append(hms(secs)).append('\t')
                    .append(type == 2 && !songs.isEmpty() ? songs.get(0)[3] : "").append('\n');
            }
            chunks(out, s.toString().getBytes(StandardCharsets.UTF_8), true);
        } else if (cmd == 2) write(out, new byte[] {0});
        return cmd == 1 ? "library: list of " + what + " sent" : cmd == 0 ? "library: " + names.size() + " " + what : null;
    }

    String playlist(int type, int cmd, int id, int start, int end, OutputStream out) throws IOException {
        List<String[]> items = list(type, id);
        if (cmd == 0) write(out, le(items.size(), 2));
        else if (cmd == 1) {
            StringBuilder s = new StringBuilder();
            for (int i = start; i <= end && i < items.size(); i++)
                s.append(items.get(i)[1]).append('\t').append(hms(Integer.parseInt(items.get(i)[2].trim()))).append('\n');
            chunks(out, s.toString().getBytes(StandardCharsets.UTF_8), true);
        }
        if (type == 9 && cmd == 2) dirty = 0;
        return cmd == 0 ? "playlist " + type + "/" + id + ": " + items.size() + " items" : null;
    }

    String playItem(int category, int listId, int index) {
        current = list(category, listId);
        curIdx = Math.max(0, Math.min(current.size() - 1, index));
        position = 0;
        playing = true;
        playStart = System.currentTimeMillis();
        dirty = 1;
        return "media: play " + title();
    }

    String title() {
        return current.isEmpty() ? "(nothing)" : "\"" + current.get(curIdx)[1] + "\"";
    }

    /** Adds the whole seconds played since playStart; the remainder stays counted from playStart. */
    void advance() {
        long now = System.currentTimeMillis(), whole = playing ? (now - playStart) / 1000 : 0;
        position += whole;
        playStart = playing ? playStart + whole * 1000 : now;
    }

    void skip(int by) {
        if (current.isEmpty()) return;
        curIdx = shuffle ? (int) (Math.random() * current.size()) : Math.floorMod(curIdx + by, current.size());
        position = 0;
    }

    void playInfo(OutputStream out) throws IOException {
        advance();
        int dur = current.isEmpty() ? 0 : Integer.parseInt(current.get(curIdx)[2].trim());
        if (playing && position >= dur && dur > 0) {
            if (loop || curIdx + 1 < current.size()) skip(1);
            else {
                playing = false;
                position = dur;
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(le(curIdx, 4));
        b.write(current.isEmpty() ? 0 : List.of("music", "video", "picture").indexOf(current.get(curIdx)[0]));
        b.write(le(dur, 4));
        b.write(le((int) position, 4));
        b.write(dirty);
        b.write((loop ? 1 : 0) | (shuffle ? 2 : 0) | (mute ? 4 : 0));
        b.write(le(volume, 4));
        write(out, b.toByteArray());
    }

    /** Sends data in 963-byte chunks: u8 more-follow, u16 size, 960 bytes (text ends in a NUL). */
    void chunks(OutputStream out, byte[] data, boolean text) throws IOException {
        int room = text ? CHUNK - 1 : CHUNK;
        int off = 0;
        do {
            int n = Math.min(room, data.length - off);
            byte[] c = new byte[3 + CHUNK];
            c[0] = (byte) (off + n < data.length ? 1 : 2);
            System.arraycopy(le(Math.max(n, 1), 2), 0, c, 1, 2);
            System.arraycopy(data, off, c, 3, n);
            write(out, c);
            off += n;
        } while (off < data.length);
    }

    static synchronized void write(OutputStream out, byte[] b) throws IOException {
        out.write(b);
        out.flush();
    }

    static String hms(int s) {
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    static String text(byte[] p, int off, int max) {
        int end = off;
        while (end < Math.min(p.length, off + max) && p[end] != 0) end++;
        return new String(p, off, end - off, StandardCharsets.UTF_8);
    }

    static int bgr(int c) {
        return (c & 0xFF) << 16 | (c & 0xFF00) | (c >> 16 & 0xFF);
    }

    static int u16(byte[] b, int o) {
        return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8;
    }

    static int i32(byte[] b, int o) {
        return u16(b, o) | u16(b, o + 2) << 16;
    }

    static byte[] le(int v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (v >> (8 * i));
        return b;
    }
}
