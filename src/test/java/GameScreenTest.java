/*
 * Drives a GameScreen frame by frame by calling step() from the test once the game's own loop is
 * stopped. Boards are set up directly in the board array, with the cursor placed before a swap,
 * and the results are read from cleared, getScore() and the board cells. Other tests run the stack
 * up to game over and back to the lounge, play tutorial 1 by answering each dialog, and check a
 * byte-for-byte save and reload after every frame of a chain. The last test writes a tutorial file
 * and parses it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import com.altatro.redstar.TestDevice;

public class GameScreenTest {

    @BeforeClass
    public static void device() throws Exception {
        TestDevice.start();
    }

    /** A game as Mid builds it, driven frame by frame by the test instead of its own thread. */
    static GameScreen newGame(boolean played) throws Exception {
        if (played) {
            // a saved result means no tutorial: the game opens on its countdown
            MessageDialog.saveState();
        }
        Mid.loadGame();
        GameScreen g = Mid.game;
        // Clearing running and waiting 100 ms lets the game's own loop stop, so only the test's
        // step() calls advance frames.
        g.running = false;
        Thread.sleep(100);
        return g;
    }

    /** An empty board but for row 0, the cursor on columns 2 and 3 of it, the countdown over. */
    static GameScreen boardWithRow(byte[] row) throws Exception {
        GameScreen g = newGame(true);
        // 61 frames run the countdown out before the board is replaced.
        for (int i = 0; i < 61; i++) {
            g.step();
        }
        for (int i = 0; i < g.board.length; i++) {
            g.board[i] = i < row.length ? row[i] : -1;
        }
        g.cursorCol = 2;
        g.cursorRow = 0;
        return g;
    }

    @Test
    public void swapThatLinesUpThreeClearsAndScores() throws Exception {
        // Swapping columns 2 and 3 turns 1,1,2,1 into 1,1,1,2, so three 1s clear; 30 points for 3
        // cells, and cell 2 becomes empty (-1).
        GameScreen g = boardWithRow(new byte[] { 1, 1, 2, 1, 3, 0 });
        g.swap();
        for (int i = 0; i < 12; i++) {
            g.step();
        }
        assertEquals(3, g.cleared);
        assertEquals(30, g.getScore());
        assertEquals(-1, g.board[2]);
    }

    @Test
    public void swapThatLinesUpNothingScoresNothing() throws Exception {
        // After the swap the row reads 1,2,4,3,1,2 with no three alike, so cell 2 keeps the 4
        // moved into it.
        GameScreen g = boardWithRow(new byte[] { 1, 2, 3, 4, 1, 2 });
        g.swap();
        for (int i = 0; i < 12; i++) {
            g.step();
        }
        assertEquals(0, g.getScore());
        assertEquals(4, g.board[2]);
    }

    @Test
    public void risingStackEndsTheGameAndReturnsToTheLounge() throws Exception {
        GameScreen g = newGame(true);
        for (int i = 0; i < 61; i++) {
            g.step();
        }
        // At most 40 rounds, each raising the stack once and running 20 frames, until game over is
        // reached.
        for (int i = 0; i < 40 && !g.gameOver; i++) {
            g.advance();
            for (int j = 0; j < 20; j++) {
                g.step();
            }
        }
        assertTrue(g.gameOver);
        assertTrue(MessageDialog.active);
        // KEY_NUM5 answers the game-over dialog, which ends the game, clears Mid.game and sets
        // GameView.state to 3.
        g.handleKey(Canvas.KEY_NUM5);
        assertTrue(g.finished);
        assertNull(Mid.game);
        assertEquals(3, GameView.state);
    }

    @Test
    public void tutorialFilePlaysItsEventsOnTheBoard() throws Exception {
        GameScreen g = newGame(true);
        g.startTutorial(1);
        int dialogs = 0;
        int bestScore = 0;
        // At most 3000 frames while the tutorial runs; each dialog is answered with KEY_NUM5 so
        // the events continue, and the highest score seen is kept.
        for (int i = 0; i < 3000 && g.tutorial != null; i++) {
            g.step();
            bestScore = Math.max(bestScore, g.getScore());
            if (MessageDialog.active) {
                dialogs++;
                g.handleKey(Canvas.KEY_NUM5);
            }
        }
        assertEquals(4, dialogs);
        assertEquals(120, bestScore);
    }

    @Test
    public void savedGameReadsBackEqualThroughAChain() throws Exception {
        // the swap clears row 0's three 1s; row 1 falls and lines up three 2s: a chain
        GameScreen g = boardWithRow(new byte[] { 1, 1, 2, 1, 3, 0, 4, 2, 2, 0 });
        g.swap();
        boolean labelWritten = false;
        for (int i = 0; i < 40; i++) {
            g.step();
            // the board, the clearing Cells, the chain's Tile labels and the ScoreData
            byte[] saved = g.writeState();
            // The copy is read from the saved bytes and stopped like the original, and it must
            // write exactly the same bytes.
            GameScreen copy = new GameScreen(new DataInputStream(new ByteArrayInputStream(saved)));
            copy.running = false;
            assertArrayEquals(saved, copy.writeState());
            // At least one frame must hold chain labels, so their part of the saved state is
            // exercised.
            labelWritten |= g.labels.size() > 0;
        }
        assertTrue(labelWritten);
        // Six cells in all: three from the swap and three from the chain.
        assertEquals(6, g.cleared);
    }
    @Test
    public void tutorialLineWithAOneLetterFirstWordIsRead() throws Exception {
        java.io.File file = new java.io.File(new java.io.File(GameScreenTest.class.getResource("/GameScreenTest.class").toURI())
                .getParentFile(), "tutEvents9.txt");
        java.io.FileOutputStream out = new java.io.FileOutputStream(file);
        // CRLF-ended lines, the middle one a single letter with no argument.
        out.write("pause 5\r\nx\r\nmove r\r\n".getBytes("ISO-8859-1"));
        out.close();
        java.util.Vector events = new java.util.Vector();
        try {
            TutorialEvent.loadEvents(9, events);
        } finally {
            // Deleted in finally so the file does not remain beside the test classes if loading
            // throws.
            file.delete();
        }
        assertEquals(3, events.size());
        assertEquals(1, ((TutorialEvent) events.elementAt(2)).type);
    }
}
