/*
 * Checks bitmap font drawing and wrapping on the emulated device, started once for the class. The
 * pixel test draws into a black off-screen image and counts lit pixels inside and outside the box
 * of the reported width and line height. The other tests check wrapText's entries around a
 * newline, reading a resource whose lines end in a line feed alone, and the width returned by
 * system-font drawing at left and right anchors.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.altatro.redstar.TestDevice;
import com.altatro.redstar.client.Lounge.LoungeScreen;
import com.altatro.redstar.client.ui.BitmapFont;
import com.altatro.redstar.client.ui.ResourceLines;

public class FontTest {

    @BeforeClass
    public static void device() throws Exception {

        TestDevice.start();
        // Polls every 50 ms for at most 200 rounds, about 10 seconds, until the lounge's body font
        // is set; the loop ends after that even if it is still null.
        for (int i = 0; i < 200 && LoungeScreen.bodyFont2 == null; i++) {
            Thread.sleep(50);
        }
    }

    /** Draws on black and counts the lit pixels inside and right of the drawn width. */
    static int[] litInsideAndOutside(BitmapFont font, String text) {
        Image image = Image.createImage(200, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 200, 40);
        // Drawn with its top-left at (2, 2); the returned width must match stringWidth, since that
        // width bounds the inside box below.
        int width = font.drawStringAligned(g, text, 2, 2, Graphics.TOP | Graphics.LEFT);
        assertEquals(font.stringWidth(text), width);
        int[] pixels = new int[200 * 40];
        image.getRGB(pixels, 0, 200, 0, 0, 200, 40);
        int[] lit = new int[2];
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 200; x++) {
                // The alpha byte is masked off, so only a pixel whose colour differs from the
                // black fill counts as lit.
                if ((pixels[y * 200 + x] & 0xffffff) != 0) {
                    // Index 0 counts a pixel inside x < 2 + width and y < 2 + lineHeight, a box
                    // that includes the 2-pixel margin; for a width of 12, columns 0 to 13 are
                    // inside and column 14 onward is outside.
                    lit[x < 2 + width && y < 2 + font.lineHeight ? 0 : 1]++;
                }
            }
        }
        return lit;
    }

    @Test
    public void gameAndLoungeFontsDrawTheirGlyphs() {
        int[] game = litInsideAndOutside(Mid.smallFont, "AB");
        int[] lounge = litInsideAndOutside(LoungeScreen.bodyFont2, "Lounge");
        assertTrue(game[0] > 0 && lounge[0] > 0);
        // Neither font may light any pixel beyond its reported width or line height.
        assertEquals(0, game[1] + lounge[1]);
    }

    @Test
    public void wrappingKeepsTheWordBeforeANewlineOnItsLine() {
        java.util.Vector lines = Mid.smallFont.wrapText("one two\nthree four", 200);
        // Four entries are expected, with the two text lines at indices 2 and 3, split at the
        // newline even though both would fit in 200 pixels.
        assertEquals(4, lines.size());
        assertEquals("one two", lines.elementAt(2));
        assertEquals("three four", lines.elementAt(3));
    }

    @Test(timeout = 10000)
    public void resourceWithoutCarriageReturnsIsReadToItsEnd() {
        // the emulator's device file ends its lines with a line feed alone
        assertTrue(new ResourceLines("/org/microemu/device/resizable/device.xml").lines != null);
    }

    @Test
    public void systemFontDrawingReturnsTheWidthAtAnyX() throws Throwable {
        BitmapFont font = new BitmapFont("/smallFont.png", "AB", new int[] { 0, 8 }, 0, 5);
        font.setSystemFont(true);
        Graphics g = Image.createImage(200, 40).getGraphics();
        assertEquals(font.stringWidth("AB"), font.drawStringAligned(g, "AB", 20, 2, Graphics.TOP | Graphics.LEFT));
        // With a RIGHT anchor at x = 100, the returned value is still the string's width, not an
        // end position.
        assertEquals(font.stringWidth("AB"), font.drawStringAligned(g, "AB", 100, 2, Graphics.TOP | Graphics.RIGHT));
        assertEquals(font.stringWidth("A"), font.drawChar(g, 'A', 20, 2));
    }
}
