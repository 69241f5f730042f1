package com.altatro.redstar.client.Lounge;

import static com.altatro.redstar.client.Lounge.LoungeAccountTest.closeNotices;
import static com.altatro.redstar.client.Lounge.LoungeSocialTest.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shop, buying credits, the SMS invite and the paid message of the running lounge (shopper). */
public class LoungeShopTest {

    static LoungeController lounge;

    @BeforeClass
    public static void start() throws Exception {

        LoungeSocialTest.logIn("shopper");
        lounge = LoungeSocialTest.lounge;
        // the stand-in's shop.txt: a price for each of the seven items
        assertEquals(7, LoungeScreen.scores.length);
    }

    static void open(int screen) throws InterruptedException {

        key(0, 0);
        // a key on the form after the login opens the start screen, which gives way to the lounge menu
        for (int i = 0; i < 100 && (lounge.currentState == 0 || lounge.game.paused); i++) {
            Thread.sleep(50);
        }
        lounge.game.messageShown = false;
        lounge.showScreen((byte) screen);
        for (int i = 0; i < 100 && (lounge.currentState != screen || lounge.game.paused); i++) {
            Thread.sleep(50);
        }
    }

    /** The message the stand-in's answer opens, once it is there; then closed. */
    static String message() throws InterruptedException {

        for (int i = 0; i < 100 && !(lounge.game.messageShown && lounge.game.messageBody.startsWith("Not paid")); i++) {
            Thread.sleep(50);
        }
        String body = lounge.game.messageShown ? lounge.game.messageBody : null;
        closeNotices();
        return body;
    }

    /** The number (or text) typed into the form the fire key opened, then OK. */
    static void type(String text) throws InterruptedException {

        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(lounge.midlet);
        key(-20, 8);
        for (int i = 0; i < 100 && display.getCurrent() != lounge.form; i++) {
            Thread.sleep(50);
        }
        lounge.input.setString(text);
        lounge.commandAction(lounge.okCommand, lounge.form);
        for (int i = 0; i < 100 && display.getCurrent() == lounge.form; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }

    @Test
    public void aShopPurchaseIsAnsweredUnpaid() throws Exception {

        open(20);
        // the shop's first opening shows a notice: OK closes it
        for (int i = 0; i < 100 && !lounge.game.messageShown; i++) {
            Thread.sleep(50);
        }
        closeNotices();
        // the first item's card, then its first answer: buy, which a new player's credits refuse; no
        // opens no credits screen
        key(-20, 8);
        key(-20, 8);
        assertTrue(lounge.game.dirty);
        assertTrue(lounge.game.messageBody.indexOf(" " + LoungeScreen.scores[0] + " ") > 0);
        for (int i = 0; i < 100 && lounge.game.messageOpening; i++) {
            Thread.sleep(50);
        }
        key(54, 0);
        closeNotices();
        assertEquals(20, lounge.currentState);
        // with the credits, the buy goes to the stand-in
        int credits = lounge.localPlayer.wins = LoungeScreen.scores[0];
        key(-20, 8);
        assertTrue(lounge.game.itemCardShown);
        key(-20, 8);
        for (int i = 0; i < 100 && lounge.game.infoText == null; i++) {
            Thread.sleep(50);
        }
        assertTrue(lounge.game.infoText.startsWith("Not paid"));
        assertTrue(message().startsWith("Not paid"));
        assertNull(lounge.game.dataBlob);
        assertEquals(credits, lounge.localPlayer.wins);
        key(-20, 8);
        assertNull(lounge.game.infoText);
        key(-21, 0);
    }

    @Test
    public void buyingCreditsIsAnsweredUnpaid() throws Exception {

        // the number typed after the wall, whose field types nothing on key 1
        open(36);
        open(21);
        int[] number = { 5, 5, 5, 0, 1, 9, 9 };
        for (int i = 0; i < number.length; i++) {
            key(javax.microedition.lcdui.Canvas.KEY_NUM0 + number[i], 0);
        }
        assertEquals("5550199", lounge.game.inputField.getText());
        // then the first operator and its first price, then the confirm row
        for (int i = 0; i < 100 && lounge.operators == null; i++) {
            Thread.sleep(50);
        }
        key(-2, 6);
        key(-5, 5);
        for (int i = 0; i < 200 && lounge.prices == null; i++) {
            Thread.sleep(50);
        }
        key(-2, 6);
        key(-5, 5);
        key(-2, 6);
        assertEquals(3, lounge.cursorRow);
        key(-20, 8);
        // the confirm prompt's first answer
        for (int i = 0; i < 100 && (!lounge.game.messageShown || lounge.game.messageOpening); i++) {
            Thread.sleep(50);
        }
        key(52, 0);
        key(-20, 8);
        assertTrue(message().startsWith("Not paid"));
        key(-21, 0);
    }

    @Test
    public void anSmsInviteReachesTheDeviceAndTheServerIsTold() throws Exception {

        int sent = org.microemu.cldc.sms.Connection.sent.size();
        // the stand-in's log, where it prints what the client told it, read as it goes by
        PrintStream out = System.out;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new FilterOutputStream(out) {
            public void write(int b) throws IOException {
                super.write(b);
                log.write(b);
            }
        }, true));
        try {
            open(17);
            type("5550100");
            key(-2, 6);
            key(-20, 8);
            for (int i = 0; i < 100 && log.toString().indexOf("note 0 from shopper") < 0; i++) {
                Thread.sleep(50);
            }
        } finally {
            System.setOut(out);
        }
        assertEquals(sent + 1, org.microemu.cldc.sms.Connection.sent.size());
        String sms = (String) org.microemu.cldc.sms.Connection.sent.lastElement();
        assertEquals("5550100:5000: " + lounge.inviteMessage, sms);
        assertTrue(sms.indexOf("shopper") > 0);
        assertTrue(log.toString().indexOf("note 0 from shopper: 5550100") >= 0);
        key(-21, 0);
    }

    @Test
    public void aPaidMessageIsAnsweredUnpaid() throws Exception {

        open(15);
        type("5550111");
        key(-2, 6);
        type("hello");
        key(-2, 6);
        key(-20, 8);
        assertTrue(message().startsWith("Not paid"));
        key(-21, 0);
    }
}
