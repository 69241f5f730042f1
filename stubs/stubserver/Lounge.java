/*
 * Stand-in for the game's lounge and game server (not rebuilt): the lounge requests that arrive
 * on the reliable streams, answered in the layouts the client's reply handlers parse, and the
 * relay of app messages between clients. Everything it answers comes from what clients sent:
 * accounts, the chat room, friends, inbox messages, wall posts, matches, tournament entries, the
 * best score a player's match status reported. What no client can produce (tournaments, help and
 * news, banners, the items they download, the shop) comes from the data folder the setting stub.data names
 * (see stubs/data/README.txt); without it none are served. Purchases answer unpaid.
 * Relay rule: a message of type >= 0 goes to the others in the sender's chat room (channel 1, with
 * the sender's slot byte appended) or match (channel 0, unchanged); a -7 envelope [-7][payload][slot] goes
 * to the client with that slot as [-7][payload][sender slot]; [-82][UTF name][payload] goes to
 * the client logged in under that name as [-82][UTF sender name][payload].
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Lounge {

    static final String UNPAID = "Not paid: this server takes no payments.";

    final LoungeServer server;
    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final List<String[]> wall = new ArrayList<String[]>();
    final Map<Integer, LoungeServer.Client> waiting = new HashMap<Integer, LoungeServer.Client>();
    /** Names of the players who joined each tournament (-54), by tournament id. */
    final Map<Integer, List<String>> entrants = new HashMap<Integer, List<String>>();
    /** Banners chosen with '#' (-27 type 2): "banner name by player". */
    final List<String> chosen = new ArrayList<String>();
    int nextMessageId = 1;

    Lounge(LoungeServer server) {
        this.server = server;
    }

    static final class Account {
        String name, password, guid;
        byte sex = 32, flag, mark;
        String hint = "", status = "", phone = "", locale = "", tag = "", subtitle = "";
        boolean phoneSent, verified;
        String code;
        int score, credits;
        final List<String> friends = new ArrayList<String>();
        final List<String> requests = new ArrayList<String>();
        final List<Message> inbox = new ArrayList<Message>();
        /** Banner names reported shown (-27 type 1), once a showing. */
        final List<String> bannersShown = new ArrayList<String>();
        LoungeServer.Client client;
    }

    static final class Message {
        int id;
        byte type;
        String from, text, extra;
        boolean unread = true;
    }

    static final class Match {
        final List<LoungeServer.Client> players = new ArrayList<LoungeServer.Client>();
    }

    /** A reply being written: type byte first. */
    static final class Out extends DataOutputStream {
        Out(int type) throws IOException {
            super(new ByteArrayOutputStream());
            writeByte(type);
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    Account account(String name) {
        return name == null ? null : accounts.get(name.toLowerCase());
    }

    boolean online(Account a) {
        return a.client != null && a.client.account == a && a.client.chan[1].bound;
    }

    void send(LoungeServer.Client c, int channel, Out o) {
        server.sendReliable(c, channel, o.bytes());
    }

    // ---------------------------------------------------------------- dispatch

    void handle(LoungeServer.Client c, int channel, byte[] p) throws IOException {
        if (p.length == 0) {
            return;
        }
        byte type = p[0];
        if (channel == 0 && type == 64 && p.length >= 6 && p[1] == 1 && c.account != null) { // a match's score status
            c.account.score = Math.max(c.account.score, new DataInputStream(new ByteArrayInputStream(p, 2, 4)).readInt());
        }
        if (type >= 0) {
            broadcast(c, channel, channel == 1 ? withSlot(p, 0, p.length, c.slot) : p);
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(p, 1, p.length - 1));
        if (type == -7) {
            relayBySlot(c, channel, p);
            return;
        }
        if (type == -82) {
            String target = in.readUTF();
            Account a = account(target);
            if (a != null && online(a) && a.client.chan[channel].bound) {
                Out o = new Out(-82);
                o.writeUTF(c.name());
                o.write(p, p.length - in.available(), in.available());
                send(a.client, channel, o);
            }
            return;
        }
        if (channel == 0) {
            if (type == -4) {
                in.readByte();
                joinMatch(c, in.available() >= 4 ? in.readInt() : 0);
            } else if (type == -5) {
                leaveMatch(c);
            } else if (type == -24 && in.readByte() == 6) {
                c.status = in.readByte();
            }
            return;
        }
        try {
            switch (type) {
                case -24:
                    account(c, in);
                    break;
                case -26:
                    friends(c, in);
                    break;
                case -25:
                    messages(c, in);
                    break;
                case -21:
                    shop(c, in);
                    break;
                case -27: // banner names loaded (0), a banner shown (1) or chosen with '#' (2)
                    byte bannerKind = in.readByte();
                    if (bannerKind == 0) {
                        banners(c, in);
                    } else {
                        String banner = in.readUTF();
                        LoungeServer.log("banner \"" + banner + "\" " + (bannerKind == 1 ? "shown to " : "chosen by ") + c.name());
                        if (bannerKind == 2) {
                            chosen.add(banner + " by " + c.name());
                        } else if (c.account != null) {
                            c.account.bannersShown.add(banner);
                        }
                    }
                    break;
                case -4: // chat room join: room 0, or the room a challenge names by its seed
                    in.readByte();
                    leaveRoom(c);
                    c.room = Integer.valueOf(in.available() >= 4 ? in.readInt() : 0);
                    LoungeServer.log("room " + c.room + ": " + c.name() + " joins");
                    Out o = new Out(-4);
                    o.writeByte(0);
                    send(c, 1, o);
                    break;
                case -5:
                    leaveRoom(c);
                    break;
                case -94:
                    if (in.readByte() == 0) {
                        members(c, in.readInt());
                    }
                    break;
                case -50:
                    ranking(c, in);
                    break;
                case -51:
                case -52:
                    tournaments(c, type == -52);
                    break;
                case -54:
                    joinTournament(c, in.readInt(), in.readUTF());
                    break;
                case -20: { // item versions: a checksum of each item kept, 0 for one not kept
                    Out t = new Out(-20);
                    while (in.available() > 0) {
                        byte[] b = item(in.readUTF());
                        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                        crc.update(b == null ? new byte[0] : b);
                        t.writeLong(b == null ? 0 : crc.getValue() + 1);
                    }
                    send(c, 1, t);
                    break;
                }
                case -22: { // an item from the data folder, chunk k: k 0 gets the header (size, chunks) first
                    String name = in.readUTF();
                    int k = in.readShort();
                    byte[] b = item(name);
                    int chunks = b == null ? 0 : Math.max(1, (b.length + ITEM_CHUNK - 1) / ITEM_CHUNK);
                    if (k == 0) {
                        Out t = new Out(-22);
                        t.writeUTF(name);
                        if (b != null) { // the bare name means not kept
                            t.writeInt(b.length);
                            t.writeShort(chunks);
                        }
                        send(c, 1, t);
                    }
                    if (k >= 0 && k < chunks) {
                        Out t = new Out(-23);
                        t.writeUTF(name);
                        t.writeShort(k);
                        t.write(b, k * ITEM_CHUNK, Math.min(ITEM_CHUNK, b.length - k * ITEM_CHUNK));
                        send(c, 1, t);
                    }
                    break;
                }
                case -33: // a note from the client (e.g. the number an SMS invite went to)
                    byte cmd = in.readByte();
                    byte[] rest = new byte[in.available()];
                    in.readFully(rest);
                    LoungeServer.log("note " + cmd + " from " + c.name() + ": " + new String(rest, "ISO-8859-1"));
                    break;
                default:
                    LoungeServer.log("ch1 " + c.name() + ": type " + type + " not handled");
            }
        } catch (IOException e) {
            LoungeServer.log("ch1 " + c.name() + ": short request type " + type);
        }
    }

    /** Raw (unreliable) app datagrams of type >= 0 go to the match or room as they are. */
    void relayRaw(LoungeServer.Client c, int channel, byte[] d) {
        List<LoungeServer.Client> to = peers(c, channel);
        for (int i = 0; i < to.size(); i++) {
            server.sendRaw(to.get(i), channel, channel == 1 ? withSlot(d, 0, d.length, c.slot) : d);
        }
    }

    static byte[] withSlot(byte[] p, int off, int len, byte slot) {
        byte[] r = new byte[len + 1];
        System.arraycopy(p, off, r, 0, len);
        r[len] = slot;
        return r;
    }

    List<LoungeServer.Client> peers(LoungeServer.Client c, int channel) {
        List<LoungeServer.Client> to = new ArrayList<LoungeServer.Client>();
        if (channel == 0) {
            if (c.match != null) {
                for (int i = 0; i < c.match.players.size(); i++) {
                    if (c.match.players.get(i) != c) {
                        to.add(c.match.players.get(i));
                    }
                }
            }
        } else if (c.room != null) {
            for (LoungeServer.Client o : server.clients.values()) {
                if (o != c && c.room.equals(o.room) && o.chan[1].bound) {
                    to.add(o);
                }
            }
        }
        return to;
    }

    void broadcast(LoungeServer.Client c, int channel, byte[] p) {
        List<LoungeServer.Client> to = peers(c, channel);
        for (int i = 0; i < to.size(); i++) {
            server.sendReliable(to.get(i), channel, p);
        }
    }

    private void relayBySlot(LoungeServer.Client c, int channel, byte[] p) {
        byte target = p[p.length - 1];
        for (LoungeServer.Client o : server.clients.values()) {
            if (o.slot == target && o != c && o.chan[channel].bound) {
                server.sendReliable(o, channel, withSlot(p, 0, p.length - 1, c.slot));
                return;
            }
        }
    }

    // ---------------------------------------------------------------- room, match, presence

    void leaveRoom(LoungeServer.Client c) {
        if (c.room == null) {
            return;
        }
        broadcast(c, 1, new byte[]{-5, -2, c.slot});
        LoungeServer.log("room " + c.room + ": " + c.name() + " leaves");
        c.room = null;
    }

    void leaveLounge(LoungeServer.Client c) {
        leaveRoom(c);
        Account a = c.account;
        if (a != null) {
            c.account = null;
            if (a.client == c) {
                a.client = null;
            }
            friendChanged(a);
        }
    }

    void joinMatch(LoungeServer.Client c, int seed) throws IOException {
        leaveMatch(c);
        if (seed == 0) { // the lounge's quick match: the client plays alone (only a seeded join is a match)
            LoungeServer.log("match: " + c.name() + " plays alone");
            Out o = new Out(-4);
            o.writeByte(0);
            send(c, 0, o);
            return;
        }
        LoungeServer.Client w = waiting.get(Integer.valueOf(seed));
        if (w != null && w != c && w.chan[0].bound) {
            waiting.remove(Integer.valueOf(seed));
            Match m = new Match();
            m.players.add(w);
            m.players.add(c);
            w.match = m;
            c.match = m;
            LoungeServer.log("match: " + w.name() + " against " + c.name() + " (seed " + seed + ")");
            for (int i = 0; i < 2; i++) {
                Out o = new Out(-4);
                o.writeByte(i);
                send(m.players.get(i), 0, o);
            }
        } else {
            waiting.put(Integer.valueOf(seed), c);
            LoungeServer.log("match: " + c.name() + " waits (seed " + seed + ")");
        }
    }

    void leaveMatch(LoungeServer.Client c) {
        waiting.values().remove(c);
        Match m = c.match;
        if (m == null) {
            return;
        }
        c.match = null;
        m.players.remove(c);
        for (int i = 0; i < m.players.size(); i++) {
            server.sendReliable(m.players.get(i), 0, new byte[]{-5, -2, c.slot});
            m.players.get(i).match = null;
        }
        LoungeServer.log("match: " + c.name() + " left");
    }

    /** Tells the player's online friends of its state ([-26][4] row). */
    void friendChanged(Account a) {
        for (int i = 0; i < a.friends.size(); i++) {
            Account f = account(a.friends.get(i));
            if (f != null && online(f)) {
                try {
                    Out o = new Out(-26);
                    o.writeByte(4);
                    writeFriendRow(o, a);
                    send(f.client, 1, o);
                } catch (IOException e) {
                }
            }
        }
    }

    private void writeFriendRow(Out o, Account a) throws IOException {
        o.writeByte(online(a) ? 1 : 0);
        o.writeUTF(a.name);
        o.writeUTF(a.subtitle);
        o.writeInt(a.score);
        o.writeByte(a.flag);
    }

    // ---------------------------------------------------------------- -24 accounts

    private void account(LoungeServer.Client c, DataInputStream in) throws IOException {
        byte kind = in.readByte();
        Account me = c.account;
        Out o = new Out(-24);
        o.writeByte(kind);
        switch (kind) {
            case 0: { // create: name, password
                String name = in.readUTF().trim();
                String password = in.readUTF();
                if (name.length() == 0) {
                    o.writeByte(2);
                    o.writeUTF("A name is needed");
                } else if (account(name) != null) {
                    o.writeByte(2);
                    o.writeUTF("The name " + name + " is taken");
                } else {
                    Account a = new Account();
                    a.name = name;
                    a.password = password;
                    a.guid = LoungeServer.hex(server.newKey());
                    accounts.put(name.toLowerCase(), a);
                    logIn(c, a);
                    LoungeServer.log("account: " + name + " created");
                    o.writeByte(0);
                    o.writeUTF(a.guid);
                }
                break;
            }
            case 1: { // update: old and new name, old and new password, then the profile fields
                String oldName = in.readUTF();
                String newName = in.readUTF().trim();
                String oldPassword = in.readUTF();
                String newPassword = in.readUTF();
                Account a = account(oldName);
                if (a == null || !a.password.equals(oldPassword)) {
                    o.writeByte(2);
                    o.writeUTF(a == null ? "No such player: " + oldName : "Wrong password");
                } else if (!newName.equalsIgnoreCase(oldName) && (newName.length() == 0 || account(newName) != null)) {
                    o.writeByte(2);
                    o.writeUTF("The name " + newName + " is taken");
                } else {
                    a.sex = in.readByte();
                    a.flag = in.readByte();
                    a.hint = in.readUTF();
                    a.status = in.readUTF();
                    a.mark = in.readByte();
                    a.locale = in.readUTF();
                    a.tag = in.readUTF();
                    a.subtitle = in.readUTF();
                    if (!newName.equals(a.name)) {
                        accounts.remove(a.name.toLowerCase());
                        a.name = newName;
                        accounts.put(newName.toLowerCase(), a);
                    }
                    a.password = newPassword;
                    logIn(c, a);
                    LoungeServer.log("account: " + a.name + " updated");
                    o.writeByte(0);
                    o.writeUTF(a.guid);
                }
                break;
            }
            case 2: { // login: name, password
                String name = in.readUTF();
                String password = in.readUTF();
                Account a = account(name);
                if (a == null || !a.password.equals(password)) {
                    o.writeByte(1);
                    o.writeUTF(a == null ? "No such player: " + name : "Wrong password");
                    LoungeServer.log("account: login of " + name + " refused");
                } else {
                    logIn(c, a);
                    LoungeServer.log("account: " + a.name + " logged in");
                    o.writeByte(0);
                    o.writeUTF(a.guid);
                }
                break;
            }
            case 4: { // profile of a player by name
                String name = in.readUTF();
                Account a = account(name);
                if (a == null) {
                    o.writeByte(1);
                    o.writeUTF(name);
                } else if (a == me) {
                    o.writeByte(0);
                    o.writeByte(0);
                    o.writeByte(a.mark);
                    o.writeByte(a.flag);
                    o.writeByte(a.sex);
                    o.writeUTF(a.status);
                    o.writeInt(a.score);
                    o.writeInt(a.credits);
                    o.writeUTF(a.hint);
                    o.writeUTF(a.phone);
                    o.writeBoolean(a.phoneSent);
                    o.writeBoolean(c.account == a); // logged in: the client sends updates (not creates), opens the hubs and rows 6/7 only then
                    o.writeUTF("");
                } else {
                    o.writeByte(0);
                    o.writeByte(1);
                    o.writeByte(a.mark);
                    o.writeByte(a.flag);
                    o.writeByte(a.sex);
                    o.writeUTF(a.status);
                    o.writeInt(a.score);
                    o.writeInt(a.credits);
                    o.writeByte(online(a) ? 1 : 0);
                    o.writeUTF(a.subtitle);
                    o.writeBoolean(a.verified);
                }
                break;
            }
            case 6: // where the player is (1 lounge, 2 in a match): kept; back in the lounge, it is sent the prices
                c.status = in.readByte();
                if (c.status == 1) {
                    shop(c, new DataInputStream(new ByteArrayInputStream(new byte[] { 0 })));
                }
                return;
            case 7: // rank table: none is kept here; status 1 leaves the client's own
                o.writeByte(1);
                break;
            case 8: { // help and news: the entries of news.txt (title, note, text)
                List<Map<String, String>> news = blocks("news.txt");
                o.writeByte(0);
                o.writeByte(news.size());
                for (Map<String, String> m : news) {
                    o.writeUTF(get(m, "title"));
                    o.writeUTF(get(m, "note"));
                    o.writeUTF(get(m, "text"));
                }
                break;
            }
            case 9: { // name check
                String name = in.readUTF();
                o.writeByte(0);
                o.writeUTF(account(name) != null ? "The name " + name + " is taken" : "The name " + name + " is free");
                break;
            }
            case 11: { // phone number: a code is "sent" (printed here), to be entered with kind 10
                String number = in.readUTF();
                if (me == null || number.trim().length() == 0) {
                    o.writeByte(1);
                    o.writeUTF(me == null ? "Log in first" : "A number is needed");
                } else {
                    me.phone = number;
                    me.code = String.valueOf(1000 + server.random.nextInt(9000));
                    me.phoneSent = true;
                    LoungeServer.log("sms (not sent) to " + number + ": verification code " + me.code);
                    o.writeByte(0);
                }
                break;
            }
            case 10: { // the code from the SMS
                String code = in.readUTF();
                if (me != null && me.code != null && me.code.equals(code.trim())) {
                    me.verified = true;
                    o.writeByte(0);
                    o.writeUTF("Your number " + me.phone + " is verified");
                } else {
                    o.writeByte(1);
                    o.writeUTF("Wrong code");
                }
                break;
            }
            default:
                LoungeServer.log("account: kind " + kind + " not handled");
                return;
        }
        send(c, 1, o);
    }

    private void logIn(LoungeServer.Client c, Account a) {
        if (c.account != null && c.account != a) {
            Account old = c.account;
            c.account = null;
            old.client = null;
            friendChanged(old);
        }
        if (a.client != null && a.client != c) {
            a.client.account = null;
        }
        c.account = a;
        a.client = c;
        friendChanged(a);
    }

    // ---------------------------------------------------------------- -26 friends

    private void friends(LoungeServer.Client c, DataInputStream in) throws IOException {
        byte kind = in.readByte();
        Account me = c.account;
        Out o = new Out(-26);
        o.writeByte(kind);
        if (me == null) {
            o.writeByte(1);
            o.writeUTF("Log in first");
            send(c, 1, o);
            return;
        }
        switch (kind) {
            case 0: { // friend request to a name
                String name = in.readUTF();
                Account a = account(name);
                if (a == null || a == me) {
                    o.writeByte(1);
                    o.writeUTF(a == null ? "No such player: " + name : "That is you");
                } else if (me.friends.contains(a.name)) {
                    o.writeByte(1);
                    o.writeUTF(a.name + " is already a friend");
                } else {
                    if (!a.requests.contains(me.name)) {
                        a.requests.add(me.name);
                        deliver(a, (byte) 0, me.name, me.name + " asks to be your friend");
                    }
                    o.writeByte(0);
                }
                break;
            }
            case 1: { // answer to a request: 0 accept, 2 decline
                byte answer = in.readByte();
                String name = in.readUTF();
                Account a = account(name);
                if (a != null && me.requests.remove(a.name)) {
                    for (int i = me.inbox.size() - 1; i >= 0; i--) {
                        Message m = me.inbox.get(i);
                        if (m.type == 0 && m.from.equals(a.name)) {
                            me.inbox.remove(i);
                        }
                    }
                    if (answer == 0) {
                        me.friends.add(a.name);
                        a.friends.add(me.name);
                        friendChanged(me);
                        friendChanged(a);
                    }
                }
                o.writeByte(0);
                break;
            }
            case 2: { // end a friendship: the other side gets its list anew, as a row of a listed friend only updates it
                String name = in.readUTF();
                Account a = account(name);
                if (a != null && me.friends.remove(a.name)) {
                    a.friends.remove(me.name);
                    LoungeServer.log("friends: " + me.name + " and " + a.name + " are no longer friends");
                    if (online(a)) {
                        Out page = new Out(-26);
                        page.writeByte(3);
                        writeFriendPage(page, a, 0);
                        send(a.client, 1, page);
                    }
                }
                o.writeByte(0);
                break;
            }
            case 3: // a page of friends from an offset
                writeFriendPage(o, me, Math.max(0, in.readInt()));
                break;
            default:
                LoungeServer.log("friends: kind " + kind + " not handled");
                return;
        }
        send(c, 1, o);
    }

    private void writeFriendPage(Out o, Account me, int offset) throws IOException {
        o.writeByte(0);
        o.writeInt(me.friends.size());
        o.writeInt(offset);
        int end = Math.min(me.friends.size(), offset + 30);
        o.writeByte(Math.max(0, end - offset));
        for (int i = offset; i < end; i++) {
            writeFriendRow(o, account(me.friends.get(i)));
        }
    }

    // ---------------------------------------------------------------- -25 inbox and wall

    /** Stores an inbox item and, if the owner is online, hands it over at once (-25 kind 7). */
    private void deliver(Account to, byte type, String from, String text) throws IOException {
        Message m = new Message();
        m.id = nextMessageId++;
        m.type = type;
        m.from = from;
        m.text = text;
        m.extra = new Date().toString();
        to.inbox.add(0, m);
        if (online(to)) {
            Out o = new Out(-25);
            o.writeByte(7);
            o.writeByte(0);
            writeMessage(o, m);
            send(to.client, 1, o);
        }
    }

    private static void writeMessage(Out o, Message m) throws IOException {
        o.writeInt(m.id);
        o.writeChar(m.unread ? 'N' : 'O');
        m.unread = false;
        o.writeByte(m.type);
        o.writeUTF(m.from);
        o.writeUTF(m.text);
        o.writeUTF(m.extra);
    }

    private void messages(LoungeServer.Client c, DataInputStream in) throws IOException {
        byte kind = in.readByte();
        Account me = c.account;
        Out o = new Out(-25);
        o.writeByte(kind);
        if (me == null && kind != 6) {
            o.writeByte(1);
            o.writeUTF("Log in first");
            send(c, 1, o);
            return;
        }
        switch (kind) {
            case 0: { // a page of the inbox; the client asks for the next one at offset + count + 1
                int value = in.readInt();
                int start = value > 0 ? value - 1 : 0;
                int end = Math.min(me.inbox.size(), start + 10);
                o.writeByte(0);
                o.writeByte(Math.max(0, end - start));
                o.writeInt(me.inbox.size());
                o.writeInt(start);
                for (int i = start; i < end; i++) {
                    writeMessage(o, me.inbox.get(i));
                }
                break;
            }
            case 1: // read mark
                in.readInt();
                o.writeByte(0);
                break;
            case 2: { // delete by id
                int id = in.readInt();
                for (int i = me.inbox.size() - 1; i >= 0; i--) {
                    if (me.inbox.get(i).id == id) {
                        me.inbox.remove(i);
                    }
                }
                o.writeByte(0);
                break;
            }
            case 4: { // private message: to, text
                String to = in.readUTF();
                String text = in.readUTF();
                Account a = account(to);
                if (a == null) {
                    o.writeByte(1);
                    o.writeUTF("No such player: " + to);
                } else {
                    deliver(a, (byte) 4, me.name, text);
                    o.writeByte(0);
                }
                break;
            }
            case 5: { // wall post
                String text = in.readUTF();
                wall.add(0, new String[]{text, me.name, new Date().toString()});
                LoungeServer.log("wall: " + me.name + ": " + text);
                o.writeByte(0);
                break;
            }
            case 6: { // a page of the wall, newest first
                int offset = Math.max(0, in.readInt());
                int end = Math.min(wall.size(), offset + 30);
                o.writeByte(0);
                o.writeInt(offset);
                o.writeByte(Math.max(0, end - offset));
                o.writeInt(wall.size());
                for (int i = offset; i < end; i++) {
                    String[] post = wall.get(i);
                    o.writeUTF(post[0]);
                    o.writeUTF(post[1]);
                    o.writeUTF(post[2]);
                }
                break;
            }
            default:
                LoungeServer.log("messages: kind " + kind + " not handled");
                return;
        }
        send(c, 1, o);
    }

    // ---------------------------------------------------------------- -21 shop and credits (unpaid)

    private void shop(LoungeServer.Client c, DataInputStream in) throws IOException {
        byte kind = in.readByte();
        Out o = new Out(-21);
        switch (kind) {
            case 0: { // shop prices (shop.txt of the data folder), SMS and wall cost 0
                String[] prices = shopList("prices");
                o.writeByte(0);
                o.writeByte(prices.length);
                for (int i = 0; i < prices.length; i++) {
                    o.writeInt(Integer.parseInt(prices[i].trim()));
                }
                o.writeInt(0);
                o.writeInt(0);
                break;
            }
            case 1: { // buy an item
                LoungeServer.log("shop: " + c.name() + " buys item " + in.readByte() + ": unpaid");
                o.writeByte(1);
                o.writeUTF(UNPAID);
                send(c, 1, o);
                o = new Out(-21);
                o.writeByte(5);
                o.writeByte(1);
                o.writeUTF(UNPAID);
                break;
            }
            case 2: // the info text was shown
                return;
            case 4: { // buying credits: 0 operators, 1 prices of an operator, 2 confirm
                byte sub = in.readByte();
                o.writeByte(4);
                o.writeByte(sub);
                if (sub == 0 || sub == 1) {
                    // The operators (0) or an operator's credit offers (1) shop.txt lists; the text is what
                    // the screen's last row shows.
                    String[] list = shopList(sub == 0 ? "operators" : "credits");
                    o.writeByte(list.length);
                    for (int i = 0; i < list.length; i++) {
                        o.writeUTF(list[i].trim());
                    }
                    send(c, 1, o);
                    o = new Out(-21);
                    o.writeByte(4);
                    o.writeByte(3);
                    o.writeUTF("No operator billing here; " + UNPAID);
                } else {
                    LoungeServer.log("shop: " + c.name() + " buys credits: unpaid");
                    o.writeByte(1);
                    o.writeUTF(UNPAID);
                }
                break;
            }
            case 5: { // paid message (0) or paid SMS (1)
                byte sub = in.readByte();
                LoungeServer.log("shop: " + c.name() + " paid " + (sub == 0 ? "message" : "SMS") + " to " + in.readUTF() + ": unpaid, not sent");
                o.writeByte(5);
                o.writeByte(1);
                o.writeUTF(UNPAID);
                break;
            }
            default:
                LoungeServer.log("shop: kind " + kind + " not handled");
                return;
        }
        send(c, 1, o);
    }

    // ---------------------------------------------------------------- lists

    /** Member list page ([-94][0]): every account, online ones marked with icon 1. */
    private void members(LoungeServer.Client c, int offset) throws IOException {
        List<Account> all = new ArrayList<Account>(accounts.values());
        offset = Math.max(0, offset);
        int end = Math.min(all.size(), offset + 30);
        Out o = new Out(-94);
        o.writeByte(0);
        o.writeByte(Math.max(0, end - offset));
        o.writeInt(offset);
        o.writeInt(all.size());
        for (int i = offset; i < end; i++) {
            Account a = all.get(i);
            o.writeUTF(a.name);
            o.writeByte(online(a) ? 1 : 0);
            o.writeInt(a.score);
            o.writeByte(a.flag);
        }
        send(c, 1, o);
    }

    /**
     * Ranking ([-50] tournament id, count, 1-based offset): that tournament's players by score, or
     * every account for an unknown id; the header holds the total and the asker's own place.
     */
    private void ranking(LoungeServer.Client c, DataInputStream in) throws IOException {
        int id = in.readInt();
        int count = in.readByte();
        int offset = Math.max(1, in.readInt());
        Map<String, String> t = tournament(id);
        List<Account> all = ranked(t);
        int end = Math.min(all.size(), offset - 1 + count);
        Out o = new Out(-50);
        o.writeUTF(t == null ? "" : get(t, "name"));
        o.writeUTF(t == null ? "" : get(t, "column"));
        o.writeInt(all.size());
        o.writeByte(0);
        o.writeInt(all.indexOf(c.account) + 1);
        o.writeInt(0);
        o.writeByte(Math.max(0, end - (offset - 1)));
        o.writeInt(offset);
        for (int i = offset - 1; i < end; i++) {
            o.writeUTF(all.get(i).name);
            o.writeInt(all.get(i).score);
            o.writeByte(all.get(i).flag);
        }
        send(c, 1, o);
    }

    // ---------------------------------------------------------------- tournaments (tournaments.txt)

    Map<String, String> tournament(int id) {
        for (Map<String, String> m : blocks("tournaments.txt")) {
            if (num(m, "id") == id) {
                return m;
            }
        }
        return null;
    }

    /** A tournament's players by score (ranking "all": every account; no tournament: every account). */
    List<Account> ranked(Map<String, String> t) {
        List<Account> all = new ArrayList<Account>();
        if (t == null || get(t, "ranking").equals("all")) {
            all.addAll(accounts.values());
        } else if (entrants.containsKey(num(t, "id"))) {
            for (String name : entrants.get(num(t, "id"))) {
                if (account(name) != null) {
                    all.add(account(name));
                }
            }
        }
        Collections.sort(all, new Comparator<Account>() {
            public int compare(Account a, Account b) {
                return b.score - a.score;
            }
        });
        return all;
    }

    /**
     * The list (-51 short, -52 extended) in the layouts the client reads. Computed fields: the
     * number ranked, and the asker's place (0 when unranked; -4 when not joined and open to join).
     */
    private void tournaments(LoungeServer.Client c, boolean extended) throws IOException {
        List<Map<String, String>> ts = blocks("tournaments.txt");
        Out o = new Out(extended ? -52 : -51);
        o.writeShort(ts.size());
        for (Map<String, String> m : ts) {
            List<Account> ranked = ranked(m);
            int place = ranked.indexOf(c.account) + 1;
            o.writeInt(num(m, "id"));
            o.writeUTF(get(m, "name"));
            if (!extended) {
                o.writeInt(ranked.size());
                o.writeByte(0);
                o.writeInt(place);
                o.writeInt(0);
                continue;
            }
            o.writeUTF(get(m, "text"));
            o.writeUTF(get(m, "link"));
            o.writeUTF(get(m, "image"));
            o.writeUTF(get(m, "banner"));
            o.writeInt(num(m, "color"));
            o.writeUTF(get(m, "icon"));
            o.writeUTF(get(m, "from"));
            o.writeUTF(get(m, "to"));
            o.writeUTF(get(m, "headline"));
            o.writeChar((get(m, "kind") + " ").charAt(0));
            o.writeInt(num(m, "price"));
            o.writeInt(ranked.size());
            o.writeByte(0);
            o.writeInt(place == 0 && !get(m, "ranking").equals("all") ? -4 : place);
            o.writeInt(0);
            String[] prizes = get(m, "prizes").length() == 0 ? new String[0] : get(m, "prizes").split(" ");
            o.writeInt(prizes.length);
            for (String range : prizes) { // "from-to" places shown highlighted
                o.writeInt(Integer.parseInt(range.split("-")[0]));
                o.writeInt(Integer.parseInt(range.split("-")[range.split("-").length - 1]));
            }
            o.writeBoolean(get(m, "text-to-join").equals("yes"));
        }
        send(c, 1, o);
    }

    /** Joining (-54 id, text): success is the id alone, a refusal adds its text. */
    private void joinTournament(LoungeServer.Client c, int id, String text) throws IOException {
        Map<String, String> t = tournament(id);
        Out o = new Out(-54);
        o.writeInt(id);
        if (t == null || c.account == null || get(t, "ranking").equals("all")) {
            o.writeUTF(t == null ? "No such tournament" : c.account == null ? "Log in first" : "Every player is in this ranking");
        } else {
            if (!entrants.containsKey(id)) {
                entrants.put(id, new ArrayList<String>());
            }
            if (!entrants.get(id).contains(c.account.name)) {
                entrants.get(id).add(c.account.name);
            }
            LoungeServer.log("tournament " + id + ": " + c.name() + " joins" + (text.length() > 0 ? " (\"" + text + "\")" : ""));
        }
        send(c, 1, o);
    }

    // ---------------------------------------------------------------- banners (banners.txt)

    /**
     * The banner list (-27) less the names the client holds and those the player was shown their
     * number of times: [poll ms][wait ms][n]{type, name, link, text, shows[, frames]}.
     */
    private void banners(LoungeServer.Client c, DataInputStream in) throws IOException {
        List<String> held = new ArrayList<String>();
        for (int n = in.readInt(); n > 0; n--) {
            held.add(in.readUTF());
        }
        int poll = 30000, wait = 30000;
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (Map<String, String> m : blocks("banners.txt")) {
            poll = m.containsKey("poll") ? num(m, "poll") : poll;
            wait = m.containsKey("wait") ? num(m, "wait") : wait;
            String name = m.containsKey("sprite") ? get(m, "sprite") : get(m, "banner");
            if (name.length() > 0 && !held.contains(platformName(name))
                    && (c.account == null || Collections.frequency(c.account.bannersShown, platformName(name)) < num(m, "shows"))) {
                list.add(m);
            }
        }
        LoungeServer.log("banners for " + c.name() + ": " + list.size() + " of those not held " + held);
        Out o = new Out(-27);
        o.writeInt(poll);
        o.writeInt(wait);
        o.writeByte(list.size());
        for (Map<String, String> m : list) {
            boolean sprite = m.containsKey("sprite");
            o.writeByte(sprite ? 0 : 1);
            o.writeUTF(sprite ? get(m, "sprite") : get(m, "banner"));
            o.writeUTF(get(m, "link"));
            o.writeUTF(get(m, "text"));
            o.writeInt(num(m, "shows"));
            if (sprite) {
                String[] frames = get(m, "frames").split(" ");
                o.writeByte(frames.length);
                for (String f : frames) {
                    o.writeUTF(f);
                }
            }
        }
        send(c, 1, o);
    }

    /** The name the client asks for an item by: "240_" before the file name (e.g. a/b.png: a/240_b.png). */
    static String platformName(String name) {
        int dot = name.indexOf('.') < 0 ? name.length() : name.indexOf('.');
        int slash = name.lastIndexOf('/', dot) + 1;
        return name.substring(0, slash) + "240_" + name.substring(slash);
    }

    // ---------------------------------------------------------------- the data folder

    static final int ITEM_CHUNK = 300;

    /** A file of the items folder by the name the client asks for, or null. */
    static byte[] item(String name) {
        String dir = System.getProperty("stub.data");
        File f = new File(new File(dir == null ? "" : dir, "items"), name.substring(name.lastIndexOf('/') + 1));
        try {
            return dir == null || !f.isFile() ? null : Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /** The blocks of a data file: "key: value" lines, a blank line between blocks, '#' lines skipped. */
    static List<Map<String, String>> blocks(String file) {
        List<Map<String, String>> all = new ArrayList<Map<String, String>>();
        String dir = System.getProperty("stub.data");
        try {
            Map<String, String> block = null;
            if (dir == null) {
                return all;
            }
            for (String line : Files.readAllLines(new File(dir, file).toPath(), StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (line.trim().length() == 0) {
                    block = null;
                } else if (!line.startsWith("#") && colon > 0) {
                    if (block == null) {
                        block = new HashMap<String, String>();
                        all.add(block);
                    }
                    block.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        } catch (Exception e) { // no folder or no such file: nothing served
        }
        return all;
    }

    /** A comma list of shop.txt in the data folder (prices, operators, credits); none without it. */
    static String[] shopList(String key) {
        List<Map<String, String>> shop = blocks("shop.txt");
        String v = shop.isEmpty() ? "" : get(shop.get(0), key);
        return v.length() == 0 ? new String[0] : v.split(",");
    }

    static String get(Map<String, String> m, String key) {
        return m.containsKey(key) ? m.get(key) : "";
    }

    static int num(Map<String, String> m, String key) {
        String v = get(m, key);
        return v.length() == 0 ? 0 : v.startsWith("0x") ? Integer.parseInt(v.substring(2), 16) : Integer.parseInt(v);
    }
}
