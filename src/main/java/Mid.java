/*
 * Runs the MIDlet. The constructor loads the fonts, builds the canvas and network manager and
 * opens the lounge; loadGame then swaps the lounge for a GameScreen, and restart brings the lounge
 * back. Sound uses nine MIDI players indexed by slot: currentTrack names the last one started and
 * pendingTrack the one to restart after a pause. destroyApp stops the game and lounge, drops
 * shared references and shuts down networking before telling the platform it is done.
 */
import com.altatro.redstar.client.Lounge.LoungeController;
import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.ui.BitmapFont;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class Mid extends MIDlet {

    static Mid instance;
    static Display display;
    static GameScreen game = null;
    static LoungeController screen = null;
    public static NetworkManager network;
    static BitmapFont smallFont;
    static BitmapFont selFont;
    /**
     * One player per sound slot; the slot numbers match soundFiles and the play methods below.
     */
    static Player[] players = new Player[9];
    static String[] soundFiles = new String[9];
    /**
     * 9 is past the last slot and means no track has been played yet.
     */
    static int currentTrack = 9;
    static int pendingTrack = -1;
    public static boolean exiting = false;
    public static String saveName = "saveData";
    public static String playerName = "";
    static GameView view = null;

    public Mid() {
        try {
            exiting = false;
            instance = this;
            // Fonts must exist before GameView, whose constructor sets their clip rectangles;
            // GameView in turn creates the buffer that startGame clears.
            loadFonts();
            display = Display.getDisplay(this);
            view = new GameView(this);
            network = NetworkManager.getInstance(instance, "CubedAddict");
            startGame();
        } catch (Throwable th) {
        }
    }

    private static void startGame() {
        GameView.bufferGraphics.setColor(0);
        GameView.bufferGraphics.fillRect(0, 0, GameView.canvasWidth, GameView.canvasHeight);
        MessageDialog.loadImages();
        screen = new LoungeController(GameView.screenWidth, GameView.gameHeight);
        // Resetting asyncStarted lets the new loop thread repeat the one-time lounge setup after
        // its first frames.
        view.asyncStarted = false;
        GameView.enterLoungeState();
        new Thread(view).start();
    }

    static void stopGame() {
        screen.release();
        // Clearing screen also ends GameView's loop thread.
        screen = null;
        System.gc();
    }

    public final void restart() {
        try {
            game = null;
            System.gc();
            startGame();
        } catch (Throwable th) {
        }
    }

    public static void loadGame() {
        String name = playerName;
        // strip trailing spaces from the player name
        while (true) {
            // Trims trailing spaces one at a time, so "Bob  " becomes "Bob" and an all-space name
            // becomes empty.
            if (!name.endsWith(" ")) {
                GameScreen.localName = name;
                System.gc();
                try {
                    game = new GameScreen(null);
                    GameView.enterGameState();
                    return;
                } catch (Throwable th) {
                    // If GameScreen fails to build, no game is set and the state stays as it was.
                    return;
                }
            }
            name = name.substring(0, name.length() - 1);
        }
    }

    public final void startApp() {
        showView();
    }

    public final void destroyApp(boolean z) {
        try {
            exiting = true;
            if (game != null) {
                // In mode 2 a final status is sent before the game's flags are set to stop it.
                if (GameScreen.mode == 2) {
                    game.sendStatus(0, 0);
                }
                game.quitRequested = true;
                game.gameOver = true;
                game.finished = true;
                game.running = false;
                game = null;
            }
            if (screen != null) {
                stopGame();
            }
            ParticleEffects.bgImage = null;
            instance = null;
            network = null;
            NetworkManager.shutdown();
        } catch (Throwable th) {
        }
        // notifyDestroyed runs even when the teardown above throws.
        System.gc();
        notifyDestroyed();
    }

    public final void quit() {
        try {
            destroyApp(true);
        } catch (Throwable th) {
        }
    }

    public final void pauseApp() {
        if (view != null) {
            view.hideNotify();
        }
    }

    private static void showView() {
        if (view != null) {
            display.setCurrent(view);
            view.showNotify();
        }
    }

    public static String readResource(String str) throws IOException {
        // A missing resource makes getResourceAsStream return null, so the next call throws to the
        // caller.
        InputStream resourceAsStream = display.getClass().getResourceAsStream(str);
        // available() only sizes the buffer; reading continues until the end of the stream.
        StringBuffer stringBuffer = new StringBuffer(resourceAsStream.available());
        try {
            while (true) {
                int i = resourceAsStream.read();
                if (-1 == i) {
                    return stringBuffer.toString();
                }
                // Each byte becomes one char, so the text is read as single-byte characters with
                // no multi-byte decoding.
                stringBuffer.append((char) i);
            }
        } finally {
            resourceAsStream.close();
        }
    }

    private static void loadFonts() {
        try {
            String str = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,;:-!?'()$_#*/+=@%¡°¿ÀÁÂÃÄÅÆÇÈÉÊËÌÍÎÏÑÒÓÔÕÖÙÚÛÜÝßàáâãäåæçèéêëìíîïñòóôõöùúûüýÿØø";
            // x offsets of each glyph in the font images
            int[] glyphOffsets = {0, 8, 16, 24, 32, 40, 48, 56, 64, 70, 78, 86, 94, 106, 114, 122, 130, 138, 146, 154, 162, 170, 178, 190, 198, 206, 214, 222, 230, 237, 245, 253, 260, 268, 276, 280, 286, 294, 298, 310, 318, 326, 334, 342, 349, 356, 362, 370, 378, 390, 398, 406, 414, 422, 427, 435, 443, 451, 459, 467, 475, 483, 491, 495, 499, 503, 507, 515, 519, 527, 531, 536, 541, 549, 557, 566, 575, 583, 592, 600, 613, 623, 627, 633, 641, 649, 657, 665, 673, 681, 689, 704, 712, 720, 728, 736, 744, 750, 756, 762, 768, 776, 784, 792, 800, 808, 816, 824, 832, 840, 848, 856, 865, 873, 881, 889, 897, 905, 913, 925, 932, 940, 948, 956, 964, 968, 972, 978, 984, 992, 1000, 1008, 1016, 1024, 1032, 1040, 1048, 1056, 1064, 1072, 1080, 1091};
            // Both fonts share one character order and one offset table, so their images must
            // place each glyph at the same x position.
            smallFont = new BitmapFont("/smallFont.png", str, glyphOffsets, 0, 5);
            selFont = new BitmapFont("/selFont.png", str, glyphOffsets, 0, 5);
        } catch (Throwable th) {
        }
    }

    static Image loadImage(String str) {
        Image image = null;
        try {
            image = Image.createImage(str);
        } catch (Exception e) {
        }
        // Returns null when the image cannot be loaded.
        return image;
    }

    private static void preloadTrack(int i) {
        try {
            if (null == players[i]) {
                players[i] = Manager.createPlayer(display.getClass().getResourceAsStream(soundFiles[i]), "audio/midi");
            }
            // Starting and stopping the player makes it realize and prefetch, and rewinding leaves
            // it ready to play from the start.
            players[i].start();
            players[i].stop();
            players[i].setMediaTime(0L);
        } catch (Throwable th) {
        }
    }

    static void preloadSound() {
        // Only slot 5 is preloaded.
        preloadTrack(5);
    }

    private static void playTrack(int i) {
        try {
            // A playing current track is stopped first. When switching to a different valid slot,
            // its player is also released and cleared, so it is rebuilt on next use.
            if (isTrackPlaying(currentTrack)) {
                players[currentTrack].stop();
            }
            if (currentTrack == i || currentTrack >= 9 || null == players[currentTrack]) {
            } else {
                players[currentTrack].deallocate();
                players[currentTrack].close();
                players[currentTrack] = null;
                System.gc();
            }
            // A missing player is created from its file and made ready before playback.
            if (null == players[i]) {
                players[i] = Manager.createPlayer(display.getClass().getResourceAsStream(soundFiles[i]), "audio/midi");
                players[i].prefetch();
                players[i].realize();
            }
            // the theme loops forever, other sounds play once
            players[i].setLoopCount(i == 8 ? -1 : 1);
            players[i].setMediaTime(0L);
            players[i].start();
            // currentTrack changes only after a successful start, so a failure leaves the previous
            // slot recorded.
            currentTrack = i;
        } catch (Throwable th) {
        }
    }

    private static boolean isTrackPlaying(int i) {
        // Out-of-range slots, such as the initial 9, count as not playing.
        if (i >= 9 || i < 0) {
            return false;
        }
        if (null == players[i]) {
            return false;
        }
        return Player.STARTED == players[i].getState();
    }

    /**
     * Sound is skipped when turned off or once the game has finished.
     */
    private static void playIfEnabled(int i) {
        if (!LoungeController.soundEnabled) {
            return;
        }
        if (GameScreen.gameFinished) {
            return;
        }
        playTrack(i);
    }

    static void pauseMusic() {
        if (isTrackPlaying(currentTrack)) {
            try {
                players[currentTrack].stop();
                // The slot is remembered only if it was actually playing.
                pendingTrack = currentTrack;
            } catch (Throwable th) {
            }
        }
    }

    static void resumeMusic() {
        if (GameScreen.gameFinished) {
            return;
        }
        if (!LoungeController.soundEnabled) {
            return;
        }
        // The remembered track restarts from the beginning, because playTrack rewinds to zero; the
        // slot is cleared either way.
        if (pendingTrack >= 0) {
            playIfEnabled(pendingTrack);
        }
        pendingTrack = -1;
    }

    static void stopAll() {
        // Stops every existing player without releasing it or changing currentTrack or
        // pendingTrack.
        for (int i = 0; i < 9; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Throwable th) {
                }
            }
        }
    }

    static void playExplode() {
        playIfEnabled(4);
    }

    static void playWin() {
        playIfEnabled(0);
    }

    static void playLose() {
        playIfEnabled(1);
    }

    static void playSmartBomb() {
        playIfEnabled(3);
    }

    static void playMultiply() {
        playIfEnabled(6);
    }

    static void playCombo() {
        playIfEnabled(7);
    }

    static void playNewLevel() {
        playIfEnabled(2);
    }

    static void toggleSound() {
        // Flips the shared setting; a track that is already playing is not stopped here.
        LoungeController.soundEnabled = !LoungeController.soundEnabled;
    }

    static void vibrate(int i) {
        if (LoungeController.vibrateEnabled) {
            // The duration is in milliseconds; nothing happens when vibration is turned off.
            display.vibrate(i);
        }
    }

    static {
        // Slot numbers used by the play methods: 0 win, 1 lose, 2 new level, 3 smart bomb, 4
        // explode, 5 bubble, 6 multiply, 7 combo, 8 theme.
        soundFiles[8] = "/theme.mid";
        soundFiles[3] = "/smartbomb.mid";
        soundFiles[6] = "/multiply.mid";
        soundFiles[2] = "/newlevel.mid";
        soundFiles[7] = "/combo.mid";
        soundFiles[5] = "/bubble.mid";
        soundFiles[4] = "/explode.mid";
        soundFiles[0] = "/win.mid";
        soundFiles[1] = "/lose.mid";
        for (int i = 0; i < 9; i++) {
            players[i] = null;
        }
        exiting = false;
        playerName = "";
        pendingTrack = -1;
    }
}
