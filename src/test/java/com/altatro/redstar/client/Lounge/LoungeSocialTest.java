package com.altatro.redstar.client.Lounge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.altatro.redstar.OtherClient;

/** The running lounge (alice) and a second player (bob) on the stand-in. */
public class LoungeSocialTest {

    static LoungeController lounge;
    static OtherClient bob;

    @BeforeClass
    public static void start() throws Exception {

        start("alice", "bob");
    }

    /** The lounge with a new account, logged in, and a second player with another. */
    static void start(String me, String other) throws Exception {

        logIn(me);
        bob = new OtherClient();
        bob.send(1, new Object[] { (byte) -24, (byte) 0, other, "pw" });
        assertNotNull(bob.receive(1, -24, 0, 5000));
    }

    /** The lounge restarted for a new user, who creates an account and logs in once, which brings the prices. */
    static void logIn(String me) throws Exception {

        // a new user: no stored profile logs in by itself
        com.altatro.redstar.client.extra.RecordStorage.removeRecord("rP", false);
        LoungeAccountTest.start();
        lounge = LoungeAccountTest.lounge;
        LoungeAccountTest.connect();
        lounge.game.messageShown = false;
        lounge.awaitingReply = false;
        LoungeAccountTest.submitForm(true, me, "secret");
        assertTrue(LoungeAccountTest.waitFor("rP", true));
        lounge.game.busy = false;
        LoungeScreen.scores = null;
        LoungeAccountTest.submitForm(false, me, "secret");
        for (int i = 0; i < 100 && LoungeScreen.scores == null; i++) {
            Thread.sleep(50);
        }
        lounge.game.messageShown = false;
    }

    /** A key as the device sends it, once the screen's transition and the opening or the close of a message are over. */
    static void key(int keyCode, int gameAction) throws InterruptedException {

        for (int i = 0; i < 100 && (lounge.game.paused || lounge.game.messageShown && (lounge.game.messageOpening || lounge.game.messageClosing)); i++) {
            Thread.sleep(50);
        }
        LoungeAccountTest.press(keyCode, gameAction);
    }

    /** Fire on a player's row: the card, once open and its profile come, which its keys wait for. */
    static void card() throws InterruptedException {

        key(-20, 8);
        for (int i = 0; i < 100 && (lounge.awaitingReply || !lounge.game.playerCardShown); i++) {
            Thread.sleep(50);
        }
    }

    static void open(int screen) throws InterruptedException {

        lounge.game.messageShown = false;
        lounge.showScreen((byte) screen);
        key(0, 0);
    }

    /** The prompt, once open, answered with its first (52) or second (54) answer, then closed. */
    static void answer(int choiceKey) throws InterruptedException {

        for (int i = 0; i < 100 && (!lounge.game.messageShown || lounge.game.messageOpening); i++) {
            Thread.sleep(50);
        }
        key(choiceKey, 0);
        key(-20, 8);
        for (int i = 0; i < 100 && lounge.game.messageShown; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void chatLinesGoBothWaysAndAnEmptyLineIsNotSentAndTheCardSendsAPrivateMessage() throws Exception {

        open(2);
        for (int i = 0; i < 100 && lounge.state != lounge.joined; i++) {
            Thread.sleep(50);
        }
        bob.send(1, new Object[] { (byte) -4, (byte) 0 });
        assertNotNull(bob.receive(1, -4, 0, 5000));
        // bob lists itself in the room as the lounge does when it joins
        bob.send(1, new Object[] { (byte) 1, (byte) 17, "bob", "", 0, (byte) 0, (byte) 32, "", "" });

        lounge.game.inputField.setText("hello bob");
        key(-20, 8);
        DataInputStream line = bob.receive(1, 1, 1, 5000);
        assertEquals("hello bob", line.readUTF());

        lounge.game.inputField.setText("");
        key(-20, 8);
        assertNull(bob.receive(1, 1, 1, 1000));

        bob.send(1, new Object[] { (byte) 1, (byte) 1, "hi alice" });
        boolean shown = false;
        for (int i = 0; i < 100 && !shown; i++) {
            Thread.sleep(50);
            for (int j = 0; j < LoungeController.loungeList.size(); j++) {
                shown |= "hi alice".equals(((MessageRow) LoungeController.loungeList.elementAt(j)).body);
            }
        }
        assertTrue(shown);

        // bob's card from the member list: its third entry, then a free message, typed and sent
        lounge.membersFocused = true;
        lounge.game.entryList.selected = lounge.loungeMembers.indexOf(lounge.loungeMembers.lastElement());
        card();
        key(-2, 6);
        key(-2, 6);
        key(-20, 8);
        key(-20, 8);
        // the text box is laid out by the card's next paint
        Thread.sleep(500);
        lounge.game.popupTextField.setText("psst");
        key(-20, 8);
        DataInputStream message = bob.receive(1, -25, 7, 5000);
        message.readByte();
        message.readInt();
        message.readChar();
        assertEquals(4, message.readByte());
        assertEquals("alice", message.readUTF());
        assertEquals("psst", message.readUTF());
        key(-21, 0);
        key(-21, 0);
        bob.send(1, new Object[] { (byte) -5, (byte) -2 });
    }

    @Test
    public void aMessageArrivesInTheInboxAndIsDeleted() throws Exception {

        bob.send(1, new Object[] { (byte) -25, (byte) 4, "alice", "see you" });
        for (int i = 0; i < 100 && lounge.buckets[0].size() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals("see you", ((MessageRow) lounge.buckets[0].elementAt(0)).body);

        // the inbox's first category: the menu key asks to delete all its messages, and no keeps them
        open(8);
        key(-22, 0);
        answer(54);
        assertEquals(1, lounge.buckets[0].size());
        // its first message, deleted with the menu key
        key(-20, 8);
        key(-22, 0);
        assertEquals(0, lounge.buckets[0].size());
        lounge.connection.send(new byte[] { -25, 0, 0, 0, 0, 0 }, 1);
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, lounge.buckets[0].size());
        key(-21, 0);
        key(-21, 0);
    }

    @Test
    public void aFriendRequestIsAcceptedFromTheInbox() throws Exception {

        bob.send(1, new Object[] { (byte) -26, (byte) 0, "alice" });
        for (int i = 0; i < 100 && lounge.buckets[2].size() == 0; i++) {
            Thread.sleep(50);
        }
        // the requests category, its request opened, then accepted (the first answer)
        open(8);
        key(-2, 6);
        key(-2, 6);
        key(-20, 8);
        key(-20, 8);
        lounge.cursorRow = 0;
        key(-20, 8);

        DataInputStream friends = null;
        for (int i = 0; i < 20; i++) {
            bob.send(1, new Object[] { (byte) -26, (byte) 3, 0 });
            friends = bob.receive(1, -26, 3, 2000);
            friends.readByte();
            if (friends.readInt() > 0) {
                break;
            }
            Thread.sleep(100);
        }
        friends.readInt();
        assertEquals(1, friends.readByte());
        friends.readByte();
        assertEquals("alice", friends.readUTF());

        // bob on alice's friends list: his card offers a friend's entries
        open(5);
        // bob's row, once it has come, with the list's notice closed: a fire on the row opens the card
        for (int i = 0; i < 100 && (lounge.game.commandList.items.size() == 0 || lounge.game.messageShown); i++) {
            LoungeAccountTest.closeNotices();
            Thread.sleep(50);
        }
        card();
        // its remove-contact entry closes it and ends the friendship on both sides: bob is sent his list anew
        int remove = java.util.Arrays.asList(lounge.game.labelsAll).indexOf(lounge.strings.removeContactLabel);
        assertTrue(remove > 0);
        for (int i = 0; i < remove; i++) {
            key(-6, 6);
        }
        key(-20, 8);
        assertFalse(lounge.game.playerCardShown);
        friends = bob.receive(1, -26, 3, 5000);
        friends.readByte();
        assertEquals(0, friends.readInt());
        key(-21, 0);
    }

    @Test
    public void aWallPostIsConfirmedAndShowsOnTheOtherPlayersPage() throws Exception {

        open(36);
        lounge.game.inputField.setText("first post");
        key(-20, 8);
        answer(52);

        DataInputStream page = null;
        for (int i = 0; i < 20; i++) {
            bob.send(1, new Object[] { (byte) -25, (byte) 6, 0 });
            page = bob.receive(1, -25, 6, 2000);
            page.readByte();
            page.readInt();
            if (page.readByte() > 0) {
                break;
            }
            Thread.sleep(100);
        }
        page.readInt();
        assertEquals("first post", page.readUTF());
        assertEquals("alice", page.readUTF());
    }

    @Test
    public void aRankCaptionTooWideForAPlayersCardIsShortenedToFit() throws Exception {

        PlayerRow player = new PlayerRow();
        player.playerName = "a player whose name is far too wide for the card";
        player.caption = "in a room whose name is far too wide for the card";
        player.iconIndex = 1;
        player.flagIndex = -1;
        PlayerRow shown = lounge.selectedPlayer;
        lounge.selectedPlayer = player;
        lounge.game.playerCardShown = true;
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        Thread paint = new Thread(() -> lounge.game.paintCurrentPage(g));
        paint.start();
        paint.join(5000);
        lounge.game.playerCardShown = false;
        lounge.selectedPlayer = shown;
        assertFalse(paint.isAlive());
    }

    @Test
    public void aChatLineShorterThanItsAnimatedRowStaysInPlace() throws Exception {

        PlayerRow sender = new PlayerRow();
        sender.playerName = "bob";
        MessageRow row = new MessageRow(null, "hi alice", 6, 0, sender, null);
        row.animating = true;
        row.viewHeight = 100;
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(200, 100);
        int[] first = new int[200 * 100];
        int[] last = new int[200 * 100];
        // past the 100 ticks the row waits before it scrolls, and 400 more
        for (int i = 0; i < 500; i++) {
            javax.microedition.lcdui.Graphics g = image.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 200, 100);
            row.paint(g, 0, 0, 200, 0, 0);
            image.getRGB(i == 0 ? first : last, 0, 200, 0, 0, 200, 100);
        }
        assertTrue(java.util.Arrays.equals(first, last));
    }

    @Test
    public void aListIsPaintedBeforeItsRowsAreSet() {

        ListView list = new ListView(10, 20, 200, 200, 0);
        list.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics(), 0, 0, 0xFFFFFF, true);
        assertEquals(0, list.visibleCount);
    }

    @Test
    public void aListResizedIsLaidOutAtItsNewWidth() {

        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        ListView list = new ListView(10, 20, 200, 200, 0);
        java.util.Vector rows = new java.util.Vector();
        rows.addElement(new TextItem(0, "row"));
        list.setItems(rows);
        list.paint(g, 0, 0, 0xFFFFFF, true);
        list.setBounds(10, 20, 100, 200);
        list.paint(g, 0, 0, 0xFFFFFF, true);
        assertEquals(100 - list.padX, list.itemWidth);
    }
}
