package com.altatro.redstar.client.Lounge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.altatro.redstar.TestDevice;
import com.altatro.redstar.client.extra.RecordStorage;

public class LoungeAccountTest {

    static LoungeController lounge;

    @BeforeClass
    public static void start() throws Exception {

        TestDevice.startServer();
        TestDevice.start();
        // the running lounge released as the start of a game does, then back to the lounge, as the
        // end of a game does, then the lounge once its loading is done
        Class mid = Class.forName("Mid");
        java.lang.reflect.Field screen = mid.getDeclaredField("screen");
        screen.setAccessible(true);
        if (screen.get(null) != null) {
            java.lang.reflect.Method stop = mid.getDeclaredMethod("stopGame");
            stop.setAccessible(true);
            stop.invoke(null);
            // until the canvas loop has seen it and ended
            Thread.sleep(500);
        }
        java.lang.reflect.Field instance = mid.getDeclaredField("instance");
        instance.setAccessible(true);
        mid.getMethod("restart").invoke(instance.get(null));
        lounge = null;
        for (int i = 0; i < 300 && (lounge == null || !lounge.active); i++) {
            Thread.sleep(50);
            lounge = (LoungeController) screen.get(null);
        }
    }

    /**
     * Online, once the lounge has taken the answer of the connection it opened itself, if it did:
     * a connection asked for while that answer waits would lose its own to the lounge's taking.
     * A second answer for a player without a profile opens the lounge menu.
     */
    static void connect() throws InterruptedException {

        for (int i = 0; i < 300 && lounge.connection.getQueryState() != 0; i++) {
            Thread.sleep(50);
        }
        lounge.connection.connectTo(null);
        for (int i = 0; i < 300 && lounge.connection.getQueryState() != 0; i++) {
            Thread.sleep(50);
        }
        // and the tick that took it is over, the menu it opens with it
        int tick = LoungeController.tickCount;
        for (int i = 0; i < 100 && LoungeController.tickCount == tick; i++) {
            Thread.sleep(50);
        }
    }

    static boolean waitFor(String key, boolean present) throws InterruptedException {

        for (int i = 0; i < 200 && (RecordStorage.readRecord(key) != null) != present; i++) {
            Thread.sleep(50);
        }
        return (RecordStorage.readRecord(key) != null) == present;
    }

    /** "My lounge" for a player not online, the account choice's row (new account or log in), the form filled and sent. */
    static void submitForm(boolean newAccount, String name, String password) throws InterruptedException {

        // once a profile asked for has come in, and with no notice open
        for (int i = 0; i < 100 && lounge.pendingText != null; i++) {
            Thread.sleep(50);
        }
        lounge.game.messageShown = false;
        lounge.localPlayer.online = false;
        // once the splash screen has given way to the lounge menu
        for (int i = 0; i < 100 && (lounge.game.paused || lounge.currentState == 0); i++) {
            Thread.sleep(50);
        }
        // the terms notice, which the lounge menu's ticks open until it is accepted, accepted
        for (int i = 0; i < 100 && lounge.currentState == 29 && !lounge.termsAccepted && !lounge.game.messageShown; i++) {
            Thread.sleep(50);
        }
        closeNotices();
        lounge.showScreen((byte) 35);
        for (int i = 0; i < 100 && (lounge.game.paused || lounge.currentState != 28); i++) {
            Thread.sleep(50);
        }
        closeNotices();
        if (!newAccount) {
            press(-6, 6);
        }
        press(-20, 8);
        formOpened();
        lounge.cursorRow = 0;
        lounge.game.inputField.setText(name);
        lounge.localPlayer.realName = password;
        lounge.game.busy = false;
        press(-22, 0);
    }

    static void formOpened() throws InterruptedException {

        // keys are ignored while the screen's transition runs
        for (int i = 0; i < 100 && (lounge.game.paused || lounge.currentState != 4); i++) {
            Thread.sleep(50);
        }
        // the form opens with a notice ("a name is required"): OK closes it
        for (int i = 0; i < 40 && !lounge.game.messageShown; i++) {
            Thread.sleep(50);
        }
        closeNotices();
    }

    /** A key pressed and let go, as the device sends it: a key left down repeats. */
    static void press(int keyCode, int gameAction) {

        lounge.handleCommand(keyCode, gameAction);
        lounge.clearKeyState(keyCode, gameAction);
    }

    /**
     * OK on each notice open (the lounge menu's terms notice, the form's "a name is required"), once
     * it is open: a key while one opens or closes is dropped, or reaches the screen once it closed.
     */
    static void closeNotices() throws InterruptedException {

        for (int i = 0; i < 60 && lounge.game.messageShown; i++) {
            if (!lounge.game.messageOpening && !lounge.game.messageClosing) {
                press(-20, 8);
            }
            Thread.sleep(100);
        }
    }

    @Test
    public void accountIsCreatedRefusedLoggedInByItsRowUpdatedAndReset() throws Exception {

        connect();
        lounge.game.messageShown = false;
        lounge.awaitingReply = false;

        submitForm(true, "tester", "secret");
        assertTrue(waitFor("rP", true));
        assertNotNull(RecordStorage.readRecord("Uid"));
        assertTrue(lounge.game.flagSelected);
        // the new account is online at once: "my lounge" opens
        for (int i = 0; i < 100 && !lounge.localPlayer.online; i++) {
            Thread.sleep(50);
        }
        lounge.showScreen((byte) 35);
        for (int i = 0; i < 100 && lounge.currentState != 35; i++) {
            Thread.sleep(50);
        }
        assertEquals(35, lounge.currentState);

        lounge.game.busy = false;
        lounge.awaitingReply = false;

        // a login with the wrong password is refused and deletes the stored profile
        submitForm(false, "tester", "wrong");
        assertTrue(waitFor("rP", false));
        assertEquals(4, lounge.currentState);

        // logged in by the row, the profile form then sends an update
        lounge.awaitingReply = false;
        submitForm(false, "tester", "secret");
        for (int i = 0; i < 100 && !lounge.game.busy; i++) {
            Thread.sleep(50);
        }
        assertTrue(waitFor("rP", true));
        lounge.showScreen((byte) 4);
        formOpened();
        lounge.localPlayer.hint = "my hint";
        press(-22, 0);
        for (int i = 0; i < 100 && !"my hint".equals(hintOf("tester")); i++) {
            Thread.sleep(50);
        }
        assertEquals("my hint", hintOf("tester"));

        // options, third row: the reset, confirmed, drops the stored profile and goes back to the lounge menu
        lounge.showScreen((byte) 22);
        for (int i = 0; i < 100 && (lounge.game.paused || lounge.currentState != 22); i++) {
            Thread.sleep(50);
        }
        // its first row built as the sound toggle builds it
        assertEquals(lounge.strings.soundPrefix + (LoungeController.soundEnabled ? lounge.strings.onLabel : lounge.strings.offLabel), lounge.game.firstNames[0]);
        press(-6, 6);
        press(-6, 6);
        press(-20, 8);
        for (int i = 0; i < 40 && (!lounge.game.messageShown || lounge.game.messageOpening); i++) {
            Thread.sleep(50);
        }
        press(-20, 8);
        assertTrue(waitFor("rP", false));
        assertNull(RecordStorage.readRecord("Uid"));
        for (int i = 0; i < 100 && lounge.currentState != 29; i++) {
            Thread.sleep(50);
        }
        assertEquals(29, lounge.currentState);
    }

    /** The stand-in's record of the account's hint. */
    static String hintOf(String name) throws Exception {

        Object stand = LoungeListsTest.standIn();
        java.lang.reflect.Method account = stand.getClass().getDeclaredMethod("account", String.class);
        account.setAccessible(true);
        java.lang.reflect.Field hint = account.getReturnType().getDeclaredField("hint");
        hint.setAccessible(true);
        return (String) hint.get(account.invoke(stand, name));
    }

    @Test
    public void theLastLetterOfAFullFieldCyclesOnItsKey() {

        T9TextField field = new T9TextField(LoungeScreen.bodyFont2, true, true, true, true);
        field.setBounds(120, 10, 0, 2, false);
        field.setText("a");
        field.handleKey(javax.microedition.lcdui.Canvas.KEY_NUM2, 0);
        field.handleKey(javax.microedition.lcdui.Canvas.KEY_NUM2, 0);
        assertEquals("ab", field.getText());
    }
}
