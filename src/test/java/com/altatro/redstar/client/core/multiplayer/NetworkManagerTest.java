package com.altatro.redstar.client.core.multiplayer;

import static org.junit.Assert.assertEquals;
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
        for (int i = 0; i < 300 && connection.getQueryState() == 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, connection.getQueryState());
        assertEquals(11, connection.getSecondaryStatus());

        Record[] servers = null;
        for (int i = 0; i < 50 && (servers == null || servers.length == 0); i++) {
            Thread.sleep(100);
            connection.getRoomState();
            servers = connection.getServers(0);
        }
        assertTrue(servers.length > 0);

        connection.requestCharge(servers[0]);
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
}
