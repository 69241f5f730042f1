/*
 * Stand-in for the game's lounge and game server (not rebuilt). It answers what the client's own
 * code (core.multiplayer and the lounge) sends and parses, on loopback only:
 *  - HTTP <httpPort>: the lounge connect /ServletMPG?t=lc (status byte, key, both server lists,
 *    ad flag, last version) and the ad, items/ad.html of the data folder (any other path answers 404);
 *  - UDP <udpPort>: the lounge channel (1); UDP <udpPort+1>: the game channel (0). Every datagram
 *    sent to a client starts with the channel byte.
 * It keeps in memory only what clients sent it (see Lounge). Start:
 *   java -cp target/classes stubserver.LoungeServer <udpPort> <httpPort> [<data folder>]
 * Settings (system properties, none needed): stub.data, the data folder (the third argument sets
 * it; e.g. stubs/data: tournaments, help and news, banners, items, the shop); stub.notice and stub.command, the advice-of-charge
 * notice and command a game join answers with (empty: none).
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Serves a game client's lounge and game protocol on loopback from memory: start binds UDP udpPort
 * (lounge channel 1), udpPort+1 (game channel 0) and the HTTP port, then runs daemon threads. Each
 * HTTP connection gets its own thread; a lounge connect there issues an 8-byte key into
 * issuedKeys, which a later -9 key check on channel 1 consumes to bind that channel. UDP threads,
 * holding the server's monitor, map each sender address to a Client and dispatch on the first
 * byte. Reliable packets and login are accepted only on a bound channel, and in-order reliable
 * payloads go on to Lounge.handle. Outgoing reliable frames stay in a 256-slot ring per channel
 * for -17 resends, and idleLoop drops clients silent past IDLE_MS.
 */
public final class LoungeServer {

    /** Stream id of every reliable packet (type 0: -43 + 0), in both directions. */
    static final byte STREAM = -43;
    /** Reliable payloads above this size go out as -31 chunks (the client reads 512 bytes). */
    static final int CHUNK = 400;
    /** A client silent for this long is dropped. */
    static final long IDLE_MS = 90000L;

    final InetAddress host;
    final int udpPort, httpPort;
    DatagramSocket loungeSocket, gameSocket;
    ServerSocket httpSocket;
    volatile boolean running = true;
    final Random random = new Random();
    final Map<SocketAddress, Client> clients = new HashMap<SocketAddress, Client>();
    /** Lounge keys handed out over HTTP, by hex, with the Uid the request named. */
    final Map<String, String> issuedKeys = new HashMap<String, String>();
    final String listStamp = Long.toString(System.currentTimeMillis());
    /** Highest MIDlet-Version a client has reported (HTTP parameter v). */
    String lastVersion = "";
    final Lounge lounge = new Lounge(this);

    /** One channel of one client: its key, sequence byte and reliable streams. */
    static final class Chan {
        final int id;
        byte[] key;
        byte seq;
        boolean bound;
        int outSeq;
        byte[][] ring = new byte[256][];
        Map<Integer, int[]> expected = new HashMap<Integer, int[]>();
        Map<Integer, TreeMap<Integer, byte[]>> pending = new HashMap<Integer, TreeMap<Integer, byte[]>>();

        Chan(int id) {
            this.id = id;
        }

        void resetStreams() {
            outSeq = 0;
            ring = new byte[256][];
            expected.clear();
            pending.clear();
        }
    }

    /** One client, known by its UDP address (it uses one socket for both channels). */
    static final class Client {
        final SocketAddress addr;
        final Chan[] chan = {new Chan(0), new Chan(1)};
        final byte slot;
        long lastHeard = System.currentTimeMillis();
        String uid = "";
        String joinName = "";
        Lounge.Account account;
        /** The chat room joined (-4 on the lounge: 0 the lounge room, else a challenge's own), or null. */
        Integer room;
        Lounge.Match match;
        int status;

        Client(SocketAddress addr, byte slot) {
            this.addr = addr;
            this.slot = slot;
        }

        String name() {
            return account != null ? account.name : (joinName.length() > 0 ? joinName : addr.toString());
        }
    }

    public LoungeServer(int udpPort, int httpPort) throws IOException {
        this.host = InetAddress.getByName("127.0.0.1");
        this.udpPort = udpPort;
        this.httpPort = httpPort;
    }

    public static void main(String[] args) throws Exception {
        int udp = args.length > 0 ? Integer.parseInt(args[0]) : 5555;
        int http = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        if (args.length > 2) {
            System.setProperty("stub.data", args[2]);
        }
        LoungeServer server = new LoungeServer(udp, http);
        server.start();
        System.out.println("stand-in server: lounge udp 127.0.0.1:" + udp + ", game udp 127.0.0.1:" + (udp + 1) + ", http 127.0.0.1:" + http);
        // The server threads are daemons (so that a test can embed the server); main keeps the
        // process alive.
        Object forever = new Object();
        synchronized (forever) {
            forever.wait();
        }
    }

    /** Binds the three ports and starts their threads; returns at once. */
    public void start() throws IOException {
        loungeSocket = new DatagramSocket(new InetSocketAddress(host, udpPort));
        gameSocket = new DatagramSocket(new InetSocketAddress(host, udpPort + 1));
        httpSocket = new ServerSocket();
        httpSocket.setReuseAddress(true);
        httpSocket.bind(new InetSocketAddress(host, httpPort));
        startThread(new Runnable() {
            public void run() {
                receiveLoop(loungeSocket, 1);
            }
        });
        startThread(new Runnable() {
            public void run() {
                receiveLoop(gameSocket, 0);
            }
        });
        startThread(new Runnable() {
            public void run() {
                httpLoop();
            }
        });
        startThread(new Runnable() {
            public void run() {
                idleLoop();
            }
        });
    }

    public void stop() {
        running = false;
        loungeSocket.close();
        gameSocket.close();
        try {
            httpSocket.close();
        } catch (IOException e) {
        }
    }

    private static void startThread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    static void log(String s) {
        System.out.println(s);
        System.out.flush();
    }

    // ---------------------------------------------------------------- HTTP

    private void httpLoop() {
        while (running) {
            try {
                final Socket s = httpSocket.accept();
                startThread(new Runnable() {
                    public void run() {
                        serveHttp(s);
                    }
                });
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return (c == -1 && b.length() == 0) ? null : b.toString();
    }

    private void serveHttp(Socket s) {
        try {
            InputStream in = s.getInputStream();
            String request = readLine(in);
            if (request == null) {
                return;
            }
            int length = 0;
            String line;
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(line.substring(colon + 1).trim());
                }
            }
            byte[] body = new byte[length];
            for (int i = 0; i < length; i++) {
                body[i] = (byte) in.read();
            }
            String[] parts = request.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            String path = target.indexOf('?') >= 0 ? target.substring(0, target.indexOf('?')) : target;
            Map<String, String> params = parseQuery(target.indexOf('?') >= 0 ? target.substring(target.indexOf('?') + 1) : "");
            byte[] reply;
            String type = "application/octet-stream";
            int code = 200;
            if (path.equals("/ServletMPG") && "lc".equals(params.get("t"))) {
                reply = loungeConnect(params);
            } else if (path.equals("/ad") && Lounge.item("ad.html") != null) {
                reply = Lounge.item("ad.html");
                type = "text/html";
            } else if (path.equals("/AdRedirect")) {
                log("http: ad redirect " + params);
                reply = ("Ad link opened: " + params.get("url")).getBytes("UTF-8");
                type = "text/plain";
            } else {
                code = 404;
                reply = "Not found".getBytes("UTF-8");
                type = "text/plain";
            }
            // Head and body go out in one write, so that the client's read of available() sees
            // the whole body.
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            all.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + reply.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            all.write(reply);
            OutputStream out = s.getOutputStream();
            out.write(all.toByteArray());
            out.flush();
        } catch (Exception e) {
            log("http: " + e);
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    private static Map<String, String> parseQuery(String q) {
        Map<String, String> m = new HashMap<String, String>();
        String[] pairs = q.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                try {
                    m.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
                } catch (Exception e) {
                    m.put(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
                }
            }
        }
        return m;
    }

    /** The two server lists this server stands for: the lounge port and the game port. */
    String serverList(boolean lounge) {
        return "127.0.0.1:" + (lounge ? udpPort : udpPort + 1) + " 127.0.0.1:" + httpPort + "\r\n";
    }

    private byte[] loungeConnect(Map<String, String> p) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (p.get("g") == null || p.get("c") == null) {
            out.writeByte(-1);
            out.writeUTF("Incomplete lounge request");
            return bytes.toByteArray();
        }
        String v = p.get("v");
        synchronized (this) {
            if (v != null && compareVersions(v, lastVersion) > 0) {
                lastVersion = v;
            }
        }
        byte[] key = newKey();
        synchronized (this) {
            issuedKeys.put(hex(key), p.get("u") == null ? "" : p.get("u"));
        }
        log("http: lounge connect u=" + p.get("u") + " v=" + v + " -> key " + hex(key));
        out.writeByte(1);
        out.write(key);
        // A list the client already holds (same stamp) is not sent again.
        writeList(out, p.get("tsL"), serverList(true));
        writeList(out, p.get("tsG"), serverList(false));
        out.writeBoolean(true);
        out.writeUTF(lastVersion);
        return bytes.toByteArray();
    }

    private void writeList(DataOutputStream out, String clientStamp, String list) throws IOException {
        if (listStamp.equals(clientStamp)) {
            out.writeUTF("");
            return;
        }
        byte[] data = list.getBytes("ISO-8859-1");
        out.writeUTF(listStamp);
        out.writeInt(data.length);
        out.write(data);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = 0, q = 0;
            try {
                p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            } catch (NumberFormatException e) {
            }
            try {
                q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            } catch (NumberFormatException e) {
            }
            if (p != q) {
                return p - q;
            }
        }
        return b.length() == 0 && a.length() > 0 ? 1 : 0;
    }

    // ---------------------------------------------------------------- UDP

    private void receiveLoop(DatagramSocket socket, int channel) {
        byte[] buf = new byte[2048];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] data = new byte[p.getLength()];
                System.arraycopy(p.getData(), p.getOffset(), data, 0, data.length);
                if (data.length > 0) {
                    synchronized (this) {
                        handleDatagram(p.getSocketAddress(), channel, data);
                    }
                }
            } catch (Exception e) {
                if (!running) {
                    return;
                }
                log("udp: " + e);
            }
        }
    }

    private void idleLoop() {
        while (running) {
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
            }
            synchronized (this) {
                long now = System.currentTimeMillis();
                for (Iterator<Client> it = clients.values().iterator(); it.hasNext();) {
                    Client c = it.next();
                    if (now - c.lastHeard > IDLE_MS) {
                        log("drop silent client " + c.addr);
                        lounge.leaveLounge(c);
                        lounge.leaveMatch(c);
                        it.remove();
                    }
                }
            }
        }
    }

    Client client(SocketAddress addr) {
        Client c = clients.get(addr);
        if (c == null) {
            // The slot is the smallest one no current client holds (the client reads it as a byte).
            int slot = 1;
            for (boolean taken = true; taken && slot < 127; ) {
                taken = false;
                for (Client o : clients.values()) {
                    if (o.slot == slot) {
                        taken = true;
                        slot++;
                        break;
                    }
                }
            }
            c = new Client(addr, (byte) slot);
            clients.put(addr, c);
        }
        return c;
    }

    byte[] newKey() {
        byte[] key = new byte[8];
        random.nextBytes(key);
        return key;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            s.append(Integer.toHexString((b[i] >> 4) & 15)).append(Integer.toHexString(b[i] & 15));
        }
        return s.toString();
    }

    private static boolean same(byte[] a, byte[] b, int offset) {
        if (a == null || b.length < offset + 8) {
            return false;
        }
        for (int i = 0; i < 8; i++) {
            if (a[i] != b[offset + i]) {
                return false;
            }
        }
        return true;
    }

    /** Sends [channel][data] to the client from the socket of that channel. */
    void sendRaw(Client c, int channel, byte[] data) {
        byte[] d = new byte[data.length + 1];
        d[0] = (byte) channel;
        System.arraycopy(data, 0, d, 1, data.length);
        try {
            (channel == 1 ? loungeSocket : gameSocket).send(new DatagramPacket(d, d.length, c.addr));
        } catch (IOException e) {
            log("send: " + e);
        }
    }

    /** Sends a payload on the client's reliable stream of the channel, in -31 chunks when long. */
    void sendReliable(Client c, int channel, byte[] payload) {
        Chan ch = c.chan[channel];
        if (!ch.bound) {
            return;
        }
        if (payload.length > CHUNK) {
            for (int off = 0; off < payload.length; off += CHUNK) {
                ByteArrayOutputStream part = new ByteArrayOutputStream();
                part.write(-31);
                if (off == 0) {
                    int n = payload.length;
                    part.write(n >>> 24);
                    part.write(n >>> 16);
                    part.write(n >>> 8);
                    part.write(n);
                }
                part.write(payload, off, Math.min(CHUNK, payload.length - off));
                sendFramed(c, ch, part.toByteArray());
            }
            return;
        }
        sendFramed(c, ch, payload);
    }

    private void sendFramed(Client c, Chan ch, byte[] payload) {
        byte[] framed = new byte[payload.length + 3];
        framed[0] = STREAM;
        framed[1] = ch.seq;
        framed[2] = (byte) ch.outSeq;
        System.arraycopy(payload, 0, framed, 3, payload.length);
        ch.ring[ch.outSeq & 255] = framed;
        ch.outSeq++;
        sendRaw(c, ch.id, framed);
    }

    /** Widens a counter byte to the absolute counter near the expected one (30-behind window). */
    static int widen(byte b, int expected) {
        int j = b & 255;
        while (expected - j > 30) {
            j += 256;
        }
        return j;
    }

    private void handleDatagram(SocketAddress from, int channel, byte[] d) throws IOException {
        Client c = client(from);
        c.lastHeard = System.currentTimeMillis();
        Chan ch = c.chan[channel];
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(d, 1, d.length - 1));
        byte type = d[0];
        if (type >= -43 && type <= -34) {
            receiveReliable(c, ch, d);
            return;
        }
        switch (type) {
            case -1: { // timed query: [kind][short ms] -> name, int, users, kind, echoed ms
                byte kind = in.readByte();
                short ms = in.readShort();
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(b);
                o.writeByte(-1);
                o.writeUTF((kind < 0 ? "Lounge " : "Game ") + "127.0.0.1:" + (kind < 0 ? udpPort : udpPort + 1));
                o.writeInt(0);
                o.writeInt(countBound(kind < 0 ? 1 : 0));
                o.writeByte(kind);
                o.writeShort(ms);
                sendRaw(c, kind < 0 ? 1 : 0, b.toByteArray());
                return;
            }
            case -86: { // probe: the kind is echoed
                byte kind = in.readByte();
                sendRaw(c, kind < 0 ? 1 : 0, new byte[]{-86, kind});
                return;
            }
            case -9: { // key check: [key8][seq]
                boolean known = channel == 1 ? (same(ch.key, d, 1) || issuedKeys.containsKey(hex(copy(d, 1, 8))))
                        : same(ch.key, d, 1);
                if (!known) {
                    log("ch" + channel + " " + from + ": unknown key refused");
                    sendRaw(c, channel, new byte[]{-10, 1});
                    return;
                }
                if (channel == 1 && !same(ch.key, d, 1)) {
                    c.uid = issuedKeys.remove(hex(copy(d, 1, 8)));
                    ch.key = copy(d, 1, 8);
                    ch.bound = false;
                }
                if (d.length >= 10 && (!ch.bound || ch.seq != d[9])) {
                    ch.seq = d[9];
                    ch.resetStreams();
                }
                if (!ch.bound) {
                    log("ch" + channel + " " + from + ": key " + hex(ch.key) + " checked");
                }
                ch.bound = true;
                byte[] echo = new byte[9];
                echo[0] = -9;
                System.arraycopy(d, 1, echo, 1, 8);
                sendRaw(c, channel, echo);
                return;
            }
            case -12: { // [cmd][long token][key8]: the refusal (1) or the login error (2) is confirmed
                byte cmd = in.readByte();
                long token = in.readLong();
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(b);
                o.writeByte(-12);
                o.writeByte(cmd);
                o.writeLong(token);
                sendRaw(c, channel, b.toByteArray());
                return;
            }
            case -15: // join a game server
                join(c, in);
                return;
            case -11: { // login with the game key
                if (same(ch.key, d, 1) && ch.bound) {
                    log("ch" + channel + " " + c.name() + ": login");
                    sendRaw(c, channel, new byte[]{-11});
                } else {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    DataOutputStream o = new DataOutputStream(b);
                    o.writeByte(-11);
                    o.writeUTF("Unknown session");
                    sendRaw(c, channel, b.toByteArray());
                }
                return;
            }
            case -8: // keep-alive
                keepAlive(c, ch, in);
                return;
            case -17: { // resend request: [seq][stream][counter]
                byte seq = in.readByte();
                in.readByte();
                byte counter = in.readByte();
                if (ch.bound && seq == ch.seq) {
                    int abs = widenBack(counter, ch.outSeq);
                    if (abs >= 0 && abs < ch.outSeq && ch.outSeq - abs <= 256 && ch.ring[abs & 255] != null) {
                        sendRaw(c, ch.id, ch.ring[abs & 255]);
                    }
                }
                return;
            }
            case -84: // leaves the lounge
                if (same(ch.key, d, 1)) {
                    lounge.leaveLounge(c);
                    ch.bound = false;
                    ch.key = null;
                }
                return;
            case -5: // shutdown [-5][-2]: leaves the match
                lounge.leaveMatch(c);
                return;
            default:
                if (type >= 0 && ch.bound) {
                    lounge.relayRaw(c, channel, d);
                }
        }
    }

    /** The absolute counter of one of our own packets from its low byte. */
    private static int widenBack(byte b, int outSeq) {
        int j = (outSeq & ~255) + (b & 255);
        if (j >= outSeq) {
            j -= 256;
        }
        return j;
    }

    private static byte[] copy(byte[] d, int off, int n) {
        byte[] r = new byte[n];
        System.arraycopy(d, off, r, 0, n);
        return r;
    }

    private int countBound(int channel) {
        int n = 0;
        for (Client c : clients.values()) {
            if (c.chan[channel].bound) {
                n++;
            }
        }
        return n;
    }

    private void join(Client c, DataInputStream in) throws IOException {
        in.readByte(); // the client's handshake counter
        byte mode = in.readByte();
        Chan ch = c.chan[0];
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(-15);
        if (mode == 1) {
            String hexKey = in.readUTF();
            if (ch.key == null || !hexKey.equalsIgnoreCase(hex(ch.key))) {
                o.writeUTF("Session expired");
                o.writeByte(1);
            } else {
                o.writeUTF("");
                o.writeUTF(System.getProperty("stub.notice", ""));
                o.writeUTF(System.getProperty("stub.command", ""));
            }
        } else {
            in.readUTF(); // edition
            String version = in.readUTF();
            in.readUTF(); // platform
            in.readUTF(); // locale
            try {
                c.uid = in.readUTF();
                c.joinName = in.readUTF();
            } catch (IOException e) {
            }
            ch.key = newKey();
            ch.bound = false;
            log("ch0 " + c.addr + ": join by " + c.joinName + " (version " + version + ") -> key " + hex(ch.key));
            o.writeUTF("");
            o.writeUTF(System.getProperty("stub.notice", ""));
            o.writeUTF(System.getProperty("stub.command", ""));
            o.write(ch.key);
        }
        sendRaw(c, 0, b.toByteArray());
    }

    /** Answers a keep-alive with ours and asks again for what the client sent and we lack. */
    private void keepAlive(Client c, Chan ch, DataInputStream in) throws IOException {
        byte seq = in.readByte();
        int n = in.readByte();
        if (!ch.bound || seq != ch.seq) {
            return;
        }
        List<int[]> missing = new ArrayList<int[]>();
        for (int i = 0; i < n; i++) {
            byte id = in.readByte();
            byte last = in.readByte();
            if (last == -1 && !ch.expected.containsKey(Integer.valueOf(id))) {
                continue;
            }
            int[] exp = expected(ch, id);
            int abs = widen(last, exp[0]);
            TreeMap<Integer, byte[]> held = pending(ch, id);
            for (int k = exp[0]; k <= abs && missing.size() < 20; k++) {
                if (!held.containsKey(Integer.valueOf(k))) {
                    missing.add(new int[]{id, k});
                }
            }
        }
        requestResend(c, ch, missing);
        if (ch.outSeq == 0) {
            sendRaw(c, ch.id, new byte[]{-8, ch.seq, 0});
        } else {
            sendRaw(c, ch.id, new byte[]{-8, ch.seq, 1, STREAM, (byte) (ch.outSeq - 1)});
        }
    }

    private void requestResend(Client c, Chan ch, List<int[]> missing) {
        if (missing.isEmpty()) {
            return;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(-17);
        b.write(ch.seq);
        b.write(1);
        b.write(missing.get(0)[0]);
        b.write(missing.size());
        for (int i = 0; i < missing.size(); i++) {
            b.write(missing.get(i)[1]);
        }
        sendRaw(c, ch.id, b.toByteArray());
    }

    private static int[] expected(Chan ch, byte id) {
        int[] e = ch.expected.get(Integer.valueOf(id));
        if (e == null) {
            e = new int[1];
            ch.expected.put(Integer.valueOf(id), e);
        }
        return e;
    }

    private static TreeMap<Integer, byte[]> pending(Chan ch, byte id) {
        TreeMap<Integer, byte[]> p = ch.pending.get(Integer.valueOf(id));
        if (p == null) {
            p = new TreeMap<Integer, byte[]>();
            ch.pending.put(Integer.valueOf(id), p);
        }
        return p;
    }

    /** [stream][seq][counter][payload]: delivered in order; gaps are held and asked for again. */
    private void receiveReliable(Client c, Chan ch, byte[] d) throws IOException {
        if (!ch.bound || d.length < 3 || d[1] != ch.seq) {
            return;
        }
        byte id = d[0];
        int[] exp = expected(ch, id);
        TreeMap<Integer, byte[]> held = pending(ch, id);
        int abs = widen(d[2], exp[0]);
        if (abs < exp[0] || held.containsKey(Integer.valueOf(abs))) {
            return;
        }
        if (abs > exp[0]) {
            held.put(Integer.valueOf(abs), d);
            List<int[]> missing = new ArrayList<int[]>();
            for (int k = exp[0]; k < abs && missing.size() < 20; k++) {
                if (!held.containsKey(Integer.valueOf(k))) {
                    missing.add(new int[]{id, k});
                }
            }
            requestResend(c, ch, missing);
            return;
        }
        exp[0]++;
        lounge.handle(c, ch.id, copy(d, 3, d.length - 3));
        byte[] next;
        while ((next = held.remove(Integer.valueOf(exp[0]))) != null) {
            exp[0]++;
            lounge.handle(c, ch.id, copy(next, 3, next.length - 3));
        }
    }
}
