package com.altatro.redstar.client.Lounge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
        // back to the lounge, as the end of a game does, then the lounge once its loading is done
        Class mid = Class.forName("Mid");
        java.lang.reflect.Field instance = mid.getDeclaredField("instance");
        instance.setAccessible(true);
        mid.getMethod("restart").invoke(instance.get(null));
        lounge = null;
        java.lang.reflect.Field screen = mid.getDeclaredField("screen");
        screen.setAccessible(true);
        for (int i = 0; i < 300 && (lounge == null || !lounge.active); i++) {
            Thread.sleep(50);
            lounge = (LoungeController) screen.get(null);
        }
    }

    static boolean waitFor(String key, boolean present) throws InterruptedException {

        for (int i = 0; i < 200 && (RecordStorage.readRecord(key) != null) != present; i++) {
            Thread.sleep(50);
        }
        return (RecordStorage.readRecord(key) != null) == present;
    }

    /** The account form with the name typed into its field and the password set. */
    static void submitForm(boolean newAccount, String name, String password) throws InterruptedException {

        lounge.game.enabled = newAccount;
        lounge.showScreen((byte) 4);
        // keys are ignored while the screen's transition runs
        for (int i = 0; i < 100 && lounge.game.paused; i++) {
            Thread.sleep(50);
        }
        // the form opens with a notice ("a name is required"): OK closes it
        for (int i = 0; i < 40 && !lounge.game.flagDisabled; i++) {
            Thread.sleep(50);
        }
        for (int i = 0; i < 40 && lounge.game.flagDisabled; i++) {
            lounge.handleCommand(-20, 8);
            Thread.sleep(100);
        }
        lounge.errorCount = 0;
        lounge.game.slider.setText(name);
        lounge.localPlayer.realName = password;
        lounge.handleCommand(-22, 0);
    }

    @Test
    public void accountIsCreatedStoredAndDroppedWhenItsLoginIsRefused() throws Exception {

        lounge.connection.connectTo(null);
        for (int i = 0; i < 300 && lounge.connection.getQueryState() == 1; i++) {
            Thread.sleep(50);
        }
        lounge.game.flagDisabled = false;
        lounge.awaitingReply = false;

        submitForm(true, "tester", "secret");
        assertTrue(waitFor("rP", true));
        assertNotNull(RecordStorage.readRecord("Uid"));
        assertTrue(lounge.game.flagSelected);

        lounge.game.busy = false;
        lounge.awaitingReply = false;

        // a login with the wrong password is refused and deletes the stored profile
        submitForm(false, "tester", "wrong");
        assertTrue(waitFor("rP", false));
        assertEquals(4, lounge.currentState);
    }
}
