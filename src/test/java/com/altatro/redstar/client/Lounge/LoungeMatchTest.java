package com.altatro.redstar.client.Lounge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.altatro.redstar.OtherClient;
import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.core.multiplayer.Record;

/** Challenges between the running lounge (carol) and a second player (dave) on the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoungeMatchTest {

    static LoungeController lounge;
    static OtherClient dave;
    static Record server;

    @BeforeClass
    public static void start() throws Exception {

        LoungeSocialTest.start("carol", "dave");
        lounge = LoungeSocialTest.lounge;
        dave = LoungeSocialTest.bob;
        for (int i = 0; i < 50 && (server == null); i++) {
            Thread.sleep(100);
            dave.connection.getRoomState();
            Record[] servers = dave.connection.getServers(0);
            server = servers != null && servers.length > 0 ? servers[0] : null;
        }
    }

    static Field field(Class c, String name) throws Exception {

        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** dave challenges carol to a match on the game server with the seed (role 0). */
    static void invite(int seed) throws Exception {

        dave.send(1, new Object[] { (byte) -82, "carol", (byte) 51, (byte) 0, (byte) 0, "dave", 0, (byte) 0,
                Byte.valueOf(server.kind), seed });
        for (int i = 0; i < 100 && !lounge.invites.active; i++) {
            Thread.sleep(50);
        }
        assertTrue(lounge.invites.active);
    }

    /** carol's answer to dave ends the challenge (a stop, vote 1) and no game starts. */
    static void assertStopped() throws Exception {

        DataInputStream stop = dave.receive(1, 51, 4, 5000);
        stop.readByte();
        assertEquals("carol", stop.readUTF());
        assertEquals(1, stop.readByte());
        assertFalse(lounge.invites.active);
        assertTrue(lounge.currentState != 16 && !lounge.sessionStarted);
    }

    @Test
    public void aDeclinedChallengeEndsWithoutAMatch() throws Exception {

        invite(11);
        LoungeSocialTest.key(-2, 6);
        LoungeSocialTest.key(-20, 8);
        assertStopped();
    }

    @Test
    public void bAnUnansweredChallengeTimesOut() throws Exception {

        lounge.invites.timeoutMs = 1000;
        invite(12);
        for (int i = 0; i < 60 && !lounge.invites.resultPending; i++) {
            Thread.sleep(50);
        }
        assertTrue(lounge.invites.timedOut);
        // the result shows until a key closes it
        LoungeSocialTest.key(-20, 8);
        lounge.invites.timeoutMs = 30000;
        assertStopped();
    }

    @Test
    public void bChallengeFromThePlayerCardReachesTheOtherPlayer() throws Exception {

        // both in the chat room, dave listed there as the lounge lists itself
        LoungeSocialTest.open(2);
        for (int i = 0; i < 100 && lounge.state != lounge.joined; i++) {
            Thread.sleep(50);
        }
        dave.send(1, new Object[] { (byte) -4, (byte) 0 });
        assertNotNull(dave.receive(1, -4, 0, 5000));
        dave.send(1, new Object[] { (byte) 1, (byte) 17, "dave", "", 0, (byte) 0, (byte) 32, "", "" });
        for (int i = 0; i < 100 && lounge.loungeMembers.size() < 2; i++) {
            Thread.sleep(50);
        }
        // the member list focused (the room menu's entry), dave's card, its first entry: a match
        lounge.membersFocused = true;
        lounge.game.entryList.selected = lounge.loungeMembers.indexOf(lounge.loungeMembers.lastElement());
        LoungeSocialTest.card();
        LoungeSocialTest.key(-20, 8);
        DataInputStream invitation = dave.receive(1, -7, 51, 5000);
        assertEquals(0, invitation.readByte());
        assertEquals(0, invitation.readByte());
        assertEquals("carol", invitation.readUTF());
        assertTrue(lounge.invites.active && lounge.invites.isChallenger);

        // dave declines: the result shows until a key closes it
        dave.send(1, new Object[] { (byte) -82, "carol", (byte) 51, (byte) 4, (byte) 0, "dave", (byte) 1, (byte) 0 });
        for (int i = 0; i < 100 && !lounge.invites.resultPending; i++) {
            Thread.sleep(50);
        }
        LoungeSocialTest.key(-20, 8);
        assertFalse(lounge.invites.active);
        LoungeSocialTest.key(-21, 0);
        dave.send(1, new Object[] { (byte) -5, (byte) -2 });
    }

    @Test
    public void cAnAcceptedChallengeStartsTheSameSeededBoardsAndPassesStatus() throws Exception {

        // dave goes to the game server as the lounge does, and waits there with the seed
        NetworkManager game = dave.connection;
        game.requestCharge(server);
        for (int i = 0; i < 100 && game.getChargeState() <= 1; i++) {
            Thread.sleep(50);
        }
        game.cancelCharge();
        game.requestLogin(0);
        for (int i = 0; i < 100 && game.getLoginState() == 1; i++) {
            Thread.sleep(50);
        }
        dave.send(0, new Object[] { (byte) -4, (byte) 0, 4242 });

        invite(4242);
        LoungeSocialTest.key(-20, 8);
        assertNotNull(dave.receive(1, 51, 1, 5000));
        assertNotNull(dave.receive(0, -4, 0, 10000));
        dave.send(1, new Object[] { (byte) -82, "carol", (byte) 51, (byte) 4, (byte) 0, "dave", (byte) 0, (byte) 1 });

        Class gameScreen = Class.forName("GameScreen");
        Field running = field(Class.forName("Mid"), "game");
        for (int i = 0; i < 100 && running.get(null) == null; i++) {
            Thread.sleep(50);
        }
        Object carolGame = running.get(null);
        assertEquals(2, field(gameScreen, "mode").getInt(null));
        assertEquals(4242, field(gameScreen, "matchSeed").getInt(null));

        // dave's board, drawn from the same seed
        java.lang.reflect.Constructor make = gameScreen.getDeclaredConstructor(DataInputStream.class);
        make.setAccessible(true);
        Object daveGame = make.newInstance(new Object[] { null });
        Field board = field(gameScreen, "board");
        assertArrayEquals((byte[]) board.get(daveGame), (byte[]) board.get(carolGame));

        // carol's score reaches dave, and dave's reaches carol's game
        assertNotNull(dave.receive(0, 64, 1, 10000));
        dave.send(0, new Object[] { (byte) 64, (byte) 1, 777 });
        Field opponentScore = field(gameScreen, "opponentScore");
        for (int i = 0; i < 100 && opponentScore.getInt(carolGame) != 777; i++) {
            Thread.sleep(50);
        }
        assertEquals(777, opponentScore.getInt(carolGame));

        // dave leaves: carol's game ends as won
        dave.send(0, new Object[] { (byte) 64, (byte) 0, 777 });
        Field gameOver = field(gameScreen, "gameOver");
        for (int i = 0; i < 100 && !gameOver.getBoolean(carolGame); i++) {
            Thread.sleep(50);
        }
        assertTrue(gameOver.getBoolean(carolGame));

        // OK on the result: back in a new lounge, which the stand-in sends its prices (the wall's is 0)
        java.lang.reflect.Method key = gameScreen.getDeclaredMethod("handleKey", int.class);
        key.setAccessible(true);
        Field screen = field(Class.forName("Mid"), "screen");
        for (int i = 0; i < 100 && (screen.get(null) == null || screen.get(null) == lounge); i++) {
            key.invoke(carolGame, javax.microedition.lcdui.Canvas.KEY_NUM5);
            Thread.sleep(50);
        }
        LoungeController back = (LoungeController) screen.get(null);
        for (int i = 0; i < 100 && back.game.pageNumber != 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, back.game.pageNumber);
    }

    @Test
    public void bStopFromAPlayerOfAnotherRoleIsNotAnsweredWithAStop() throws Exception {

        // what carol sent before, dropped
        while (dave.receive(1, 51, 4, 1000) != null) {
        }
        // carol in no challenge: dave's stop (role 0, vote 1) would start an exchange of stops
        assertFalse(lounge.invites.active);
        dave.send(1, new Object[] { (byte) -82, "carol", (byte) 51, (byte) 4, (byte) 0, "dave", (byte) 1, (byte) 0 });
        assertNull(dave.receive(1, 51, 4, 2000));
    }
}
