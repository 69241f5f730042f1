/*
 * Tests the multiplayer connection against the local test server, sharing one static connection
 * built once before all tests. One test walks the full path in order (lounge query, server list,
 * charge handshake, then login), each step polled until its state leaves its waiting value. The
 * others check an interrupted handshake, a query reply naming no known server, and rebuilding a
 * sent sequence number after the counter passes 256.
 */
package com.altatro.redstar.client.core.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.altatro.redstar.TestDevice;

public class NetworkManagerTest {

    static NetworkManager connection;

    @BeforeClass
    public static void serve() throws Exception {

        TestDevice.startServer();
        connection = NetworkManager.getInstance(TestDevice.start(), "CubedAddict");
        // the lounge steps aside as it does when it hands over to a game, so that it does not
        // poll the shared connection while the test drives it
        java.lang.reflect.Method stop = Class.forName("Mid").getDeclaredMethod("stopGame");
        stop.setAccessible(true);
        stop.invoke(null);
    }


    @Test
    public void connectsToTheLoungeThenJoinsAndLogsInToAGameServer() throws Exception {

        connection.connectTo(null);
        // Polls up to 300 times at 100 ms (30 s) while the query state stays 1, then expects it to
        // have reached 2.
        for (int i = 0; i < 300 && connection.getQueryState() == 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, connection.getQueryState());
        assertEquals(11, connection.getSecondaryStatus());

        Record[] servers = null;
        // The server list can still be empty at first, so each pass asks for the room state again
        // before reading the list, for at most 50 passes.
        for (int i = 0; i < 50 && (servers == null || servers.length == 0); i++) {
            Thread.sleep(100);
            connection.getRoomState();
            servers = connection.getServers(0);
        }
        assertTrue(servers.length > 0);

        connection.requestCharge(servers[0]);
        // Both 0 and 1 count as unfinished here, so the loop keeps polling until the handshake
        // reaches a later state.
        for (int i = 0; i < 300 && connection.getChargeState() <= 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, connection.getChargeState());

        connection.requestLogin(0);
        for (int i = 0; i < 300 && connection.getLoginState() == 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, connection.getLoginState());
    }

    @Test
    public void aHandshakeWhoseWaitIsInterruptedFails() throws Exception {

        // nothing answers on this port, so the handshake waits for a reply
        connection.requestCharge(new Record("datagram://127.0.0.1:5559", "http://127.0.0.1:5559"));
        // The handshake thread is private, so reflection reaches it; interrupting it while it
        // waits for a reply is the case under test, and join bounds the wait to 5 s.
        java.lang.reflect.Field field = NetworkManager.class.getDeclaredField("chargeThread");
        field.setAccessible(true);
        Thread charge = (Thread) field.get(connection);
        charge.interrupt();
        charge.join(5000);

        assertEquals(3, connection.getChargeState());
    }

    @Test
    public void aQueryReplyOfNoKnownServerIsNotRecorded() throws Exception {

        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeByte(NetworkManager.CMD_QUERY);
        out.writeUTF("unknown");
        out.writeInt(0);
        out.writeInt(3);
        out.writeByte(99);
        out.writeShort(0);
        java.lang.reflect.Method dispatch = NetworkManager.class.getDeclaredMethod("dispatchPacket", byte[].class,
                int.class);
        dispatch.setAccessible(true);
        // The hand-built reply goes straight to packet dispatch, and the check is that no null
        // entry was recorded for the unknown name.
        dispatch.invoke(connection, bytes.toByteArray(), 1);

        assertFalse(connection.answeredServers.contains(null));
    }

    @Test
    public void aPacketSentBeforeTheCounterPassed256CanBeResent() throws Exception {

        ChannelState channel = new ChannelState((byte) -43);
        // With the counter at 257, the 8-bit value 250 lies 7 back, before the wrap, so it must
        // map to 250 rather than 506.
        channel.sendSeq = 257;
        java.lang.reflect.Method offset = NetworkManager.class.getDeclaredMethod("absoluteSentSeq", byte.class,
                ChannelState.class);
        offset.setAccessible(true);

        assertEquals(250, offset.invoke(null, (byte) 250, channel));
    }
}
