package com.altatro.redstar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;

import javax.microedition.midlet.MIDlet;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;

/**
 * A second player for the tests: its own NetworkManager, connected to the stand-in beside the
 * running lounge's, sending the requests the lounge sends and reading the replies.
 */
public class OtherClient {

    public final NetworkManager connection;

    public OtherClient() throws Exception {

        Constructor c = NetworkManager.class.getDeclaredConstructor(MIDlet.class);
        c.setAccessible(true);
        connection = (NetworkManager) c.newInstance(TestDevice.start());
        connection.connectTo(null);
        for (int i = 0; i < 300 && connection.getQueryState() == 1; i++) {
            Thread.sleep(50);
        }
    }

    /** Sends on the channel (1 lounge, 0 game) the fields written one after the other (byte, int, String, boolean). */
    public void send(int channel, Object[] fields) throws IOException {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] instanceof Byte) {
                out.writeByte(((Byte) fields[i]).byteValue());
            } else if (fields[i] instanceof Integer) {
                out.writeInt(((Integer) fields[i]).intValue());
            } else if (fields[i] instanceof Boolean) {
                out.writeBoolean(((Boolean) fields[i]).booleanValue());
            } else {
                out.writeUTF((String) fields[i]);
            }
        }
        connection.sendReliable(bytes.toByteArray(), channel);
    }

    /** The next packet on the channel that starts with the type and kind, past them; null after the wait. */
    public DataInputStream receive(int channel, int type, int kind, long waitMs) throws InterruptedException {

        for (long end = System.currentTimeMillis() + waitMs; System.currentTimeMillis() < end;) {
            byte[] p = connection.pollReceived(channel);
            if (p == null) {
                Thread.sleep(20);
                continue;
            }
            // past a sender's name, as the stand-in relays a message sent to a name
            int at = p[0] == -82 ? 3 + ((p[1] & 0xff) << 8 | p[2] & 0xff) : 0;
            if (p.length > at + 1 && p[at] == type && p[at + 1] == kind) {
                return new DataInputStream(new ByteArrayInputStream(p, at + 2, p.length - at - 2));
            }
        }
        return null;
    }
}
