/*
 * Paints one lounge message row whose layout depends on kind: 5 is a label with counts from the
 * static stats table, 7 is a centred wrapped body, 6 and 10 put the sender's name (10 also the
 * clan tag) before the body, and any other kind shows the clan tag and label beside a symbol.
 * getRowHeight and paint share the wrappedLines cache keyed by cachedWidth. getRowHeight also
 * stores rowHeight, which kind 5 and the default layout centre on, so heights should be asked
 * before painting. While animating, kinds 6 and 10 scroll text taller than viewHeight up and back.
 */
package com.altatro.redstar.client.Lounge;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.altatro.redstar.client.ui.BitmapFont;

final class MessageRow implements ListItem {

    public String label;
    public String body;
    public String clanTag;
    public String title;

    /**
     * When set, paint advances scrollTimer on each call and clips the body to its box; when clear,
     * the timer stands still and no clip is set.
     */
    boolean animating = false;
    boolean unread = false;
    int indent = 10;
    int spacing = 2;
    /**
     * Last height from getRowHeight; kind 5 and the default layout centre their content on it, so
     * it stays 0 until a height has been asked.
     */
    int rowHeight = 0;

    // cache for wrapped lines
    public Vector wrappedLines;
    /**
     * Width the cached lines were wrapped for; only a width change forces a rewrap, so edited body
     * or label text is not rewrapped until wrappedLines is set to null.
     */
    int cachedWidth = 0;
    /**
     * Counts animated paints of kinds 6 and 10; scrolling starts past 100 and the timer drops back
     * to 0 once the text has returned to the top.
     */
    int scrollTimer = 0;
    /**
     * Height the body of kinds 6 and 10 may show, less the name line when the name sits above;
     * taller text scrolls.
     */
    int viewHeight = 0;
    public int index;
    int kind = 0;
    PlayerRow player;

    /**
     * One pair of counts per index for kind 5 rows: [1] is shown in parentheses after the label
     * and [0] at the right edge when unread, so index must be 0 to 4.
     */
    static int[][] stats = new int[5][2];

    public MessageRow(String label, String body, int kind, int index,
                      PlayerRow player, String clanTag) {
        this.kind = kind;
        this.label = label;
        this.body = body;
        this.index = index;
        this.player = player;
        this.clanTag = clanTag;
    }

    public final void paint(Graphics g, int x, int y, int width, int index, int mode) {

        // Half the spacing goes above the content; getRowHeight adds the full spacing to the
        // height.
        int originY = y + spacing / 2;
        int drawX = x + indent / 2;
        int drawWidth = width - indent;

        switch (kind) {
            case 5: {
                // label with count, optional value at the right
                int originRight = drawX + drawWidth;
                LoungeScreen.bodyFont2.drawStringAligned(g,
                        label + " (" + stats[this.index][1] + ")",
                        drawX, originY + rowHeight / 2,
                        Graphics.LEFT | Graphics.VCENTER);

                if (unread) {
                    // The return value of drawStringAligned is used as the drawn width, so
                    // countLeft is where the right-aligned count starts; the symbol sits one pixel
                    // clear of it.
                    int countLeft = originRight
                            - LoungeScreen.bodyFont2.drawStringAligned(g,
                                "" + stats[this.index][0],
                                originRight, originY + rowHeight / 2,
                                Graphics.RIGHT | Graphics.VCENTER);
                    int symbolX = countLeft - (LoungeScreen.fontSymbol.charWidth('\u0011') + 1);
                    LoungeScreen.fontSymbol.drawChar(g, '\u0011',
                            symbolX + 1,
                            originY + rowHeight / 2 - LoungeScreen.fontSymbol.lineHeight / 2);
                }
                break;
            }
            case 7: {
                // centered text
                int centerX = drawX + drawWidth / 2;
                // Same width key that getRowHeight uses for kind 7 (width minus indent), so lines
                // wrapped there are reused here.
                if (wrappedLines == null || cachedWidth != drawWidth) {
                    wrappedLines = LoungeScreen.fontTitle.wrapText(body, drawWidth);
                    cachedWidth = drawWidth;
                }
                LoungeScreen.fontTitle.drawLines(g, wrappedLines, centerX, originY,
                        Graphics.HCENTER | Graphics.TOP);
                break;
            }
            case 6:
            case 10: {
                // message with sender prefix
                int baseLineY = originY + LoungeScreen.bodyFont2.lineHeight / 2;
                String prefix;
                if (10 == kind) {
                    prefix = (clanTag != null
                            ? "(" + clanTag + ") " : "") + player.playerName + ": ";
                } else {
                    prefix = player.playerName + ": ";
                }

                int nameWidth = LoungeScreen.bodyFont2.drawStringAligned(g, prefix,
                        drawX, baseLineY, Graphics.LEFT | Graphics.VCENTER);

                int textIndent = 0;
                boolean nameAbove = false;
                // The prefix stays inline only when narrower than half the row: with drawWidth 170
                // a 60-pixel prefix indents the body by 60, while a 90-pixel one moves the body
                // down a line, indented 10. getRowHeight makes the same test so the heights agree.
                if (nameWidth < drawWidth / 2) {
                    textIndent = nameWidth;
                } else {
                    // prefix too wide: text starts on the next line
                    nameWidth = 10;
                    textIndent = 10;
                    nameAbove = true;
                    baseLineY += LoungeScreen.bodyFont2.lineHeight;
                }
                drawX += textIndent;

                // wrap the body beside the prefix
                if (wrappedLines == null || cachedWidth != drawWidth) {
                    wrappedLines = LoungeScreen.fontTitle.wrapText(body, drawWidth - nameWidth);
                    cachedWidth = drawWidth;
                }

                // Raises the text by half a title line so its first line centres on the prefix's
                // line.
                baseLineY -= LoungeScreen.fontTitle.lineHeight / 2;

                // scroll text that doesn't fit, pause at the end, then scroll back
                int scrollY = 0;
                if (animating) scrollTimer++;
                int available = viewHeight
                        - (nameAbove ? LoungeScreen.bodyFont2.lineHeight : 0);
                int totalText = wrappedLines.size() * LoungeScreen.fontTitle.lineHeight;
                // Nothing moves for the first 100 ticks. Then the offset (timer-100)/4 grows a
                // pixel every four ticks up to the overflow, holds for 50 steps and falls back a
                // pixel per step. With 20 pixels of overflow the bottom is reached at tick 180,
                // held until 383, and the top is back at tick 460, where the timer resets.
                if (scrollTimer > 100 && totalText > available) {
                    if ((scrollTimer - 100) / 4 <= totalText - available) {
                        scrollY = (scrollTimer - 100) / 4;
                    } else if ((scrollTimer - 100) / 4 > (totalText - available) + 50) {
                        scrollY = (totalText - available) - ((scrollTimer - 100) / 4 - ((totalText - available) + 50));
                        if (scrollY == 0) scrollTimer = 0;
                    } else {
                        scrollY = totalText - available;
                    }
                }

                // The caller's clip is saved so the narrower body clip can be undone after
                // drawing; this happens only while animating.
                int clipX = 0, clipY = 0, clipW = 0, clipH = 0;
                if (animating) {
                    clipX = g.getClipX();
                    clipY = g.getClipY();
                    clipW = g.getClipWidth();
                    clipH = g.getClipHeight();
                    // The clip covers the body column from drawX and starts below the name line
                    // when the name sits above, so scrolled lines stay inside the row.
                    g.setClip(drawX, y + (nameAbove ? LoungeScreen.bodyFont2.lineHeight : 0),
                            drawWidth - nameWidth,
                            viewHeight - (nameAbove ? LoungeScreen.bodyFont2.lineHeight : 0));
                }
                LoungeScreen.fontTitle.drawLines(g, wrappedLines, drawX, baseLineY - scrollY,
                        Graphics.LEFT | Graphics.TOP);
                if (animating) {
                    g.setClip(clipX, clipY, clipW, clipH);
                }
                break;
            }
            default: {
                BitmapFont font = LoungeScreen.bodyFont2;
                if (kind != 6) {
                    int symbolWidth;
                    // The symbol is drawn only for unread rows, but its room is kept either way so
                    // the text does not shift when the state changes.
                    if (unread) {
                        symbolWidth = LoungeScreen.fontSymbol.drawChar(g, '\u0011',
                                drawX + 1, originY + rowHeight / 2 - LoungeScreen.fontSymbol.lineHeight / 2);
                    } else {
                        symbolWidth = LoungeScreen.fontSymbol.charWidth('\u0011');
                    }
                    // getRowHeight subtracts charWidth plus one, so the cached lines match when
                    // the drawn width equals charWidth.
                    drawWidth -= symbolWidth + 1;
                    drawX += LoungeScreen.fontSymbol.charWidth('\u0011') + 1;
                }
                if (wrappedLines == null || cachedWidth != drawWidth) {
                    wrappedLines = font.wrapText(clanTag + " " + label, drawWidth);
                    cachedWidth = drawWidth;
                }
                font.drawLines(g, wrappedLines, drawX, originY,
                        Graphics.LEFT | Graphics.TOP);
                break;
            }
        }
    }

    /**
     * The height is spacing plus content and is stored in rowHeight for paint. As a side effect it
     * fills wrappedLines, using the same width keys as paint.
     */
    public final int getRowHeight(int width) {
        int h = spacing;
        int textWidth = width - indent;
        if (kind == 5) {
            // Kind 5 is one line, as tall as the taller of the two fonts it mixes.
            h += LoungeScreen.bodyFont2.lineHeight > LoungeScreen.fontSymbol.lineHeight
                    ? LoungeScreen.bodyFont2.lineHeight : LoungeScreen.fontSymbol.lineHeight;
        } else if (kind == 6 || kind == 10) {
            boolean nameAbove = false;
            String prefix;
            if (10 == kind) {
                prefix = (clanTag != null
                        ? "(" + clanTag + ") " : "") + player.playerName + ": ";
            } else {
                prefix = player.playerName + ": ";
            }
            int nameWidth = LoungeScreen.bodyFont2.stringWidth(prefix);
            if (nameWidth >= textWidth / 2) {
                nameWidth = 10;
                nameAbove = true;
            }
            if (wrappedLines == null || cachedWidth != textWidth) {
                wrappedLines = LoungeScreen.fontTitle.wrapText(body, textWidth - nameWidth);
                cachedWidth = textWidth;
            }
            // A one-line message is one body-font line high, plus another when the name sits
            // above, and returns early with that value in rowHeight.
            if (wrappedLines.size() == 1) {
                rowHeight = h + LoungeScreen.bodyFont2.lineHeight;
                if (nameAbove) rowHeight += LoungeScreen.bodyFont2.lineHeight;
                return rowHeight;
            }
            int lineHeight = LoungeScreen.bodyFont2.lineHeight;
            // The height covers all title lines plus half a body line less half a title line,
            // matching paint's start point. The value is only temporary, since rowHeight is
            // overwritten with the total at the end.
            rowHeight = (wrappedLines.size() * LoungeScreen.fontTitle.lineHeight
                    + lineHeight / 2) - LoungeScreen.fontTitle.lineHeight / 2;
            h += rowHeight;
            if (nameAbove) h += LoungeScreen.bodyFont2.lineHeight;
        } else if (kind == 7) {
            if (wrappedLines == null || cachedWidth != textWidth) {
                wrappedLines = LoungeScreen.fontTitle.wrapText(body, textWidth);
                cachedWidth = textWidth;
            }
            h += wrappedLines.size() * LoungeScreen.fontTitle.lineHeight;
        } else {
            BitmapFont font = LoungeScreen.bodyFont2;
            textWidth -= LoungeScreen.fontSymbol.charWidth('\u0011') + 1;
            if (wrappedLines == null || cachedWidth != textWidth) {
                wrappedLines = font.wrapText(clanTag + " " + label, textWidth);
                cachedWidth = textWidth;
            }
            int lineHeight = font.lineHeight;
            // A single line sits beside the symbol, so it takes the symbol's height when that is
            // taller; two or more lines use only the font height.
            if (wrappedLines.size() == 1
                    && LoungeScreen.fontSymbol.lineHeight > font.lineHeight) {
                lineHeight = LoungeScreen.fontSymbol.lineHeight;
            }
            h += wrappedLines.size() * lineHeight;
        }
        rowHeight = h;
        return h;
    }

    /**
     * Rows are equal when their index fields match, whatever their text; any other object, null
     * included, is unequal.
     */
    public final boolean equals(Object other) {
        try {
            if (!(other instanceof MessageRow)) {
                return false;
            }
            MessageRow row = (MessageRow) other;
            if (row.index != index) {
                return false;
            }
        } catch (Throwable t) {
            return false;
        }
        return true;
    }
}
