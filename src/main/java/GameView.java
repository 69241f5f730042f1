/*
 * Hosts the app's full-screen canvas, which shows either the lounge (state 3) or the game (state
 * 1) and routes keys, pointer events and painting to whichever one is active. The game draws into
 * a shared off-screen image that is copied to the screen, with particle effects drawn on top. A
 * thread running run() paces frames, updates the lounge and repaints until Mid.screen is cleared.
 * Visibility callbacks pause and resume the music and the game clock, and the Panel methods hand
 * the lounge its string tables and images.
 */
import com.altatro.redstar.client.Lounge.LoungeController;
import com.altatro.redstar.client.Lounge.Panel;
import com.altatro.redstar.client.ui.BitmapFont;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class GameView extends GameCanvas implements Panel, Runnable {

    Mid midlet;
    boolean needsReset = false;
    byte savedLanguage = 0;
    Graphics graphics;
    /**
     * Static so the image outlives any single view; createBuffer builds it only once.
     */
    static Image buffer = null;
    static Graphics bufferGraphics = null;
    static int screenWidth;
    static int gameHeight;
    /**
     * 3 means the lounge is active and 1 the game; any other value makes painting and input do
     * nothing.
     */
    static int state = 0;

    boolean asyncStarted = false;
    int frameCount;
    static boolean paused = false;
    static boolean skipNotify = false;
    int fps = 20;
    long lastFrameTime = 0;
    /**
     * Target milliseconds per frame: 1000 / 20 = 50.
     */
    long frameDelay = 1000 / fps;
    public static long lastGcTime = 0;
    public static int gcInterval = 5000;
    static int canvasWidth, canvasHeight;
    static String[] helpTitles;
    static String[] helpTexts;
    static String[] shopDescriptions;
    static String[][] shopNamesAndKinds;
    static String[] creditLines;
    static String[] creditTitles;

    public GameView(Mid mid) {
        super(false);
        setFullScreenMode(true);
        midlet = mid;
        screenWidth = getWidth();
        // The game area is a fixed 300 pixels tall, whatever the real canvas height.
        gameHeight = 300;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        Mid.smallFont.setClipRect(0, 0, canvasWidth, canvasHeight);
        Mid.selFont.setClipRect(0, 0, canvasWidth, canvasHeight);
        // Must run before Mid.startGame, which clears bufferGraphics.
        createBuffer();
        MessageDialog.screenHeight = BitmapFont.screenHeight = gameHeight;
        MessageDialog.screenWidth = BitmapFont.screenWidth = screenWidth;
        // Dialog limits come from the game area: 300 rows allow a 225-row dialog, and a 240-wide
        // screen gives a 180-wide text area.
        MessageDialog.maxHeight = 3 * gameHeight / 4;
        MessageDialog.textAreaWidth = screenWidth * 3 / 4;
        MessageDialog.paddedWidth = screenWidth - MessageDialog.padding * 2;
        MessageDialog.lastBlinkTime = System.currentTimeMillis();
        graphics = getGraphics();
    }

    final void repaintIfActive() {
        if ((3 == state && null != Mid.screen) || (1 == state && null != Mid.game)) {
            paint(graphics);
            flushGraphics();
        }
    }

    public final void paint(Graphics g) {
        frameCount++;
        try {
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.setColor(0);
            // Only the game area rows are cleared to black; rows below gameHeight are not cleared
            // here.
            g.fillRect(0, 0, canvasWidth, gameHeight);
            if (state == 3 && null != Mid.screen) {
                Mid.screen.paint(g);
            }
            if (state == 1 && null != Mid.game) {
                // The game draws off-screen and the finished frame is copied at the top left, so
                // effects drawn next land over it.
                Mid.game.paint(bufferGraphics);
                g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                ParticleEffects.updateEffects();
                ParticleEffects.drawEffects(g);
            }
        } catch (Throwable th) {
        }
    }

    protected final void keyReleased(int i) {
        if (Mid.screen != null) {
            Mid.screen.clearKeyState(i, getGameAction(i));
        }
    }

    protected final void keyPressed(int i) {
        if (3 == state && null != Mid.screen) {
            int i2 = 0;
            try {
                // getGameAction throws for an invalid key code, so such keys arrive with game
                // action 0.
                i2 = getGameAction(i);
            } catch (Throwable th) {
            }
            Mid.screen.handleCommand(i, i2);
            return;
        } else if (1 != state || null == Mid.game) {
            return;
        } else {
            Mid.game.handleKey(i);
        }
    }

    static void enterLoungeState() {
        state = 3;
    }

    static void enterGameState() {
        state = 1;
    }

    private static void createBuffer() {
        if (buffer != null) {
            return;
        }
        try {
            buffer = Image.createImage(screenWidth, gameHeight);
            bufferGraphics = buffer.getGraphics();
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, screenWidth, canvasHeight);
        } catch (Exception e) {
        }
    }

    /**
     * Undoes hideNotify only once per pause: music restarts and the game clock resumes, with
     * pongTime set to now so the pause time is not counted.
     */
    protected final void showNotify() {
        if (paused) {
            Mid.resumeMusic();
            if (state == 1 && null != Mid.game) {
                GameScreen.resumeClock();
                GameScreen.pongTime = System.currentTimeMillis();
            }
            paused = false;
        }
        if (Mid.screen != null) {
            Mid.screen.recordStartTime();
        }
    }

    protected final void hideNotify() {
        // skipNotify lets exactly one hide event pass without pausing and is then cleared.
        if (skipNotify) {
            skipNotify = false;
            return;
        }
        // The paused flag turns repeated hides, including those from pauseApp, into no-ops until
        // showNotify clears it.
        if (!paused) {
            if (state == 1 && null != Mid.game) {
                Mid.game.pause();
                GameScreen.pauseClock();
            }
            Mid.pauseMusic();
            paused = true;
        }
    }

    /**
     * Both status queries always report false to the lounge.
     */
    @Override
    public final boolean isReady() {
        return false;
    }

    @Override
    public final boolean isBusy() {
        return false;
    }

    @Override
    public final void dispose() {
        // Releases the lounge, then destroys the MIDlet through Mid.quit.
        Mid.stopGame();
        midlet.quit();
    }

    /**
     * Called by the lounge to start a game: focus becomes the focus index, and a non-zero seed makes
     * it a match whose boards are drawn from that seed; then the lounge closes and the game loads.
     */
    @Override
    public final void startMatch(byte focus, int seed) {
        // needsReset is set by run's setup; the game state is reset only when the exit code has
        // changed since that setup.
        if (needsReset) {
            if (savedLanguage != LoungeController.exitCode) {
                GameScreen.reset();
            }
            needsReset = false;
        }
        boolean z = false;
        if (seed != 0) {
            GameScreen.matchSeed = seed;
            z = true;
        } else {
            GameScreen.matchSeed = 0;
        }
        GameScreen.matchMode = z;
        GameScreen.focusIndex = focus;
        // The name must be copied before stopGame, because stopGame releases the lounge and sets
        // Mid.screen to null.
        Mid.playerName = Mid.screen.localPlayer.playerName;
        Mid.stopGame();
        Mid.loadGame();
    }

    @Override
    public final void run() {
        // second pass: one-time lounge setup once some frames have been drawn
        if (asyncStarted) {
            try {
                Mid.screen.attach(midlet, this);
                needsReset = !LoungeController.clearExitCode();
                savedLanguage = LoungeController.exitCode;
                GameScreen.reset();
            } catch (Throwable th) {
            }
            return;
        }
        // The loop ends once Mid.screen is cleared, as stopGame does when a match starts.
        while (Mid.screen != null) {
            if (frameCount > 10 && !asyncStarted) {
                asyncStarted = true;
                // run is called directly rather than through start, so the setup branch executes
                // on this loop thread and the loop resumes only when it returns.
                new Thread(this).run();
            }
            if (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            } else {
                try {
                    if (3 == state && null != Mid.screen) {
                        Mid.screen.update();
                    }
                    long currentTime = System.currentTimeMillis();
                    if (lastFrameTime == 0) {
                        lastFrameTime = currentTime;
                    }
                    // Sleeps for the rest of the 50 ms budget: if 30 ms have passed since the last
                    // frame, it sleeps 20.
                    if (currentTime - lastFrameTime < frameDelay) {
                        Thread.sleep(frameDelay - (currentTime - lastFrameTime));
                    }
                    lastFrameTime = System.currentTimeMillis();
                    // Forces a collection at most once every gcInterval milliseconds.
                    if (lastGcTime + gcInterval < currentTime) {
                        lastGcTime = currentTime;
                        System.gc();
                    }
                    repaintIfActive();
                    // While a scrollable dialog is shown, a held up or down key scrolls it 4
                    // pixels per frame, and scrolling down stops at maxScroll.
                    if (MessageDialog.active && MessageDialog.scrollable) {
                        if (MessageDialog.upPressed) {
                            if (MessageDialog.scrollOffset > 0) {
                                MessageDialog.scrollOffset -= 4;
                            }
                        } else if (MessageDialog.downPressed && MessageDialog.scrollOffset < MessageDialog.maxScroll) {
                            MessageDialog.scrollOffset += 4;
                        }
                    }
                } catch (Throwable th2) {
                }
            }
        }
    }

    @Override
    public final String[] getTitles() {
        // Each string getter first runs GameScreen.reset when localeIndex differs from the
        // lounge's exit code, then returns its static table.
        if (GameScreen.localeIndex != LoungeController.exitCode) {
            GameScreen.reset();
        }
        return helpTitles;
    }

    @Override
    public final String[] getLabels() {
        if (GameScreen.localeIndex != LoungeController.exitCode) {
            GameScreen.reset();
        }
        return helpTexts;
    }

    @Override
    public final String[] getValues() {
        if (GameScreen.localeIndex != LoungeController.exitCode) {
            GameScreen.reset();
        }
        return shopDescriptions;
    }

    @Override
    public final String[][] getRows() {
        if (GameScreen.localeIndex != LoungeController.exitCode) {
            GameScreen.reset();
        }
        return shopNamesAndKinds;
    }

    @Override
    public final Image[] getImages() {
        Image image = null;
        Image image2 = null;
        Image image3 = null;
        try {
            image = Image.createImage("/Lounge/digigood_Low.png");
            image2 = Image.createImage("/Lounge/digigood_Mid.png");
            image3 = Image.createImage("/Lounge/digigood_Hi.png");
            // Three images fill seven entries: two low, three mid and two high. Any failure to
            // load returns null.
            return new Image[]{image, image, image2, image2, image2, image3, image3};
        } catch (Throwable th) {
            return null;
        }
    }

    @Override
    public final String[] getLinks() {
        if (GameScreen.localeIndex != LoungeController.exitCode) {
            GameScreen.reset();
        }
        return creditLines;
    }

    @Override
    public final String[] getHints() {
        if (GameScreen.localeIndex != LoungeController.exitCode) {
            GameScreen.reset();
        }
        return creditTitles;
    }

    /**
     * Lounge taps go to its pointerDragged handler and game taps to onPointerPressed.
     */
    protected final void pointerPressed(int x, int y) {
        if (3 == state && null != Mid.screen) {
            Mid.screen.pointerDragged(x, y);
        } else if (1 == state && null != Mid.game) {
            Mid.game.onPointerPressed(x, y);
        }
    }

    protected final void pointerReleased(int x, int y) {
        if (3 == state && null != Mid.screen) {
            // Releases go to the lounge's pointerPressed; the game gets no release events.
            Mid.screen.pointerPressed(x, y);
        }
    }

    protected final void pointerDragged(int x, int y) {
        if (3 == state && null != Mid.screen) {
            // Drags go to the lounge's pointerReleased and are ignored during a game.
            Mid.screen.pointerReleased(x, y);
        }
    }
}
