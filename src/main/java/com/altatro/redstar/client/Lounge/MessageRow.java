package com.altatro.redstar.client.Lounge;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.altatro.redstar.client.ui.BitmapFont;

final class MessageRow implements ListItem {

    public String label;
    public String body;
    public String clanTag;
    public String title;

    boolean animating = false;
    boolean showCounter = false;
    int indent = 10;
    int spacing = 2;
    int lineGap = 0;

    // cache for wrapped lines
    public Vector wrappedLines;
    int cachedWidth = 0;
    int scrollTimer = 0;
    int viewHeight = 0;
    public int index;
    int kind = 0;
    PlayerRow player;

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

        int originY = y + spacing / 2;
        int drawX = x + indent / 2;
        int drawWidth = width - indent;

        switch (kind) {
            case 5: {
                // label with count, optional value at the right
                int originRight = drawX + drawWidth;
                LoungeScreen.bodyFont2.drawStringAligned(g,
                        label + " (" + stats[this.index][1] + ")",
                        drawX, originY + lineGap / 2,
                        Graphics.LEFT | Graphics.VCENTER);

                if (showCounter) {
                    int timeRight = originRight
                            - LoungeScreen.bodyFont2.drawStringAligned(g,
                                "" + stats[this.index][0],
                                originRight, originY + lineGap / 2,
                                Graphics.RIGHT | Graphics.VCENTER);
                    int timeX = timeRight - (LoungeScreen.fontSymbol.charWidth('\u0011') + 1);
                    LoungeScreen.fontSymbol.drawChar(g, '\u0011',
                            timeX + 1,
                            originY + lineGap / 2 - LoungeScreen.fontSymbol.lineHeight / 2);
                }
                break;
            }
            case 7: {
                // centered text
                int circleCx = drawX + drawWidth / 2;
                if (wrappedLines == null || cachedWidth != drawWidth) {
                    wrappedLines = LoungeScreen.fontTitle.wrapText(body, drawWidth);
                    cachedWidth = drawWidth;
                }
                LoungeScreen.fontTitle.drawLines(g, wrappedLines, circleCx, originY,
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

                int curnameWidth = 0;
                boolean icon = false;
                if (nameWidth < drawWidth / 2) {
                    curnameWidth = nameWidth;
                } else {
                    // prefix too wide: text starts on the next line
                    nameWidth = 10;
                    curnameWidth = 10;
                    icon = true;
                    baseLineY += LoungeScreen.bodyFont2.lineHeight;
                }
                drawX += curnameWidth;

                // wrap the body beside the prefix
                if (wrappedLines == null || cachedWidth != drawWidth) {
                    wrappedLines = LoungeScreen.fontTitle.wrapText(body, drawWidth - nameWidth);
                    cachedWidth = drawWidth;
                }

                baseLineY -= LoungeScreen.fontTitle.lineHeight / 2;

                // scroll text that doesn't fit, pause at the end, then scroll back
                int p = 0;
                if (animating) scrollTimer++;
                int available = viewHeight
                        - (icon ? LoungeScreen.bodyFont2.lineHeight : 0);
                int totalText = wrappedLines.size() * LoungeScreen.fontTitle.lineHeight;
                if (scrollTimer > 100 && totalText > available) {
                    if ((scrollTimer - 100) / 4 <= totalText - available) {
                        p = (scrollTimer - 100) / 4;
                    } else if ((scrollTimer - 100) / 4 > (totalText - available) + 50) {
                        p = (totalText - available) - ((scrollTimer - 100) / 4 - ((totalText - available) + 50));
                        if (p == 0) scrollTimer = 0;
                    } else {
                        p = totalText - available;
                    }
                }

                int cxc = 0, cyc = 0, cww = 0, chh = 0;
                if (animating) {
                    cxc = g.getClipX();
                    cyc = g.getClipY();
                    cww = g.getClipWidth();
                    chh = g.getClipHeight();
                    g.setClip(drawX, y + (icon ? LoungeScreen.bodyFont2.lineHeight : 0),
                            drawWidth - nameWidth,
                            viewHeight - (icon ? LoungeScreen.bodyFont2.lineHeight : 0));
                }
                LoungeScreen.fontTitle.drawLines(g, wrappedLines, drawX, baseLineY - p,
                        Graphics.LEFT | Graphics.TOP);
                if (animating) {
                    g.setClip(cxc, cyc, cww, chh);
                }
                break;
            }
            default: {
                BitmapFont font = LoungeScreen.bodyFont2;
                if (kind != 6) {
                    int symbolWidth;
                    if (showCounter) {
                        symbolWidth = LoungeScreen.fontSymbol.drawChar(g, '\u0011',
                                drawX + 1, originY + lineGap / 2 - LoungeScreen.fontSymbol.lineHeight / 2);
                    } else {
                        symbolWidth = LoungeScreen.fontSymbol.charWidth('\u0011');
                    }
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

    public final int getRowHeight(int width) {
        int h = spacing;
        int iconW = width - indent;
        if (kind == 5) {
            h += LoungeScreen.bodyFont2.lineHeight > LoungeScreen.fontSymbol.lineHeight
                    ? LoungeScreen.bodyFont2.lineHeight : LoungeScreen.fontSymbol.lineHeight;
        } else if (kind == 6 || kind == 10) {
            boolean icon = false;
            String prefix;
            if (10 == kind) {
                prefix = (clanTag != null
                        ? "(" + clanTag + ") " : "") + player.playerName + ": ";
            } else {
                prefix = player.playerName + ": ";
            }
            int nameWidth = LoungeScreen.bodyFont2.stringWidth(prefix);
            if (nameWidth >= iconW / 2) {
                nameWidth = 10;
                icon = true;
            }
            if (wrappedLines == null || cachedWidth != iconW) {
                wrappedLines = LoungeScreen.fontTitle.wrapText(body, iconW - nameWidth);
                cachedWidth = iconW;
            }
            if (wrappedLines.size() == 1) {
                lineGap = h + LoungeScreen.bodyFont2.lineHeight;
                if (icon) lineGap += LoungeScreen.bodyFont2.lineHeight;
                return lineGap;
            }
            int selectionHeight = LoungeScreen.bodyFont2.lineHeight;
            lineGap = (wrappedLines.size() * LoungeScreen.fontTitle.lineHeight
                    + selectionHeight / 2) - LoungeScreen.fontTitle.lineHeight / 2;
            h += lineGap;
            if (icon) h += LoungeScreen.bodyFont2.lineHeight;
        } else if (kind == 7) {
            if (wrappedLines == null || cachedWidth != iconW) {
                wrappedLines = LoungeScreen.fontTitle.wrapText(body, iconW - 0);
                cachedWidth = iconW;
            }
            h += wrappedLines.size() * LoungeScreen.fontTitle.lineHeight;
        } else {
            BitmapFont font = LoungeScreen.bodyFont2;
            iconW -= LoungeScreen.fontSymbol.charWidth('\u0011') + 1;
            if (wrappedLines == null || cachedWidth != iconW) {
                wrappedLines = font.wrapText(clanTag + " " + label, iconW);
                cachedWidth = iconW;
            }
            int selectionHeight = font.lineHeight;
            if (wrappedLines.size() == 1
                    && LoungeScreen.fontSymbol.lineHeight > font.lineHeight) {
                selectionHeight = LoungeScreen.fontSymbol.lineHeight;
            }
            h += wrappedLines.size() * selectionHeight;
        }
        lineGap = h;
        return h;
    }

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
