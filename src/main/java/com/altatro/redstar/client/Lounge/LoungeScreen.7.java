package com.altatro.redstar.client.Lounge;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.altatro.redstar.client.extra.PixelFilter;
import com.altatro.redstar.client.ui.BitmapFont;
import com.altatro.redstar.client.ui.ProgressBar;

// Lounge screen: draws its panels and popups, runs the spark effects and handles taps.
public final class LoungeScreen implements PixelFilter {
    LoungeController game;
    Texts font;
    public static BitmapFont bodyFont;
    public static BitmapFont titleFont;
    public static BitmapFont fontSymbol;
    public static BitmapFont bodyFont2;
    public static BitmapFont hintFont;
    int currentIndex;
    String[] firstNames;
    String[] itemHints;
    String[] extraNames;
    String[] extraHints;
    String caption;
    Image overlayImage = null;
    Image shadowImage = null;
    Image headerImage;
    Image footerImage;
    Image buttonImage;
    Image buttonPressedImage;
    Image arrowImage;
    Image tabImage;
    Image tabSelectedImage;
    Image bubbleImage;
    Image badgeImage;
    Image frameImage;
    Image cursorImage;
    Image avatarImage = null;
    static Image starImage = null;
    Image tileImage = null;
    Image borderImage;
    Image[] iconFrames = null;
    static Image[] sharedIcons;
    int bottomY;
    int headerY;
    int scrollOffset = 0;
    int rowCount = 8;
    InputField headerBox = null;
    ListView leftList = null;
    ListView commandList = null;
    ProgressBar popupBox;
    Vector entries = null;
    boolean pendingRefresh = false;
    Vector extraItems;
    boolean hasDetail = false;
    boolean blocked = false;
    long pollInterval = 5000L;
    boolean refreshRequested = false;
    boolean optionsOpen = false;
    String errorText;
    Vector infoLines;
    Vector listLines;
    ProgressBar layout;
    Image[] statusIcons;
    static int[] colorTable;
    byte[] imageData;
    String statusText = null;
    boolean statusShown = false;
    ProgressBar infoPanel;
    String title;
    String subtitle;
    Vector pendingItems = new Vector<>();
    Vector recentItems = new Vector<>();
    boolean flagDisabled = false;
    int listMode = 2;
    int currentMode = idleMode;
    static int listStart = 0;
    static int listCursor = 0;
    static int listLimit = 10;
    static int horizontalMargin = 3;
    static int topY;
    static int boxHeight;
    boolean paused = false;
    static int tickCount = 0;
    int screenWidth;
    int screenHeight;
    int gap2 = 2;
    int particleCount = 50;
    int particleLife = 9;
    int[][] cellTable;
    int particleNext = 0;
    private Image[] sparkImages = new Image[3];
    Random random = new Random();
    Vector helpLinesWrapped;
    ListView keypad;
    boolean disabled = false;
    boolean flagLeftBlocked = false;
    boolean flagRightBlocked = false;
    boolean confirmEnabled = false;
    boolean flagDrag = false;
    boolean backPending = false;

    /**
     * Draws the invitation panel centred on screen: a header picked by status, the item name, an
     * optional 22x16 icon cell plus a label, then either detail text, the countdown with its wait
     * notice, or the countdown with two choices. Each section is separated by lines.
     */
    private void drawStatusPanel(Graphics g) {
        game.invites.panel.drawAt(g, screenWidth / 2 - game.invites.panel.width / 2, screenHeight / 2 - game.invites.panel.height / 2);
        int top = game.invites.panel.top;
        int left = game.invites.panel.left;
        left += 2;
        top += gap2;
        String header = null;
        if (game.invites.status == 0) header = font.textAL;
        else header = font.textAM;
        titleFont.drawStringAligned(g, header, screenWidth / 2, game.invites.panel.titleY + game.invites.panel.padY / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(game.invites.panel.colorAt(5));
        g.drawLine(game.invites.panel.left, top, game.invites.panel.left + game.invites.panel.innerWidth, top);
        top += gap2 + 1;
        bodyFont.drawStringAligned(g, game.invites.item.name, screenWidth / 2, top, Graphics.TOP | Graphics.HCENTER);
        top += bodyFont.lineHeight;
        int labelW = 0;
        int totalW = (game.invites.item.iconIndex != -1) ? 22 : 0;
        if (game.invites.item.charCode != ' ') {
            labelW = bodyFont2.stringWidth(" " + game.getLabel(game.invites.item.charCode));
            totalW += labelW;
        }
        boolean b = false;
        if (game.invites.item.iconIndex != -1) {
            g.setClip(screenWidth / 2 - totalW / 2, top, 22, 16);
            // starImage is a strip of 22-pixel cells. Shifting it by iconIndex * 22 inside the
            // clip shows only that cell.
            g.drawImage(starImage, screenWidth / 2 - totalW / 2 - game.invites.item.iconIndex * 22, top, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, screenWidth, screenHeight);
            b = true;
        }
        if (game.invites.item.charCode != ' ') {
            b = true;
            bodyFont2.drawStringAligned(g, " " + game.getLabel(game.invites.item.charCode), screenWidth / 2 - totalW / 2 + totalW - labelW, top + 8, Graphics.VCENTER | Graphics.LEFT);
        }
        if (b) {
            // The icon row is 16 pixels tall, centred on top + 8, so it advances by at least 16 or
            // by enough to fit a taller label.
            int h = 16 > bodyFont2.lineHeight ? 16 : (8 + bodyFont2.lineHeight / 2);
            top += h;
        }
        top += gap2;
        g.setColor(game.invites.panel.colorAt(5));
        g.drawLine(game.invites.panel.left, top, game.invites.panel.left + game.invites.panel.innerWidth, top);
        top += gap2 + 1;
        boolean bool = false;
        if (game.invites.showDetail) {
            top += bodyFont2.lineHeight;
            String bio = font.textAN;
            if (game.invites.showTimer) {
                bio = header + " " + font.textAO;
            } else if (game.invites.showCount) {
                bio = header + " " + font.textAP;
            }
            bool = true;
            bodyFont2.drawStringAligned(g, bio, left, top, Graphics.TOP | Graphics.LEFT);
            top += bodyFont2.lineHeight * 2;
            bodyFont2.drawStringAligned(g, font.textAQ, left, top, Graphics.TOP | Graphics.LEFT);
        } else {
            long now = System.currentTimeMillis();
            // Whole seconds remaining; this goes negative once the timeout has passed.
            long timeLeft = (game.invites.startTime + game.invites.timeoutMs - now) / 1000;
            if (game.invites.running) {
                if (!game.invites.finished) {
                    bool = true;
                    bodyFont2.drawStringAligned(g, font.textAR, left, top, Graphics.TOP | Graphics.LEFT);
                    top += bodyFont2.lineHeight;
                    bodyFont2.drawStringAligned(g, "" + timeLeft + " " + font.textAS, left, top, Graphics.TOP | Graphics.LEFT);
                    top += bodyFont2.lineHeight * 2;
                    bodyFont2.drawStringAligned(g, font.textAQ, left, top, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                if (!game.invites.finished) {
                    bool = true;
                    bodyFont2.drawStringAligned(g, "" + timeLeft + " " + font.textAS, left, top, Graphics.TOP | Graphics.LEFT);
                    top += bodyFont2.lineHeight * 2;
                    int iw = 0;
                    String choice = "";
                    if (game.invites.selectedOption == 0) {
                        iw = fontSymbol.drawChar(g, '\u001F', left, top + bodyFont2.lineHeight / 2 - fontSymbol.lineHeight / 2);
                        choice = font.textAD;
                    } else {
                        iw = fontSymbol.charWidth('\u001F');
                        choice = font.textAD;
                    }
                    bodyFont2.drawStringAligned(g, choice, left + iw, top, Graphics.TOP | Graphics.LEFT);
                    top += bodyFont2.lineHeight;
                    iw = 0;
                    choice = "";
                    if (game.invites.selectedOption == 1) {
                        iw = fontSymbol.drawChar(g, '\u001F', left, top + bodyFont2.lineHeight / 2 - fontSymbol.lineHeight / 2);
                        choice = font.textAU;
                    } else {
                        iw = fontSymbol.charWidth('\u001F');
                        choice = font.textAU;
                    }
                    bodyFont2.drawStringAligned(g, choice, left + iw, top, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Any branch that drew nothing falls back to the header with textAT, plus a line that
        // blinks, visible 5 out of every 10 ticks.
        if (!bool) {
            bodyFont2.drawStringAligned(g, header + " " + font.textAT, left, top, Graphics.TOP | Graphics.LEFT);
            top += bodyFont2.lineHeight;
            // blinking line
            if (tickCount % 10 > 4) bodyFont2.drawStringAligned(g, font.textH, left, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawTitleFrame(Graphics g2) {
        drawFrame(g2, caption);
        int x = horizontalMargin, y = topY;
        g2.setColor(0xBBBBBB);
        g2.drawRoundRect(x, y, screenWidth - 2 * horizontalMargin, boxHeight, 6, 6);
        bodyFont2.flushDrawing(g2);
        if (!disabled && !game.invites.active) {
            drawSoftKeys(g2, font.textF, null, null);
        }
    }

    private void drawMessageScreen(Graphics g) {
        String lbl = font.textT;
        if (hasDetail) {
            lbl = font.textU;
        }
        drawFrame(g, lbl);
        commandList.paint(g, 0xCB4949, 0x812828, 0xC16D3F, true);
        String desc = "";
        if (game.busy) {
            desc = font.textX;
            int l = bodyFont.stringWidth(desc);
            // animated dots while waiting
            if (LoungeController.instanceCount % 40 > 10) desc += ".";
            if (LoungeController.instanceCount % 40 > 20) desc += ".";
            if (LoungeController.instanceCount % 40 > 30) desc += ".";
            bodyFont.drawStringAligned(g, desc, screenWidth / 2 - l / 2, screenHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        } else {
            if (commandList.items.size() == 0) {
                // The wrapped empty-list text is computed once and cached in extraItems.
                if (extraItems == null)
                    extraItems = bodyFont2.wrapText(font.textS, commandList.width - commandList.padX);
                int y = commandList.top + bodyFont.lineHeight;
                bodyFont2.drawLines(g, extraItems, commandList.left + commandList.padX / 2, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        String left = null, mid = null, right = null;
        if (commandList.items.size() > 0) {
            mid = font.textQ;
        }
        if (!disabled && !game.invites.active) {
            left = font.textF;
            if (!game.restricted) {
                right = font.textL;
            }
        }
        drawSoftKeys(g, left, mid, right);
        if (pendingRefresh) {
            drawPopup(g);
        }
    }

    private void drawPopup(Graphics g) {
        popupBox.paint(g, screenWidth / 2 - popupBox.width / 2, screenHeight / 2 - popupBox.height / 2);
        // Popup rows start half the input-field height below the top of the track.
        int y = popupBox.thumbY + headerBox.height / 2;
        int x = popupBox.thumbX;
        x += 10;
        int w = fontSymbol.charWidth('\u001F');
        if (game.busy || blocked) {
            String s = font.textX;
            Vector tw = new Vector();
            if (blocked) {
                tw = bodyFont.wrapText(font.textAY, popupBox.trackWidth);
                bodyFont.drawLines(g, tw, popupBox.thumbX + popupBox.trackWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                s = font.textH;
            }
            // Leaves room for the wrapped lines plus one blank row. With nothing wrapped it moves
            // down one line.
            y = y + bodyFont.lineHeight * (tw.size() + 1);
            int l = bodyFont.stringWidth(s);
            // animated dots while waiting
            if (LoungeController.instanceCount % 40 > 10) s += ".";
            if (LoungeController.instanceCount % 40 > 20) s += ".";
            if (LoungeController.instanceCount % 40 > 30) s += ".";
            bodyFont2.drawStringAligned(g, s, popupBox.thumbX + popupBox.trackWidth / 2 - l / 2, y, Graphics.TOP | Graphics.LEFT);
        } else {
            if (entries != null) {
                bodyFont.drawLines(g, entries, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                y += bodyFont.lineHeight * entries.size();
                if (game.selectedPlayer == 0) fontSymbol.drawChar(g, '\u001F', x, y + (bodyFont.lineHeight >> 1) - (fontSymbol.lineHeight >> 1));
                bodyFont.drawStringAligned(g, font.textAZ, x + w, y, Graphics.TOP | Graphics.LEFT);
                y += bodyFont.lineHeight;
                if (game.selectedPlayer == 1) fontSymbol.drawChar(g, '\u001F', x, y + (bodyFont.lineHeight >> 1) - (fontSymbol.lineHeight >> 1));
                bodyFont.drawStringAligned(g, font.textC, x + w, y, Graphics.TOP | Graphics.LEFT);
            } else {
                if (blocked) {
                    bodyFont.drawStringAligned(g, font.textAY, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                    y += bodyFont.lineHeight;
                    if (game.selectedPlayer == 0) fontSymbol.drawChar(g, '\u001F', x, y + (bodyFont.lineHeight >> 1) - (fontSymbol.lineHeight >> 1));
                    bodyFont.drawStringAligned(g, font.textBA, x + w, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    bodyFont.drawStringAligned(g, font.textBC, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                    y += bodyFont.lineHeight;
                    bodyFont.drawStringAligned(g, font.textBE, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                    y += bodyFont.lineHeight;
                    // The input field is placed only once until game.dirty2 is cleared, so later
                    // frames reuse that position.
                    if (!game.dirty2) {
                        headerBox.setBounds(screenWidth / 2, y + headerBox.height / 2, popupBox.trackWidth - 10, game.field0Height, true);
                        game.dirty2 = true;
                    }
                    headerBox.paint(g, true);
                    y = y + 2 * headerBox.height;
                    if (game.selectedPlayer == 0) fontSymbol.drawChar(g, '\u001F', x, y + (bodyFont.lineHeight >> 1) - (fontSymbol.lineHeight >> 1));
                    bodyFont.drawStringAligned(g, font.textBB, x + w, y, Graphics.TOP | Graphics.LEFT);
                    y = y + bodyFont.lineHeight;
                    if (game.selectedPlayer == 1) fontSymbol.drawChar(g, '\u001F', x, y + (bodyFont.lineHeight >> 1) - (fontSymbol.lineHeight >> 1));
                    bodyFont.drawStringAligned(g, font.textC, x + w, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private void drawHelpPopup(Graphics g) {
        popupBox.paint(g, screenWidth / 2 - popupBox.width / 2, screenHeight / 2 - popupBox.height / 2);
        int y = popupBox.thumbY + headerBox.height / 2;
        int x = popupBox.thumbX;
        x += 10;
        int w = fontSymbol.charWidth('\u001F');
        // Wrapped once and cached, because wrapping text every frame would repeat the work.
        if (helpLinesWrapped == null) {
            helpLinesWrapped = bodyFont2.wrapText(font.textBD, popupBox.trackWidth);
        }
        bodyFont2.drawLines(g, helpLinesWrapped, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += bodyFont2.lineHeight * helpLinesWrapped.size();
        if (!game.dirty2) {
            headerBox.setBounds(screenWidth / 2, y + headerBox.height / 2, popupBox.trackWidth - 10, game.field0Height, true);
            game.dirty2 = true;
        }
        headerBox.paint(g, true);
        y = y + 2 * headerBox.height;
        if (game.selectedPlayer == 0) fontSymbol.drawChar(g, '\u001F', x, y + (bodyFont.lineHeight >> 1) - (fontSymbol.lineHeight >> 1));
        bodyFont.drawStringAligned(g, font.textBA, x + w, y, Graphics.TOP | Graphics.LEFT);
        y = y + bodyFont.lineHeight;
        if (game.selectedPlayer == 1) fontSymbol.drawChar(g, '\u001F', x, y + (bodyFont.lineHeight >> 1) - (fontSymbol.lineHeight >> 1));
        bodyFont.drawStringAligned(g, font.textC, x + w, y, Graphics.TOP | Graphics.LEFT);
    }

    private void addParticle(int x, int y, int dx, int dy) {
        if (cellTable == null) {
            cellTable = new int[particleCount][5];
        }
        // Writes into the ring slot at particleNext, overwriting the oldest particle once all
        // particleCount slots are used. With 50 slots, the 51st spawn replaces slot 0. The table
        // is created lazily here and dropped again by drawParticles when no particle is alive.
        cellTable[particleNext][0] = x;
        cellTable[particleNext][1] = y;
        cellTable[particleNext][2] = dx;
        cellTable[particleNext][3] = dy;
        cellTable[particleNext][4] = particleLife;
        particleNext++;
        // Wraps the write index back to 0 so it stays in 0..particleCount-1.
        if (particleNext == particleCount) particleNext = 0;
    }

    /**
     * Advances and draws every live particle. Column 4 is remaining life and column 3 is a delay
     * in frames. While the delay is above zero the particle only counts down and is not drawn.
     * After that, each frame uses up one unit of life and draws one spark.
     */
    private void drawParticles(Graphics g) {
        int h = 0, i = 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The spark drawing changes the clip, so the clip saved above is restored after the loop.
        if (cellTable != null) {
            for (i = 0; i < particleCount; i++) {
                if (cellTable[i][4] > 0) {
                    h++;
                    if (cellTable[i][3] > 0) {
                        cellTable[i][3]--;
                    } else {
                        cellTable[i][4]--;
                        // Maps remaining life to a sprite frame as 3 - life / (particleLife / 4).
                        // With particleLife 9 the divisor is 2, so life 8..0 gives frames -1, 0,
                        // 0, 1, 1, 2, 2, 3, 3. Changing particleLife below 4 makes the divisor
                        // zero and throws.
                        drawSpark(g, cellTable[i][0], cellTable[i][1], 3 - cellTable[i][4] / (particleLife / 4), cellTable[i][2]);
                    }
                }
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // When no particle was alive this frame, the table is released. addParticle recreates it
        // on the next spawn.
        if (h == 0) cellTable = null;
    }

    /**
     * Spawns five particles scattered around (x, y). The remainder of nextInt() can be negative,
     * so each offset lies between -(spread-1) and spread-1. spread must be non-zero or the
     * remainder throws. Column 2, the image variant, is 0 or 1. The delay is the given delay plus
     * 0..9 extra frames, so the sparks start staggered.
     */
    final void spawnParticles(int x, int y, int delay, int spread) {

        for (int n = 0; n < 5; n++) {
            int xd = random.nextInt() % spread;
            int yd = random.nextInt() % spread;
            addParticle(x + xd, y + yd, Math.abs(random.nextInt() % 2), delay + Math.abs(random.nextInt() % 10));
        }
    }

    /**
     * Draws one 22x22 cell of a horizontal sprite strip, centred on (i, j) with a jitter of up to
     * one pixel. k is the cell and l selects one of the three spark images. Cells 2 and above use
     * a clip 19 pixels wide, moved right 2 and up 1 pixel, with the strip shifted one more pixel.
     * This leaves the caller's clip changed.
     */
    private void drawSpark(Graphics r, int i, int j, int k, int l) {
        i += random.nextInt() % 2;
        j += random.nextInt() % 2;
        i -= 11;
        j -= 11;
        if (k == 0 || k == 1) {
            r.setClip(i, j, 22, 22);
            r.drawImage(sparkImages[l], i - k * 22, j, Graphics.LEFT | Graphics.TOP);
        } else {
            i += 2;
            j -= 1;
            r.setClip(i, j, 19, 22);
            r.drawImage(sparkImages[l], i - k * 22 - 1, j, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Returns a copy of the image with each pixel's original alpha kept and its colour taken from
     * blending the given colour with white. The inverted alpha is passed as the blend weight. If
     * reading or creating the RGB data throws, the result is null.
     */
    private Image tintImage(Image i, int color) {
        Image myImage = null;
        int bw = 0, bh = 0;
        bw = i.getWidth();
        bh = i.getHeight();
        int imageSize = bw * bh;
        int mask = 0xFF000000;
        int newRGB[] = new int[imageSize];
        try {

            i.getRGB(newRGB, 0, bw, 0, 0, bw, bh);
            for (int b = 0; b < imageSize; b++) {
                int alpha = (mask & newRGB[b]);
                // alpha is still in the top byte here, so alpha >> 24 is sign-extended. That stays
                // harmless only because the later << 24 drops the extra high bits.
                newRGB[b] = alpha | LoungeController.blendColor(((255 - (alpha >> 24)) << 24) | color, 16777215);
            }
            myImage = Image.createRGBImage(newRGB, bw, bh, true);
        } catch (Exception E) {
        }

        // The full-size int buffer is garbage after this call, so a collection is requested before
        // returning.
        System.gc();
        return myImage;
    }

    /**
     * Routes a tap. The checks run in priority order and the first match consumes the tap: chat
     * panel, then the soft-key strip at or below bottomY (left third, right third, otherwise
     * confirm), then overlays (help, invite choice, menu rows, command list, options), and finally
     * the handler for the current state. Every Throwable is swallowed, so a failing handler never
     * reaches the caller.
     */
    public final synchronized void onPointerPressed(int mx, int my) {
        try {
            flagDrag = false;
            // A press that arrives while backPending is set is consumed once and clears the flag.
            if (game.sendSelect(game.currentState)) {
                if (backPending) {
                    backPending = false;
                    return;
                }
            }
            if (paused) {
                return;
            }

            if (game.chatPanel != null && (game.chatPanel.open || game.chatPanel.full) && !game.suspended && game.chatPanel.target != null) {
                // A tap above the full chat message area, or a tap on the bottom strip while chat
                // is open, is taken by the chat panel instead of the screen.
                if ((game.chatPanel.full && my <= game.chatPanel.message.count)
                        || (my >= bottomY && game.chatPanel.open)) {
                    game.navigate(35, 35);
                    return;
                }
            }
            if (my >= bottomY) {
                if (mx <= screenWidth / 3 && flagLeftBlocked) {
                    game.navigate(-21, 9);
                    return;
                }
                if (mx >= 2 * screenWidth / 3 && flagRightBlocked) {
                    game.navigate(-22, 10);
                    return;
                }
                if (confirmEnabled) {
                    game.navigate(-20, 8);
                    return;
                }
            } else {
                if (flagDisabled) {
                    pressAtHelp(mx, my);
                    return;
                }
                if (game.invites.active) {
                    tapChoice(mx, my);
                    return;
                }
                if (disabled) {
                    tapMenuRows(mx, my);
                    return;
                }
                if (currentMode == listMode) {
                    tapCommandRow(mx, my);
                    return;
                }
                if (optionsOpen) {
                    handleOptionTap(mx, my);
                    return;
                }
            }

            switch (game.currentState) {
                case 1:
                    if (hitListRow(mx, my)) {
                        game.handleCommandKey(-20, 8);
                    }
                    break;
                case 29:
                    pickIconRowAction(mx, my);
                    break;
                case 31:
                    tapEntry(mx, my);
                    break;

                case 3:
                    if (hitListRow(mx, my)) {
                        game.handleCommandKey(-20, 8);
                    }
                    break;
                case 24:
                    if (hitListRow(mx, my)) {
                        game.handleHelpKey(-20, 8);
                    }
                    break;

                case 30:
                    handleDeleteTap(mx, my);
                    break;

                case 19:
                    if (hitListRow(mx, my)) {
                        game.handleCommandKey(-20, 8);
                    }
                    break;
                // State 10 falls through to state 11 and shares its list handling.
                case 10:

                case 11:
                    if (hitListRow(mx, my)) {
                        game.handleListKey(-20, 8);
                    }
                    break;
                case 13:
                    if (hitListRow(mx, my)) {
                        game.handleMenuKey2(-20, 8);
                    }
                    break;
                case 6:
                    if (hitListRow(mx, my)) {
                        game.handleCommandEvent(-20, 8);
                    }
                    break;
                case 34:
                    if (hitListRow(mx, my)) {
                        game.handleCommandKey(-20, 8);
                    }
                    break;
                case 35:
                    if (hitListRow(mx, my)) {
                        game.handleCommandKey(-20, 8);
                    }
                    break;
                case 22:
                    if (hitListRow(mx, my)) {
                        game.handleSideKey(-20, 8);
                    }
                    break;
                case 28:
                    if (hitListRow(mx, my)) {
                        game.handleInfoKey(-20, 8);
                    }
                    break;
                case 25:
                    if (game.session.isLocked()) {
                        game.showScreen((byte) 3);
                    }
                    break;
                case 21:
                    handleTopTap(mx, my);
                    break;
                case 17:
                    handleActionTap(mx, my);
                    break;
                case 9:
                    handleLinkTap(mx, my);
                    break;

                case 8:
                    handleMenuTap(mx, my);
                    break;
                case 14:
                    handleNameTap(mx, my);
                    break;
                case 15:
                    handleTextTap(mx, my);
                    break;
                case 2:
                    handleLeftTap(mx, my);
                    break;
                case 12:
                    handleKeypadTap(mx, my);
                    break;
                case 5:
                    handleButtonsTap(mx, my);
                    break;
                case 26:
                    bodyFont.handleTap(mx, my);
                    break;
                case 20:
                    handleBannerTap(mx, my);
                    break;
                case 4:
                    handleFormTap(mx, my);
                    break;
                // States 16 and 23 ignore taps.
                case 16:
                case 23:
                    break;
                case 36:
                    scrollPage(mx, my);
                    break;
                case 37:
                    handleNameListTap(mx, my);
                    break;
                case 38:
                    handleTextListTap(mx, my);
                    break;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Tapping a text row at the top or bottom edge of the list requests the previous or next page,
     * moving chatOffset by pageLimit. The bottom-edge check is done first and returns, so a
     * one-row list pages forward.
     */
    private void scrollPage(int x, int y) {
        if (leftList.pointerPressed(x, y)) {
            if (leftList.selected >= leftList.items.size() - 1
                    && leftList.items.elementAt(leftList.selected) instanceof TextItem) {
                game.sendSelect(game.chatOffset + game.pageLimit);
                return;
            }
            if (leftList.selected == 0 && leftList.items.elementAt(leftList.selected) instanceof TextItem) {
                game.sendSelect(game.chatOffset - game.pageLimit);
            }
        }
    }

    /**
     * While an error is shown, any tap dismisses it and closes the options instead of choosing.
     * Otherwise the hit rows for the two choices are rebuilt from the same layout the drawing
     * uses, so these sums must stay in step with it.
     */
    private void handleOptionTap(int x, int y) {
        if (errorText != null) {
            errorText = null;
            infoLines = null;
            optionsOpen = false;
            return;
        }
        if (!game.busy) {
            int y2 = layout.thumbY;
            int fh = titleFont.stringWidth(firstNames[game.errorCount] + " " + itemHints[game.errorCount]);
            int j, k;
            // A caption too wide for one line takes two title lines, which pushes the list and the
            // choices down by one title line.
            if (fh >= layout.width - layout.prefWidth) {
                j = y2 + titleFont.lineHeight * 2;
                k = titleFont.lineHeight * 2;
            } else {
                j = y2 + titleFont.lineHeight;
                k = titleFont.lineHeight;
            }
            int listTop = j + bodyFont2.lineHeight * 2;
            int hmenu = k + bodyFont2.lineHeight * 2;
            int iW = fontSymbol.charWidth('\u001F');
            // list height, rounded down to whole rows
            int iH = (layout.trackHeight - (bodyFont2.lineHeight * 2 + hmenu)) / bodyFont2.lineHeight * bodyFont2.lineHeight;
            int h;
            // A long list is clipped to iH. A short list takes its own height plus one blank row.
            if (listLines.size() * bodyFont2.lineHeight > iH) {
                h = listTop + iH;
            } else {
                h = listTop + (listLines.size() + 1) * bodyFont2.lineHeight;
            }
            // Hit boxes start after the marker glyph, centred on the width of textC plus the
            // marker. Both rows test against the width of textB.
            fh = screenWidth / 2 - (bodyFont2.stringWidth(font.textC) + fontSymbol.charWidth('\u001F')) / 2;
            int bh = bodyFont2.lineHeight;
            if (x <= fh + iW + bodyFont2.stringWidth(font.textB) && x >= fh + iW && y >= h && y <= h + bh) {
                game.selectedPlayer = 0;
                game.handleMenuKey(-20, 8);
            }
            h += bh;
            if (x <= fh + iW + bodyFont2.stringWidth(font.textB) && x >= fh + iW && y >= h && y <= h + bh) {
                game.selectedPlayer = 1;
                game.handleMenuKey(-20, 8);
            }
        }
    }

    private void handleKeypadTap(int x, int y) {
        if (keypad.pointerPressed(x, y)) {
            game.handleKeypadKey(-20, 8);
        }
    }

    private void handleKeypadHold(int x, int y) {
        keypad.onPress(x, y);
    }

    private void handleKeypadDrag(int x, int y) {
        keypad.onDrag(x, y);
    }

}
