/*
 * Paints one score-table row from a shared Vector of cells. Element 1 is a Byte that picks a
 * numeric (0) or a text score. Row r reads four cells from 6+4r: an Integer for the first column,
 * the name, the score and a Byte flag index. Column widths come from the static header strings
 * measured in bodyFont2. getRowHeight sets the rowHeight that paint draws with, and the static
 * font and effects must be set before either is called.
 */
package com.altatro.redstar.client.Lounge;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.altatro.redstar.client.ui.BitmapFont;

/**
 * One entry of the score table.  Values are read from the shared cell
 * vector, four cells per row starting at offset 6.
 */
final class ScoreRow implements ListItem {

    int padding = 2;

    Vector cells;
    int rowIndex;
    boolean highlighted = false;

    /**
     * Counts this row's own paints and drives the blink in mode 1.
     */
    int frameCounter = 0;
    int rowHeight = 0;

    static BitmapFont font;
    static LoungeScreen effects;
    static String playerHeader;
    static String rankHeader;
    static String flagHeader;

    public ScoreRow(Vector cells, int rowIndex, boolean highlighted) {
        this.rowIndex = rowIndex;
        this.cells = cells;
        this.highlighted = highlighted;
    }

    public final void paint(Graphics g, int x, int y, int width, int index, int mode) {
        frameCounter++;

        // background
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        int bg = 0;
        if (highlighted) {
            // Effects fire at both ends of a highlighted row once every 100 screen frames, offset
            // by index*5 so the rows take turns: row 2 fires when the counter is 10, 110, 210.
            // Rows from index 20 up never match.
            boolean firePhase = (LoungeScreen.frameCounter % 100) == (index * 5);
            if (firePhase) {
                effects.spawnEffect(x + 5, y + rowHeight / 2, 0, 5);
                effects.spawnEffect((x + width) - 5, y + rowHeight / 2, 0, 5);
            }
            bg = 0xff6f00;
        }
        // Mode 2 stripes plain rows in two shades by parity. Mode 1 blinks every row, with the
        // colour on for five of each ten paints. A highlighted row in mode 2 keeps its highlight
        // colour.
        if (mode == 2 && !highlighted) {
            bg = (index % 2 == 0) ? 0xdf8c00 : 0xdfc000;
        } else if (mode == 1 && (frameCounter % 10) > 4) {
            if (highlighted) {
                bg = (index % 2 == 0) ? 0xeeb000 : 0xee8c00;
            } else {
                bg = (index % 2 == 0) ? 0xc10835 : 0x902020;
            }
        }
        g.setColor(bg);
        // A value of 0 means no background, so nothing is filled.
        if (bg != 0) g.fillRect(x, y, width, rowHeight);

        g.setColor(0xbbbbbb);
        g.drawLine(x, y + rowHeight + 1, x + width, y + rowHeight + 1);
        g.setColor(0x648164);

        int curX = x;
        int curY = y + rowHeight / 2 - font.lineHeight / 2;

        // first column, right aligned
        int scoreColW = LoungeScreen.bodyFont2.stringWidth(rankHeader) + 2;
        int leadValue = ((Integer) cells.elementAt(rowIndex * 4 + 6 + 0)).intValue();
        font.drawStringAligned(g, "" + leadValue, curX + scoreColW - 5, curY,
                Graphics.RIGHT | Graphics.TOP);

        curX += scoreColW;
        g.drawLine(curX, y, curX, y + rowHeight - 1);

        // second column
        curX += 4;
        curX += LoungeScreen.bodyFont2.stringWidth(flagHeader) + 2;
        g.drawLine(curX, y, curX, y + rowHeight - 1);

        // icon centered in the second column
        g.clipRect(curX - LoungeScreen.bodyFont2.stringWidth(flagHeader) / 2 - 11,
                   y + rowHeight / 2 - 8, 22, 16);
        Byte flagIndex = ((Byte) cells.elementAt(rowIndex * 4 + 6 + 3));
        if (flagIndex.byteValue() != -1) {
            g.drawImage(LoungeScreen.flagsImage,
                        (curX - LoungeScreen.bodyFont2.stringWidth(flagHeader) / 2) - 11 - (flagIndex.byteValue() * 22),
                        y + rowHeight / 2 - 8,
                        Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(clipX, clipY, clipW, clipH);

        // name
        curX += 4;
        String nameVal = (String) cells.elementAt(rowIndex * 4 + 6 + 1);
        int nameW = font.stringWidth(nameVal);
        int maxW = font.stringWidth(playerHeader);
        int elW = font.stringWidth("...");
        // The name is trimmed until it plus "..." fits the width of playerHeader in the table
        // font.
        if (nameW > maxW - elW) {
            while (nameW > maxW - elW) {
                nameVal = nameVal.substring(0, nameVal.length() - 1);
                nameW = font.stringWidth(nameVal);
            }
            nameVal = nameVal + "...";
        }
        font.drawStringAligned(g, nameVal, curX + scoreColW / 5, curY,
                Graphics.LEFT | Graphics.TOP);
        curX += LoungeScreen.bodyFont2.stringWidth(playerHeader);
        g.drawLine(curX, y, curX, y + rowHeight - 1);

        // right-aligned score, numeric or text depending on the table type
        String scoreVal;
        // Element 1 holds one score type for the whole table: 0 means each score cell is an
        // Integer, anything else a String.
        byte mark = ((Byte) cells.elementAt(1)).byteValue();
        if (mark == 0) {
            int numericScore = ((Integer) cells.elementAt(rowIndex * 4 + 6 + 2)).intValue();
            scoreVal = String.valueOf(numericScore);
        } else {
            scoreVal = (String) cells.elementAt(rowIndex * 4 + 6 + 2);
        }
        font.drawStringAligned(g, scoreVal, x + width - 5, curY,
                Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Tall enough for a flag or a line of text, whichever is taller. rowHeight leaves out the
     * padding and is the height paint fills and centres on.
     */
    public final int getRowHeight(int width) {
        rowHeight = LoungeScreen.flagsImage.getHeight() > font.lineHeight
                ? LoungeScreen.flagsImage.getHeight() : font.lineHeight;
        return rowHeight + padding;
    }
}
