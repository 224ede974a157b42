// Stand-in for the chat server, which can't be had: a small working replacement for local testing, on this machine only.
// Start from /work/main:  java stubs/ChatServer.java PORT [users-file]   (listens on 127.0.0.1 only; users file default stubs/users.txt)
// Console: each stdin line "<uin> <hex>" sends a (4,7) whose payload is the hex bytes to that uin's connection.
//          Spaces inside the hex are allowed, e.g.  200001 0102030405060708 0001 06 313030303031 0000
// Wire protocol: see the spec the app is written against (frames 0x2A, channel 2 packets "(type,subtype)", TLVs).
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.*;
import java.time.Year;
import java.util.*;
import javax.imageio.ImageIO;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ChatServer {
    static final Map<String, Conn> byUin = new HashMap<>(); // signed-up connections; every access under synchronized (byUin)
    static int nextUin = 200001; // guarded by byUin
    static String usersFile = "stubs/users.txt";
    static final Random rnd = new Random();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (args.length < 1) { System.err.println("usage: java stubs/ChatServer.java PORT [users-file]"); System.exit(2); }
        int port = Integer.parseInt(args[0]);
        if (args.length > 1) usersFile = args[1];
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        log("listening on 127.0.0.1:" + port + ", users from " + usersFile);
        Thread console = new Thread(ChatServer::console);
        console.setDaemon(true);
        console.start();
        for (int id = 1; ; id++) new Thread(new Conn(ss.accept(), id)).start();
    }

    static void log(String s) { synchronized (System.out) { System.out.println(s); System.out.flush(); } }

    static Conn conn(String uin) { synchronized (byUin) { return byUin.get(uin); } }

    static void console() {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                String[] p = line.trim().split("\\s+", 2);
                if (p[0].isEmpty()) continue;
                try {
                    byte[] payload = HexFormat.of().parseHex(p.length > 1 ? p[1].replaceAll("\\s", "") : "");
                    Conn c = conn(p[0]);
                    if (c == null) { log("console: uin " + p[0] + " not connected, dropped"); continue; }
                    c.packet(4, 7, 0, payload);
                    log("console: injected (4,7) of " + payload.length + " bytes to " + p[0]);
                } catch (IllegalArgumentException e) { log("console: bad line, want '<uin> <hex>': " + e.getMessage()); }
            }
        } catch (IOException e) { log("console: " + e.getMessage()); }
    }

    static class Conn implements Runnable {
        final Socket s; final int id; final DataOutputStream out;
        String uin, code;                  // uin once signed up; code = last captcha code made here
        boolean online;                    // guarded by byUin
        byte[] caps = {}, version = {0, 0}; // as announced in (2,4); guarded by byUin

        Conn(Socket s, int id) throws IOException {
            this.s = s; this.id = id;
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        }

        public void run() {
            log("connection " + id + " opened from " + s.getRemoteSocketAddress());
            try (s) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                frame(1, new Buf().be4(1).bytes());
                while (true) {
                    if (in.readUnsignedByte() != 0x2A) throw new IOException("bad frame start, closing");
                    int ch = in.readUnsignedByte();
                    in.readUnsignedShort(); // sequence, not checked
                    byte[] body = new byte[in.readUnsignedShort()];
                    in.readFully(body);
                    if (ch != 2) continue; // greeting answer and status acks are ignored
                    try { packet(body); } catch (RuntimeException e) { log("connection " + id + ": bad packet (" + e + ")"); }
                }
            } catch (EOFException e) { // peer closed
            } catch (IOException e) { log("connection " + id + ": " + e.getMessage()); }
            close();
        }

        void packet(byte[] body) {
            ByteBuffer b = ByteBuffer.wrap(body);
            int type = b.getShort() & 0xFFFF, sub = b.getShort() & 0xFFFF, flags = b.getShort() & 0xFFFF, reqId = b.getInt();
            if ((flags & 0x8000) != 0) b.position(b.position() + 2 + (b.getShort() & 0xFFFF));
            byte[] p = Arrays.copyOfRange(body, b.position(), body.length);
            if (type == 23 && sub == 12) captcha(reqId);
            else if (type == 23 && sub == 4) signUp(reqId, p);
            else if (type == 2 && sub == 4) online(p);
            else if (type == 4 && sub == 6) message(p);
            else if (type == 21 && sub == 2) profile(reqId, p);
            else log("connection " + id + ": (" + type + "," + sub + ") ignored");
        }

        void captcha(int reqId) {
            code = String.valueOf(1000 + rnd.nextInt(9000));
            log("code for connection " + id + ": " + code);
            packet(23, 13, reqId, new Buf().raw(tlv(1, "image/png".getBytes(US_ASCII))).raw(tlv(2, png(code))).bytes());
        }

        void signUp(int reqId, byte[] p) {
            byte[] password = findTlv(p, 1), typed = findTlv(p, 2);
            if (code != null && typed != null && code.equals(new String(typed, US_ASCII)) && password != null && password.length > 0) {
                int n;
                synchronized (byUin) { n = nextUin++; uin = String.valueOf(n); byUin.put(uin, this); }
                packet(23, 5, reqId, new Buf().be2(1).be2(6).raw(new byte[6]).be2(0x2D00).be2(0x24).raw(new byte[32]).le4(n).bytes());
                log("new uin " + uin + " (connection " + id + ")");
            } else {
                packet(23, 1, reqId, new byte[0]);
                log("connection " + id + ": wrong code or empty password, sign-up refused");
            }
            frame(4, new Buf().be4(3).bytes());
        }

        void online(byte[] p) {
            if (uin == null) { log("connection " + id + ": presence before sign-up, ignored"); return; }
            byte[] c = findTlv(p, 5), v = findTlv(p, 12), mine;
            List<Conn> others = new ArrayList<>();
            List<byte[]> theirs = new ArrayList<>();
            synchronized (byUin) {
                caps = c == null ? new byte[0] : c;
                version = v == null ? new byte[2] : v;
                online = true;
                mine = presence();
                for (Conn o : byUin.values()) if (o != this && o.online) { others.add(o); theirs.add(o.presence()); }
            }
            log(uin + " online (" + others.size() + " others online)");
            for (Conn o : others) o.packet(3, 11, 0, mine);
            for (byte[] t : theirs) packet(3, 11, 0, t);
        }

        byte[] presence() { return new Buf().raw(uinBytes(uin)).raw(tlv(6, new Buf().be4(0).bytes())).raw(tlv(12, version)).raw(tlv(5, caps)).bytes(); }

        void message(byte[] p) {
            int n = p[10] & 0xFF;
            String to = new String(p, 11, n, US_ASCII);
            Conn c = conn(to);
            if (uin == null || c == null) {
                log("message from " + (uin == null ? "connection " + id + " (not signed up)" : uin) + " to " + to + " dropped: not connected");
                return;
            }
            byte[] rest = Arrays.copyOfRange(p, 11 + n, p.length);
            c.packet(4, 7, 0, new Buf().raw(Arrays.copyOf(p, 10)).raw(uinBytes(uin)).raw(rest).bytes());
            log("message " + uin + " -> " + to + " (channel " + (((p[8] & 0xFF) << 8) | (p[9] & 0xFF)) + ", " + rest.length + " bytes)");
        }

        void profile(int reqId, byte[] p) {
            ByteBuffer d = ByteBuffer.wrap(findTlv(p, 1)).order(ByteOrder.LITTLE_ENDIAN);
            int own = d.getInt(), cmd = d.getShort() & 0xFFFF, rid = d.getShort() & 0xFFFF;
            if (cmd != 2000 || (d.getShort() & 0xFFFF) != 1202) return;
            String asked = Long.toString(d.getInt() & 0xFFFFFFFFL);
            String[] u = user(asked);
            log("profile of " + asked + " asked by " + (uin == null ? "connection " + id : uin) + (u == null ? " (unknown)" : ""));
            if (u == null) { reply(reqId, own, rid, new Buf().le2(250).b(20)); return; }
            int day = 0, month = 0, year = 0;
            String[] bd = u[8].split("\\.");
            if (bd.length == 3) { day = num(bd[0]); month = num(bd[1]); year = num(bd[2]); }
            List<String> interests = new ArrayList<>();
            for (String i : u[9].split(",")) if (!i.isBlank()) interests.add(i.trim());
            reply(reqId, own, rid, new Buf().le2(200).b(10).str(u[1]).str(u[2]).str(u[3]).str(u[4]).str(u[5]).str("").str("").str("").str("").str(""));
            reply(reqId, own, rid, new Buf().le2(210).b(10).str("").str("").str("").str("").str("").str("").le2(0).str("").str("").str(""));
            reply(reqId, own, rid, new Buf().le2(220).b(10).le2(year > 0 ? Year.now().getValue() - year : 0).b(num(u[6])).str(u[7]).le2(year).b(month).b(day));
            reply(reqId, own, rid, new Buf().le2(230).b(10).str(u[10]));
            Buf b = new Buf().le2(240).b(10).b(interests.size());
            for (String i : interests) b.le2(0).str(i);
            reply(reqId, own, rid, b);
            reply(reqId, own, rid, new Buf().le2(250).b(10));
        }

        void reply(int reqId, int own, int rid, Buf part) {
            packet(21, 3, reqId, tlv(1, new Buf().le4(own).le2(2010).le2(rid).raw(part.bytes()).bytes()));
        }

        void close() {
            log("connection " + id + " closed" + (uin == null ? "" : " (uin " + uin + ")"));
            List<Conn> others = new ArrayList<>();
            synchronized (byUin) {
                if (uin != null) byUin.remove(uin, this);
                if (online) for (Conn o : byUin.values()) if (o.online) others.add(o);
                online = false;
            }
            for (Conn o : others) o.packet(3, 12, 0, uinBytes(uin));
        }

        void packet(int type, int sub, int reqId, byte[] payload) {
            frame(2, new Buf().be2(type).be2(sub).be2(0).be4(reqId).raw(payload).bytes());
        }

        void frame(int ch, byte[] body) {
            synchronized (out) {
                try {
                    out.writeByte(0x2A); out.writeByte(ch); out.writeShort(0); out.writeShort(body.length); out.write(body); out.flush();
                } catch (IOException e) { try { s.close(); } catch (IOException x) { } } // reader thread then ends and cleans up
            }
        }
    }

    /** users.txt line for this uin (11 fields, trimmed), a blank entry for uins given out here, or null. Read anew each time. */
    static String[] user(String uin) {
        try {
            for (String l : Files.readAllLines(Path.of(usersFile), UTF_8)) {
                if (l.isBlank() || l.trim().startsWith("#")) continue;
                String[] f = Arrays.copyOf(l.split(";", 11), 11);
                for (int i = 0; i < 11; i++) f[i] = f[i] == null ? "" : f[i].trim();
                if (f[0].equals(uin)) return f;
            }
        } catch (IOException e) { log("cannot read " + usersFile + ": " + e); }
        int n = num(uin);
        synchronized (byUin) { if (n < 200001 || n >= nextUin) return null; }
        String[] f = new String[11];
        Arrays.fill(f, "");
        f[0] = f[1] = uin;
        return f;
    }

    static int num(String s) { try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; } }

    static byte[] uinBytes(String uin) { byte[] a = uin.getBytes(US_ASCII); return new Buf().b(a.length).raw(a).bytes(); }

    static byte[] tlv(int type, byte[] value) { return new Buf().be2(type).be2(value.length).raw(value).bytes(); }

    static byte[] findTlv(byte[] p, int type) {
        for (int i = 0; i + 4 <= p.length; ) {
            int t = ((p[i] & 0xFF) << 8) | (p[i + 1] & 0xFF), n = ((p[i + 2] & 0xFF) << 8) | (p[i + 3] & 0xFF);
            if (t == type) return Arrays.copyOfRange(p, i + 4, Math.min(p.length, i + 4 + n));
            i += 4 + n;
        }
        return null;
    }

    static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F}; // bits a,b,c,d,e,f,g per digit

    /** 100x40 PNG, dark 7-segment digits on white, no fonts needed. */
    static byte[] png(String digits) {
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 40);
        g.setColor(new Color(20, 20, 60));
        int w = 14, h = 14, t = 3, y = 6;
        for (int i = 0; i < digits.length(); i++) {
            int m = SEGMENTS[digits.charAt(i) - '0'], x = 10 + i * 22;
            if ((m & 1) != 0) g.fillRect(x, y, w, t);                  // a top
            if ((m & 2) != 0) g.fillRect(x + w - t, y, t, h + 1);      // b upper right
            if ((m & 4) != 0) g.fillRect(x + w - t, y + h, t, h);      // c lower right
            if ((m & 8) != 0) g.fillRect(x, y + 2 * h - t, w, t);      // d bottom
            if ((m & 16) != 0) g.fillRect(x, y + h, t, h);             // e lower left
            if ((m & 32) != 0) g.fillRect(x, y, t, h + 1);             // f upper left
            if ((m & 64) != 0) g.fillRect(x, y + h - 1, w, t);         // g middle
        }
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", o); } catch (IOException e) { throw new UncheckedIOException(e); }
        return o.toByteArray();
    }

    /** Byte builder: b = 1 byte, be/le = big/little endian, str = LEstring. */
    static class Buf extends ByteArrayOutputStream {
        Buf b(int v) { write(v); return this; }
        Buf be2(int v) { return b(v >> 8).b(v); }
        Buf be4(int v) { return be2(v >>> 16).be2(v); }
        Buf le2(int v) { return b(v).b(v >> 8); }
        Buf le4(int v) { return le2(v).le2(v >>> 16); }
        Buf raw(byte[] a) { write(a, 0, a.length); return this; }
        Buf str(String s) { byte[] u = s.getBytes(UTF_8); return le2(u.length + 1).raw(u).b(0); }
        byte[] bytes() { return toByteArray(); }
    }
}
