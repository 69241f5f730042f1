package com.altatro.redstar.client.Lounge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import com.altatro.redstar.TestDevice;

/** Tournaments, rankings, help and news, banners: the running lounge on the stand-in with stubs/data. */
public class LoungeListsTest {

    static LoungeController lounge;

    @BeforeClass
    public static void start() throws Exception {

        System.setProperty("stub.data", "stubs/data");
        LoungeSocialTest.logIn("lister");
        lounge = LoungeSocialTest.lounge;
    }

    static boolean waitUntil(BooleanSupplier done, long ms) throws InterruptedException {

        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    /** A key as the device sends it, once the screen's transition and any notice are over. */
    static void key(int keyCode, int gameAction) throws InterruptedException {

        waitUntil(() -> !lounge.game.paused, 5000);
        Thread.sleep(300);
        LoungeAccountTest.closeNotices();
        LoungeAccountTest.press(keyCode, gameAction);
    }

    /** The list screen, its reply shown, the cursor on the row and fire pressed: the next screen is shown. */
    static String[] openRow(int screen, int row, int next) throws InterruptedException {

        lounge.game.messageShown = false;
        lounge.showScreen((byte) screen);
        assertTrue(waitUntil(() -> lounge.currentState == screen, 5000));
        assertTrue(waitUntil(() -> lounge.game.firstNames != null && !lounge.awaitingReply, 10000));
        String[] rows = lounge.game.firstNames;
        for (int i = 0; i < row; i++) {
            key(-2, 6);
        }
        key(-20, 8);
        assertTrue(waitUntil(() -> lounge.currentState == next, 5000));
        return rows;
    }

    @Test
    public void tournamentsArriveAsRowsAndOneOpensWithItsImage() throws Exception {

        assertEquals("Winter Cup", openRow(11, 1, 9)[1]);
        // the detail image and the list icon are items the stand-in serves
        assertTrue(waitUntil(() -> lounge.game.downloadImage != null && lounge.game.downloadImage.getWidth() == 200, 10000));
        assertTrue(waitUntil(() -> lounge.game.framesCache != null && lounge.game.framesCache[lounge.game.nameIndex[1]] != null
                && lounge.game.framesCache[lounge.game.nameIndex[1]].getWidth() == 24, 10000));
    }

    @Test
    public void aTournamentIsJoinedFromItsMenu() throws Exception {

        openRow(11, 1, 9);
        assertEquals(-4, lounge.game.lastAction);
        key(-22, 0);
        assertTrue(waitUntil(() -> lounge.game.currentMode == lounge.game.listMode, 5000));
        key(-20, 8);
        // joined: the list asked again places the player first
        assertTrue(waitUntil(() -> lounge.game.lastAction == 1, 10000));

        // joined: the menu offers the link, whose prompt answered no leaves the lounge running
        key(-22, 0);
        assertTrue(waitUntil(() -> lounge.game.currentMode == lounge.game.listMode, 5000));
        key(-20, 8);
        assertTrue(waitUntil(() -> lounge.game.messageShown && !lounge.game.messageOpening, 5000));
        LoungeAccountTest.press(54, 0);
        LoungeAccountTest.press(-20, 8);
        assertFalse(lounge.confirmed);
        assertEquals(9, lounge.currentState);
    }

    @Test
    public void aRankingListsThePlayersByScore() throws Exception {

        openRow(10, 0, 12);
        assertTrue(waitUntil(() -> lounge.game.logLines != null && lounge.game.logLines.size() > 6, 10000));
        int rows = (lounge.game.logLines.size() - 6) / 4;
        assertEquals(lounge.game.logLines.elementAt(0), rows);
        boolean listed = false;
        for (int i = 0; i < rows; i++) {
            listed |= "lister".equals(lounge.game.logLines.elementAt(6 + 4 * i + 1));
            assertTrue(i == 0 || (Integer) lounge.game.logLines.elementAt(6 + 4 * i + 2) <= (Integer) lounge.game.logLines.elementAt(6 + 4 * i - 2));
        }
        assertTrue(listed);
        assertTrue(lounge.game.keypadItems.elementAt(lounge.game.firstIndex == 1 ? 0 : 1) instanceof ScoreRow);
    }

    @Test
    public void helpAndNewsArriveAndOneIsRead() throws Exception {

        assertEquals(3, openRow(13, 1, 14).length);
        assertEquals("Tournaments", lounge.game.caption);
    }

    @Test
    public void bannersArriveHashReportsTheOneShownAndTheAnimationPlays() throws Exception {

        lounge.showScreen((byte) 22);
        // the HTTP ad, then the listed banner (its image downloaded) and the animation are loaded; one shows
        assertTrue(waitUntil(() -> lounge.bannerQueue != null && loaded(lounge.bannerQueue, 2), 20000));
        assertTrue(waitUntil(() -> loaded(lounge.bannerQueue, 0) && lounge.bannerQueue.activeName != null, 20000));
        String link = lounge.bannerQueue.activeName;
        String banner = lounge.bannerQueue.activeInfo;
        key(35, 0);
        assertTrue(waitUntil(() -> lounge.game.messageShown && !lounge.game.messageOpening, 5000));
        LoungeAccountTest.press(-20, 8);
        // the link the lounge opens a second later (platformRequest ends the program: not here)
        java.lang.reflect.Field pending = LoungeController.class.getDeclaredField("adPending");
        pending.setAccessible(true);
        assertTrue((Boolean) pending.get(lounge));
        pending.set(lounge, false);
        assertEquals(link, lounge.adLink);

        List list = (List) stub("chosen");
        assertTrue(waitUntil(() -> list.contains(banner + " by lister"), 5000));

        // the banners scroll out at once, so the animation comes to show: it is drawn to its last frame
        for (int i = 0; i < lounge.bannerQueue.entries.size(); i++) {
            if (lounge.bannerQueue.entries.elementAt(i) instanceof AdBanner) {
                ((AdBanner) lounge.bannerQueue.entries.elementAt(i)).cycleDelay = 0;
            }
        }
        assertTrue(waitUntil(() -> lounge.bannerQueue.stripLength > 0 && lounge.bannerQueue.stripFrame == lounge.bannerQueue.stripLength, 30000));
    }

    @Test
    public void aPaidTextJoinIsRefusedWithoutTheCreditsAndConfirmedWithThem() throws Exception {

        assertEquals("Team Cup", openRow(11, 2, 9)[2]);
        lounge.localPlayer.wins = 10;
        joinWithText("Blue team");
        assertTrue(lounge.game.dirty);
        assertTrue(lounge.game.messageBody.indexOf(" 50") >= 0);
        // no: the credits screen is not opened
        LoungeAccountTest.press(54, 0);
        LoungeAccountTest.press(-20, 8);
        assertEquals(9, lounge.currentState);

        lounge.localPlayer.wins = 60;
        joinWithText("Blue team");
        LoungeAccountTest.press(52, 0);
        LoungeAccountTest.press(-20, 8);
        assertTrue(waitUntil(() -> ((java.util.Map) stub("entrants")).containsKey(3), 5000));
        assertTrue(((List) ((java.util.Map) stub("entrants")).get(3)).contains("lister"));
    }

    /** The join from the tournament's menu, its text typed into the box, then the first answer: the price prompt opens. */
    static void joinWithText(String text) throws InterruptedException {

        key(-22, 0);
        assertTrue(waitUntil(() -> lounge.game.currentMode == lounge.game.listMode, 5000));
        key(-20, 8);
        assertTrue(lounge.game.hasOverlay);
        // the box's text field is placed by its first paint
        assertTrue(waitUntil(() -> !lounge.game.dirtyLayout, 5000));
        lounge.game.popupTextField.setText(text);
        key(-20, 8);
        assertTrue(waitUntil(() -> lounge.game.messageShown && !lounge.game.messageOpening, 5000));
    }

    /** The stand-in's lounge, the server the tests run. */
    static Object standIn() throws ReflectiveOperationException {

        java.lang.reflect.Field server = TestDevice.class.getDeclaredField("server");
        server.setAccessible(true);
        Object s = server.get(null);
        java.lang.reflect.Field l = s.getClass().getDeclaredField("lounge");
        l.setAccessible(true);
        return l.get(s);
    }

    /** A field of the stand-in's lounge. */
    static Object stub(String name) {

        try {
            Object stand = standIn();
            java.lang.reflect.Field f = stand.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(stand);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A banner of that mode with its image, or (mode 2 asked) also an animation with its frames, is queued. */
    static boolean loaded(RequestQueue q, int mode) {

        boolean banner = false, sprite = false;
        for (int i = 0; i < q.entries.size(); i++) {
            Object e = q.entries.elementAt(i);
            banner |= e instanceof AdBanner && ((AdBanner) e).mode == mode && ((AdBanner) e).image != null;
            sprite |= e instanceof AnimatedSprite && ((AnimatedSprite) e).frames != null;
        }
        return banner && (mode != 0 || sprite);
    }

    @Test
    public void theStatusTitleIsTheMyLoungeTitleOnTheFirstLoadOfTheTexts() {

        LoungeStrings texts = new LoungeStrings();
        texts.loadLounge((byte) 0);
        assertEquals("Status", texts.slots[34]);
    }

    /** A banner queue of its own on the lounge's connection, the lounge's queue done loading. */
    static RequestQueue queue() throws InterruptedException {

        assertTrue(waitUntil(() -> lounge.bannerQueue == null || !lounge.bannerQueue.running, 20000));
        return new RequestQueue(lounge.connection, lounge, 240, 45);
    }

    @Test
    public void aSecondTournamentAskedBeforeTheFirstsBannerLoadsIsTaken() throws Exception {

        RequestQueue q = queue();
        q.requestTournament("cupbanner.png");
        q.requestTournament("cup.png");
        assertEquals(com.altatro.redstar.client.core.multiplayer.NetworkManager.insertPlatformPrefix("cup.png"), q.pendingTournament);
    }

    @Test
    public void theFirstTournamentBannerIsStored() throws Exception {

        com.altatro.redstar.client.extra.RecordStorage.removeRecord("tournAdds", false);
        RequestQueue q = queue();
        q.requestTournament("cupbanner.png");
        q.run();
        assertFalse(q.adBanner.closed);
        java.io.DataInputStream stored = com.altatro.redstar.client.extra.RecordStorage.readRecord("tournAdds");
        assertEquals(1, stored.readByte());
        assertEquals(q.adBanner.name, stored.readUTF());
    }
}
