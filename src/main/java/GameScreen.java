import com.altatro.redstar.client.Lounge.LoungeController;
import com.altatro.redstar.client.extra.RecordStorage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game: a board 6 cubes wide whose stack rises from the bottom. A frame over two cubes moves
 * with the keys or presses and swaps them; three or more alike in a row or column clear, the cubes
 * above fall, and clears made by falling cubes chain. Runs its own 20 frames a second loop, since
 * the canvas loop ends when the lounge is closed. Mode 2 is a match: both boards come from the
 * lounge's seed and the players send each other their status on the game channel.
 */
final class GameScreen implements Runnable {

    static Image ballImage;
    static Image backdropImage;
    static int tileSize = 18;
    /**
     * Board origin in pixels, on both axes.
     */
    static int boardOrigin = 6;
    /**
     * Board rows; row 0 is the bottom one and slot = row * 6 + column.
     */
    static int boardRows = 15;
    static String localName = "";
    static int mode = 1;
    static int matchSeed = 0;
    static boolean matchMode = false;
    static byte focusIndex = 0;
    static byte localeIndex = -1;
    static String[] tutorialTexts = new String[0];
    static boolean gameFinished = false;
    static boolean paused = false;
    static boolean boardTextShown = false;
    static String boardText = "";
    static boolean chatOn = false;
    static int paintCount = 0;
    static boolean tutorialTextShown = false;
    static boolean needsRedraw = true;
    static boolean boardRunning = true;
    static boolean canSelect = true;
    static boolean pauseShown = false;
    static boolean leaveAsked = false;
    static boolean resultShown = false;
    static long pongTime = 0;
    private static long pauseStart = 0;
    private static String[] texts;

    // indexes into texts, the [game] section of the text resource
    private static final int PAUSE_TITLE = 0, PAUSE_TEXT = 1, QUIT_TITLE = 2, QUIT_TEXT = 3, OVER_TITLE = 4,
            WIN_TITLE = 5, SCORE = 6, LEVEL = 7, OPPONENT = 8, TUTORIAL = 9, BEST = 10;
    private static final int COLOURS = 5;
    private static final byte EMPTY = -1;
    /**
     * First byte of a status packet on the game channel: [64][kind][int value]. Kind 0 is the
     * sender's end (lost or left), 1 its score, 2 rows it pushes onto the receiver's board.
     */
    private static final byte STATUS = 64;

    boolean quitRequested = false;
    boolean gameOver = false;
    boolean finished = false;
    boolean running = true;
    /**
     * When play started, moved on by the time spent hidden; 0 while no game runs.
     */
    long clock = 0;

    byte[] board = new byte[6 * boardRows];
    byte[] nextRow = new byte[6];
    int cursorCol = 2;
    int cursorRow = 0;
    int level = 1;
    int cleared = 0;
    int clears = 0;
    int chain = 0;
    ScoreData score;
    int opponentScore = 0;
    private Random random;
    private boolean[] hit;
    private int clearTicks = 0;
    private boolean falling = false;
    private int riseTicks = 0;
    private int pendingRise = 0;
    private int countdown = 0;
    private int bannerTicks = 0;
    private String bannerText = "";
    private int frame = 0;
    private int lastSent = 0;
    /**
     * The Cells of the runs being cleared, and the chain labels waiting to show.
     */
    private Vector groups = new Vector();
    Vector labels = new Vector();
    Vector tutorial = null;
    private int tutorialStep = 0;
    private int tutorialWait = 0;
    private String tutorialText = "";

    /**
     * A null stream starts a new game; otherwise the game is read back from what writeState wrote.
     */
    GameScreen(DataInputStream saved) throws IOException {
        if (texts == null || localeIndex != LoungeController.exitCode) {
            reset();
        }
        mode = matchMode ? 2 : 1;
        gameFinished = false;
        paused = false;
        chatOn = false;
        MessageDialog.reset();
        ParticleEffects.reset();
        random = new Random(mode == 2 ? matchSeed : System.currentTimeMillis());
        score = new ScoreData(0);
        if (saved != null) {
            readState(saved);
        } else {
            newBoard();
        }
        needsRedraw = true;
        boardRunning = true;
        canSelect = true;
        boolean played = loadResults();
        if (mode != 2 && saved == null && !played) {
            startTutorial(1);
        } else {
            countdown = 60;
        }
        clock = System.currentTimeMillis();
        pongTime = clock;
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            try {
                if (Mid.game == this && !GameView.paused) {
                    step();
                    if (running) {
                        Mid.view.repaintIfActive();
                    }
                }
                long left = 50 - (System.currentTimeMillis() - start);
                Thread.sleep(left > 5 ? left : 5);
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Loads the texts for the lounge's language (LoungeController.exitCode) from
     * /gameTexts_<language>.txt: sections headed by a line in brackets, in this order: help titles,
     * help texts, shop descriptions, shop names, shop kinds, credit titles, credit lines, the
     * game's own texts and the tutorial texts.
     */
    static void reset() {
        localeIndex = LoungeController.exitCode;
        String s;
        try {
            String f = LoungeController.languageFiles[localeIndex];
            s = Mid.readResource("/gameTexts" + f.substring(f.indexOf('_')));
        } catch (Throwable th) {
            try {
                s = Mid.readResource("/gameTexts_english.txt");
            } catch (Throwable th2) {
                return;
            }
        }
        Vector sections = new Vector();
        Vector section = null;
        int start = 0;
        while (start < s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String line = s.substring(start, end).trim();
            start = end + 1;
            if (line.startsWith("[")) {
                section = new Vector();
                sections.addElement(section);
            } else if (line.length() > 0 && section != null) {
                section.addElement(line);
            }
        }
        String[][] t = new String[sections.size()][];
        for (int i = 0; i < t.length; i++) {
            section = (Vector) sections.elementAt(i);
            t[i] = new String[section.size()];
            section.copyInto(t[i]);
        }
        GameView.helpTitles = t[0];
        GameView.helpTexts = t[1];
        GameView.shopDescriptions = t[2];
        GameView.shopNamesAndKinds = new String[][]{t[3], t[4]};
        GameView.creditTitles = t[5];
        GameView.creditLines = t[6];
        texts = t[7];
        tutorialTexts = t[8];
        MessageDialog.okLabel = texts[11];
        MessageDialog.yesLabel = texts[12];
        MessageDialog.noLabel = texts[13];
        MessageDialog.backLabel = texts[14];
    }

    /**
     * Big-endian, as DataInputStream.readInt reads it back.
     */
    static void writeInt(int v, byte[] buf, int off) {
        buf[off] = (byte) (v >> 24);
        buf[off + 1] = (byte) (v >> 16);
        buf[off + 2] = (byte) (v >> 8);
        buf[off + 3] = (byte) v;
    }

    /**
     * The cube sheet holds one cell per type side by side; the caller clips to the cell at (x, y).
     * Types 0-4 are the colours, 6-10 the same darkened for the coming row.
     */
    static void drawTile(Graphics g, int x, int y, byte type) {
        g.drawImage(ballImage, x - type * tileSize, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * On hide: remember when, so the time away is not counted.
     */
    static void pauseClock() {
        pauseStart = System.currentTimeMillis();
    }

    /**
     * On show: the game clock moves on by the time spent hidden.
     */
    static void resumeClock() {
        if (Mid.game != null && Mid.game.clock != 0 && pauseStart != 0) {
            Mid.game.clock += System.currentTimeMillis() - pauseStart;
        }
        pauseStart = 0;
    }

    void pause() {
        showPause();
    }

    /**
     * Kind 0 with value 0 tells the opponent this player left.
     */
    void sendStatus(int kind, int value) {
        try {
            byte[] b = new byte[6];
            b[0] = STATUS;
            b[1] = (byte) kind;
            writeInt(value, b, 2);
            Mid.network.sendReliable(b, 0);
        } catch (Throwable th) {
        }
    }

    int getScore() {
        return score.computeScore();
    }

    // ---------------------------------------------------------------- board

    private void newBoard() {
        for (int i = 0; i < board.length; i++) {
            board[i] = EMPTY;
        }
        makeRow(nextRow);
        for (int i = 0; i < 6; i++) {
            advance();
        }
        cursorCol = 2;
        cursorRow = 2;
    }

    /**
     * A row of random colours with no three alike side by side and none equal to the row
     * before it, drawn from the random source alone so that seeded boards stay alike.
     */
    private void makeRow(byte[] row) {
        byte[] above = new byte[6];
        System.arraycopy(row, 0, above, 0, 6);
        for (int c = 0; c < 6; c++) {
            byte v;
            do {
                v = (byte) ((random.nextInt() >>> 1) % COLOURS);
            } while (v == above[c] || (c > 1 && v == row[c - 1] && v == row[c - 2]));
            row[c] = v;
        }
    }

    /**
     * The stack rises one row, the coming row entering at the bottom; a cube already in the top
     * row ends the game.
     */
    void advance() {
        advance(null);
    }

    private void advance(byte[] row) {
        for (int c = 0; c < 6; c++) {
            if (board[(boardRows - 1) * 6 + c] != EMPTY) {
                endGame(false);
                return;
            }
        }
        System.arraycopy(board, 0, board, 6, (boardRows - 1) * 6);
        if (row == null) {
            System.arraycopy(nextRow, 0, board, 0, 6);
            makeRow(nextRow);
        } else {
            System.arraycopy(row, 0, board, 0, 6);
        }
        if (cursorRow < boardRows - 1) {
            cursorRow++;
        }
        for (int i = 0; i < groups.size(); i++) {
            ((Cell) groups.elementAt(i)).advance();
        }
        for (int i = 0; i < labels.size(); i++) {
            ((Tile) labels.elementAt(i)).advance();
        }
        if (hit == null) {
            chain = 0;
            findMatches();
        }
    }

    /**
     * Swaps the two cubes in the frame, while nothing is clearing or falling.
     */
    void swap() {
        if (gameOver || hit != null || falling) {
            return;
        }
        int s = cursorRow * 6 + cursorCol;
        byte t = board[s];
        board[s] = board[s + 1];
        board[s + 1] = t;
        chain = 0;
        falling = true;
    }

    /**
     * Marks every run of three or more alike; each run becomes a Cell and the chain grows.
     */
    private boolean findMatches() {
        boolean[] marks = new boolean[board.length];
        boolean found = false;
        int labelSlot = -1;
        for (int pass = 0; pass < 2; pass++) {
            // pass 0 walks the rows, pass 1 the columns
            int lines = pass == 0 ? boardRows : 6;
            int len = pass == 0 ? 6 : boardRows;
            int step = pass == 0 ? 1 : 6;
            for (int l = 0; l < lines; l++) {
                int first = pass == 0 ? l * 6 : l;
                int i = 0;
                while (i < len) {
                    int s = first + i * step;
                    int n = 1;
                    while (i + n < len && board[s] != EMPTY && board[s + n * step] == board[s]) {
                        n++;
                    }
                    if (n >= 3) {
                        int last = s + (n - 1) * step;
                        Cell cell = new Cell(board[s]);
                        cell.update(s, last);
                        cell.add(n);
                        groups.addElement(cell);
                        for (int k = 0; k < n; k++) {
                            marks[s + k * step] = true;
                        }
                        if (labelSlot < 0) {
                            labelSlot = (s + last) / 2;
                        }
                        found = true;
                    }
                    i += n;
                }
            }
        }
        if (found) {
            hit = marks;
            clearTicks = 8;
            chain++;
            if (chain > 1) {
                Tile label = new Tile(chain, labelSlot);
                label.setCount(chain);
                labels.addElement(label);
            }
        }
        return found;
    }

    /**
     * After the flash: the marked cubes go with effects and sound, the points are scored (each
     * run's cubes times 10 times the chain) and the cubes above start to fall.
     */
    private void removeCleared() {
        int points = 0;
        for (int i = 0; i < groups.size(); i++) {
            Cell cell = (Cell) groups.elementAt(i);
            if (!cell.isMarked()) {
                points += cell.getValue();
                cell.mark();
            }
        }
        groups.removeAllElements();
        int n = 0;
        for (int s = 0; s < board.length; s++) {
            if (hit[s]) {
                int x = boardOrigin + (s % 6) * tileSize + tileSize / 2;
                int y = boardOrigin + (boardRows - 1 - s / 6) * tileSize + tileSize / 2;
                ParticleEffects.spawnStarParticle(x, y, n * 20, board[s]);
                if (n == 0) {
                    ParticleEffects.spawnExplosion(x, y, 0);
                }
                board[s] = EMPTY;
                n++;
            }
        }
        hit = null;
        for (int i = 0; i < labels.size(); i++) {
            ((Tile) labels.elementAt(i)).draw(0);
        }
        labels.removeAllElements();
        score.addValue(points * 10 * chain);
        clears++;
        cleared += n;
        score.setValue(cleared);
        if (chain > 2) {
            Mid.playCombo();
        } else if (chain == 2) {
            Mid.playMultiply();
        } else if (n >= 5) {
            Mid.playSmartBomb();
        } else {
            Mid.playExplode();
        }
        if (mode == 2) {
            int rows = chain - 1 + (n >= 5 ? 1 : 0);
            if (rows > 0) {
                sendStatus(2, rows);
                for (int i = 0; i < rows; i++) {
                    ParticleEffects.spawnSentCube(boardOrigin + (1 + i % 5) * tileSize, boardOrigin, i * 100);
                }
            }
            sendStatus(1, getScore());
        }
        if (cleared >= level * 30) {
            level++;
            score.setLevel(level);
            bannerText = texts[LEVEL] + " " + level;
            bannerTicks = 40;
            Mid.playNewLevel();
            ParticleEffects.spawnFireworks(boardOrigin, boardOrigin, 6 * tileSize, boardRows * tileSize, 100, 2);
        }
        falling = true;
    }

    /**
     * Every cube with a gap under it drops one row; false when none moved.
     */
    private boolean fall() {
        boolean moved = false;
        for (int s = 6; s < board.length; s++) {
            if (board[s] != EMPTY && board[s - 6] == EMPTY) {
                board[s - 6] = board[s];
                board[s] = EMPTY;
                moved = true;
            }
        }
        return moved;
    }

    /**
     * One frame of play.
     */
    synchronized void step() {
        frame++;
        if (bannerTicks > 0) {
            bannerTicks--;
        }
        if (gameOver || paused || !boardRunning) {
            return;
        }
        if (countdown > 0) {
            if (--countdown == 0) {
                ParticleEffects.unloadNumbers();
            }
            return;
        }
        if (mode == 2) {
            receive();
            if (gameOver) {
                return;
            }
        }
        if (clearTicks > 0) {
            if (--clearTicks == 0) {
                removeCleared();
            }
            return;
        }
        if (falling) {
            if (!fall()) {
                falling = false;
                findMatches();
            }
            return;
        }
        if (tutorial != null) {
            canSelect = false;
            playTutorial();
            return;
        }
        if (pendingRise > 0) {
            pendingRise--;
            advance();
            Mid.vibrate(100);
            return;
        }
        int interval = 170 - level * 20;
        if (++riseTicks >= (interval < 30 ? 30 : interval)) {
            riseTicks = 0;
            advance();
        }
    }

    /**
     * The opponent's status packets; 30 seconds without one ends the match as won.
     */
    private void receive() {
        long now = System.currentTimeMillis();
        byte[] p;
        while ((p = Mid.network.pollReceived(0)) != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(p));
                byte type = in.readByte();
                if (type == -82) {
                    in.readUTF();
                    type = in.readByte();
                }
                if (type == -7) {
                    type = in.readByte();
                }
                if (type != STATUS) {
                    continue;
                }
                pongTime = now;
                int kind = in.readByte();
                int value = in.readInt();
                if (kind == 0) {
                    opponentScore = value;
                    endGame(true);
                    return;
                } else if (kind == 1) {
                    opponentScore = value;
                } else if (kind == 2) {
                    pendingRise += value;
                }
            } catch (Throwable th) {
            }
        }
        if (frame - lastSent >= 100) {
            lastSent = frame;
            sendStatus(1, getScore());
        }
        if (now - pongTime > 30000) {
            endGame(true);
        }
    }

    /**
     * Ends play: sound, result saved, the result shown; its OK returns to the lounge.
     */
    private void endGame(boolean won) {
        if (gameOver) {
            return;
        }
        gameOver = true;
        canSelect = false;
        boardTextShown = false;
        tutorial = null;
        int s = getScore();
        int time = (int) ((System.currentTimeMillis() - clock) / 1000);
        clock = 0;
        score.finish();
        if (won) {
            score.grantBonus();
            Mid.playWin();
            ParticleEffects.spawnFireworks(0, 0, GameView.screenWidth, GameView.gameHeight, 100, 3);
        } else {
            if (mode == 2) {
                sendStatus(0, s);
            }
            Mid.playLose();
        }
        Mid.vibrate(300);
        // the record: best five scores, last score, last level, matches won, seconds played, when
        loadResults();
        int[] best = MessageDialog.bestScores;
        for (int i = 0; i < best.length; i++) {
            if (s > best[i]) {
                System.arraycopy(best, i, best, i + 1, best.length - i - 1);
                best[i] = s;
                break;
            }
        }
        MessageDialog.savedScore = s;
        MessageDialog.lastLevel = level;
        if (won) {
            MessageDialog.matchesWon++;
        }
        MessageDialog.savedTime = time;
        MessageDialog.savedTimestamp = System.currentTimeMillis();
        MessageDialog.saveState();
        MessageDialog.reset();
        MessageDialog.show(texts[won ? WIN_TITLE : OVER_TITLE], texts[SCORE] + ": " + s + ". " + texts[BEST] + ": "
                + best[0] + ".", 1);
        resultShown = true;
    }

    /**
     * Reads the saved results into MessageDialog; false when none were ever saved.
     */
    private static boolean loadResults() {
        try {
            DataInputStream in = RecordStorage.readRecord(Mid.saveName);
            if (in == null) {
                return false;
            }
            for (int i = 0; i < MessageDialog.bestScores.length; i++) {
                MessageDialog.bestScores[i] = in.readInt();
            }
            MessageDialog.savedScore = in.readInt();
            MessageDialog.lastLevel = in.readInt();
            MessageDialog.matchesWon = in.readInt();
            MessageDialog.savedTime = in.readInt();
            MessageDialog.savedTimestamp = in.readLong();
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * Back to the lounge.
     */
    private void finish() {
        finished = true;
        gameOver = true;
        running = false;
        clock = 0;
        boardTextShown = false;
        paused = false;
        gameFinished = true;
        Mid.stopAll();
        MessageDialog.reset();
        Mid.instance.restart();
    }

    // ---------------------------------------------------------------- tutorial

    /**
     * Plays /tutEvents<level>.txt on the board; its text events show tutorialTexts in order.
     */
    void startTutorial(int level) {
        Vector events = new Vector();
        TutorialEvent.loadEvents(level, events);
        if (events.size() > 0) {
            tutorial = events;
            tutorialStep = 0;
            tutorialWait = 0;
            canSelect = false;
        }
    }

    private void playTutorial() {
        if (tutorialWait > 0) {
            tutorialWait--;
            return;
        }
        if (tutorialStep >= tutorial.size()) {
            endTutorial();
            return;
        }
        TutorialEvent e = (TutorialEvent) tutorial.elementAt(tutorialStep++);
        switch (e.type) {
            case 0:
                tutorialText = e.msg;
                tutorialTextShown = true;
                showDialog(texts[TUTORIAL], e.msg, 4);
                break;
            case 1:
                if (e.relativeMove) {
                    // d, l, u, r: one step, down being +1
                    cursorCol += e.posX;
                    cursorRow -= e.posY;
                } else {
                    cursorCol = e.posX;
                    cursorRow = e.posY;
                }
                cursorCol = Math.max(0, Math.min(4, cursorCol));
                cursorRow = Math.max(0, Math.min(boardRows - 1, cursorRow));
                tutorialWait = e.duration;
                break;
            case 2:
                swap();
                tutorialWait = e.duration;
                break;
            case 3:
                tutorialWait = e.duration;
                break;
            case 4:
            case 7:
                // board 0 is empty; any other number is a board drawn from that seed
                for (int i = 0; i < board.length; i++) {
                    board[i] = EMPTY;
                }
                if (e.posX != 0) {
                    random = new Random(e.posX);
                    makeRow(nextRow);
                    for (int i = 0; i < 6; i++) {
                        advance();
                    }
                }
                break;
            case 5:
                advance(e.rowValues);
                break;
        }
    }

    /**
     * The tutorial's board and points are dropped and the game proper starts.
     */
    private void endTutorial() {
        tutorial = null;
        boardTextShown = false;
        hit = null;
        falling = false;
        groups.removeAllElements();
        labels.removeAllElements();
        random = new Random(System.currentTimeMillis());
        newBoard();
        score = new ScoreData(0);
        cleared = 0;
        clears = 0;
        chain = 0;
        canSelect = true;
        countdown = 60;
        ParticleEffects.reset();
    }

    // ---------------------------------------------------------------- dialogs and input

    private void showDialog(String title, String text, int buttons) {
        MessageDialog.show(title, text, buttons);
        boardRunning = mode == 2;
    }

    private void showPause() {
        if (gameOver || MessageDialog.active) {
            return;
        }
        showDialog(texts[PAUSE_TITLE], texts[PAUSE_TEXT], 4);
        pauseShown = true;
        paused = mode != 2;
    }

    /**
     * A dialog was closed; the flags say which, as they stood before it closed.
     */
    private void dialogClosed(boolean pauseDialog, boolean leave, boolean result, boolean tutorialText) {
        boolean yes = MessageDialog.leftSelected;
        if (result) {
            finish();
        } else if (leave) {
            paused = false;
            if (yes) {
                quitRequested = true;
                if (mode == 2) {
                    sendStatus(0, 0);
                }
                finish();
            }
        } else if (pauseDialog) {
            paused = false;
            if (!yes) {
                showDialog(texts[QUIT_TITLE], texts[QUIT_TEXT], 3);
                leaveAsked = true;
                paused = mode != 2;
            }
        } else if (tutorialText) {
            if (yes) {
                boardText = this.tutorialText;
                boardTextShown = true;
            } else {
                endTutorial();
            }
        }
    }

    synchronized void handleKey(int keyCode) {
        int action = 0;
        try {
            action = Mid.view.getGameAction(keyCode);
        } catch (Throwable th) {
        }
        if (MessageDialog.active) {
            boolean p = pauseShown, l = leaveAsked, r = resultShown, t = tutorialTextShown;
            MessageDialog.handleKey(keyCode, action);
            // a held key scrolls in the canvas loop, which does not run during the game: one
            // line per press here
            if (MessageDialog.upPressed && MessageDialog.scrollOffset > 0) {
                MessageDialog.scrollOffset -= Mid.smallFont.lineHeight;
            } else if (MessageDialog.downPressed && MessageDialog.scrollOffset < MessageDialog.maxScroll) {
                MessageDialog.scrollOffset += Mid.smallFont.lineHeight;
            }
            MessageDialog.upPressed = false;
            MessageDialog.downPressed = false;
            if (!MessageDialog.active) {
                dialogClosed(p, l, r, t);
            }
            return;
        }
        if (gameOver) {
            return;
        }
        if (keyCode == Canvas.KEY_STAR || (keyCode < 0 && action == 0)) {
            showPause();
            return;
        }
        if (!canSelect || countdown > 0) {
            return;
        }
        if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
            if (cursorRow < boardRows - 1) {
                cursorRow++;
            }
        } else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
            if (cursorRow > 0) {
                cursorRow--;
            }
        } else if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
            if (cursorCol > 0) {
                cursorCol--;
            }
        } else if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
            if (cursorCol < 4) {
                cursorCol++;
            }
        } else if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
            swap();
        } else if (keyCode == Canvas.KEY_NUM0 && hit == null && !falling) {
            riseTicks = 0;
            advance();
        }
    }

    /**
     * A press on the board moves the frame there, or swaps when it is on the frame; a press on the
     * coming row raises it, one beside the board pauses.
     */
    synchronized void onPointerPressed(int x, int y) {
        if (MessageDialog.active) {
            boolean p = pauseShown, l = leaveAsked, r = resultShown, t = tutorialTextShown;
            if (MessageDialog.handleTouch(x, y)) {
                MessageDialog.dismiss();
                dialogClosed(p, l, r, t);
            }
            return;
        }
        if (gameOver) {
            return;
        }
        int col = (x - boardOrigin) / tileSize;
        int row = boardRows - 1 - (y - boardOrigin) / tileSize;
        if (x < boardOrigin || y < boardOrigin || col > 5 || row < -1) {
            showPause();
            return;
        }
        if (!canSelect || countdown > 0) {
            return;
        }
        if (row == -1) {
            // a press on the coming row raises it at once, as key 0 does
            handleKey(Canvas.KEY_NUM0);
            return;
        }
        if (row == cursorRow && (col == cursorCol || col == cursorCol + 1)) {
            swap();
        } else {
            cursorCol = col > 4 ? 4 : col;
            cursorRow = row;
        }
    }

    // ---------------------------------------------------------------- drawing

    synchronized void paint(Graphics g) {
        paintCount++;
        int w = GameView.screenWidth;
        int h = GameView.gameHeight;
        int ts = tileSize;
        g.setClip(0, 0, w, h);
        boolean overlay = bannerTicks > 0 || countdown > 0 || MessageDialog.active || ParticleEffects.isTransitioning();
        if (needsRedraw || overlay) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            g.drawImage(backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        needsRedraw = overlay;
        g.setColor(0x101828);
        g.fillRect(boardOrigin, boardOrigin, 6 * ts, (boardRows + 1) * ts);
        for (int s = 0; s < board.length; s++) {
            // marked cubes blink until they go
            if (board[s] == EMPTY || (hit != null && hit[s] && (paintCount & 2) != 0)) {
                continue;
            }
            int x = boardOrigin + (s % 6) * ts;
            int y = boardOrigin + (boardRows - 1 - s / 6) * ts;
            g.setClip(x, y, ts, ts);
            drawTile(g, x, y, board[s]);
        }
        for (int c = 0; c < 6; c++) {
            int x = boardOrigin + c * ts;
            int y = boardOrigin + boardRows * ts;
            g.setClip(x, y, ts, ts);
            drawTile(g, x, y, (byte) (nextRow[c] + 6));
        }
        g.setClip(0, 0, w, h);
        if (!gameOver) {
            int x = boardOrigin + cursorCol * ts;
            int y = boardOrigin + (boardRows - 1 - cursorRow) * ts;
            g.setColor(0xFFFFFF);
            g.drawRect(x, y, 2 * ts - 1, ts - 1);
            g.drawRect(x - 1, y - 1, 2 * ts + 1, ts + 1);
        }
        int px = 2 * boardOrigin + 6 * ts;
        int lh = Mid.smallFont.lineHeight + 2;
        g.setColor(0);
        g.fillRect(px, boardOrigin, w - px - boardOrigin, lh * (mode == 2 ? 9 : 6));
        int y = boardOrigin + 2;
        Mid.smallFont.drawStringAligned(g, localName, px + 2, y, Graphics.LEFT);
        Mid.smallFont.drawStringAligned(g, texts[SCORE], px + 2, y += lh, Graphics.LEFT);
        Mid.selFont.drawStringAligned(g, "" + getScore(), px + 2, y += lh, Graphics.LEFT);
        Mid.smallFont.drawStringAligned(g, texts[LEVEL], px + 2, y += lh, Graphics.LEFT);
        Mid.selFont.drawStringAligned(g, "" + level, px + 2, y += lh, Graphics.LEFT);
        if (mode == 2) {
            Mid.smallFont.drawStringAligned(g, texts[OPPONENT], px + 2, y += 2 * lh, Graphics.LEFT);
            Mid.selFont.drawStringAligned(g, "" + opponentScore, px + 2, y += lh, Graphics.LEFT);
        }
        g.setClip(0, 0, w, h);
        if (bannerTicks > 0) {
            ParticleEffects.drawBanner(g, bannerText, h / 2 - 11);
        }
        if (countdown > 0) {
            ParticleEffects.drawCountdownNumber(g, boardOrigin + 3 * ts, h / 2, (countdown + 19) / 20);
        }
        if (ParticleEffects.isTransitioning()) {
            ParticleEffects.drawTransition(g);
        }
        if (MessageDialog.active) {
            MessageDialog.paint(g);
        }
    }

    // ---------------------------------------------------------------- state

    /**
     * The game's state: board, its cubes being cleared, coming row, frame, level, counts, score,
     * the runs being cleared and the chain labels; the constructor reads it back.
     */
    byte[] writeState() {
        byte[] b = new byte[12 * boardRows + 24 + 15 + 4 * clears + 2 + 8 * groups.size() + 7 * labels.size()];
        System.arraycopy(board, 0, b, 0, board.length);
        int off = board.length;
        for (int s = 0; s < board.length; s++) {
            b[off++] = (byte) (hit != null && hit[s] ? 1 : 0);
        }
        System.arraycopy(nextRow, 0, b, off, 6);
        off += 6;
        b[off++] = (byte) cursorCol;
        b[off++] = (byte) cursorRow;
        writeInt(level, b, off);
        writeInt(cleared, b, off + 4);
        writeInt(clears, b, off + 8);
        writeInt(chain, b, off + 12);
        off = score.writeTo(b, off + 16);
        b[off++] = (byte) groups.size();
        for (int i = 0; i < groups.size(); i++) {
            off = ((Cell) groups.elementAt(i)).write(b, off);
        }
        b[off++] = (byte) labels.size();
        for (int i = 0; i < labels.size(); i++) {
            off = ((Tile) labels.elementAt(i)).serialize(b, off);
        }
        return b;
    }

    private void readState(DataInputStream in) throws IOException {
        in.readFully(board);
        boolean[] marks = new boolean[board.length];
        boolean any = false;
        for (int s = 0; s < board.length; s++) {
            marks[s] = in.readByte() == 1;
            any |= marks[s];
        }
        in.readFully(nextRow);
        cursorCol = in.readByte();
        cursorRow = in.readByte();
        level = in.readInt();
        cleared = in.readInt();
        clears = in.readInt();
        chain = in.readInt();
        score = new ScoreData(in);
        for (int n = in.readByte(); n > 0; n--) {
            groups.addElement(new Cell(in));
        }
        for (int n = in.readByte(); n > 0; n--) {
            labels.addElement(new Tile(in));
        }
        if (any) {
            hit = marks;
            clearTicks = 8;
        } else {
            falling = true;
        }
    }
}
