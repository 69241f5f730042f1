package com.altatro.redstar.client.Lounge;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.altatro.Math.FixedPoint;
import com.altatro.redstar.client.extra.PixelFilter;
import com.altatro.redstar.client.ui.BitmapFont;

public final class LoungeScreen implements PixelFilter {
    LoungeController    game;
    /** String table for the lounge UI. */
    LoungeStrings       font;
    public static BitmapFont titleFont;
    public static BitmapFont bodyFont;
    public static BitmapFont fontSymbol;
    public static BitmapFont bodyFont2;
    String[]            firstNames;
    String[]            itemHints;
    String[]            hints;
    String[]            commandLabels;
    String              caption;

    Image               badgeImage      = null;
    Image               scrollArrow     = null;
    Image               frameImage, cursorImage2, arrowImage, arrowImage2, checkImage, checkOnImage;
    static Image        iconImage       = null;
    Image               imageDisk = null, imageDot = null;
    Image[]             frameImages      = null;
    int                 verticalOffset  = 0;
    int                 visibleCount;
    int                 firstRow        = 0;
    ListView            entryList = null;
    boolean             editing         = false;
    boolean             busy          = false;
    Vector              messageQueue  = new Vector();
    /** System.currentTimeMillis() when the current message finished sliding in. */
    long                messageShownAt    = 0;
    /** Milliseconds to show a message before sliding it out. */
    long                messageHoldMs     = 5000;
    int                 slideInFrames     = 0;
    int                 slideOutFrames    = 0;
    int                 scrollSpeed       = 20;

    static int[]        scores;
    static int          pressAnchorY                    = 0;
    static int          cursorIndex                = 0;
    /** Tick at which the selection blink started. */
    static int          blinkStart                 = 0;

    static int          bannerBase     = 10;
    static int          bannerCount   = 10;
    static int          bufferWidth     = 234;

    static int          contentX   = 3;
    static int          layoutHeight;
    static int          cellWidth;
    static int          currentEntry;
    static int          rowSpacing    = 3;
    static int          horizontalMargin  = 3;
    static int          iconPad        = 2;
    static int          marginY          = 2;
    static int          topY;
    static int          boxHeight;

    int scrollbarWidth;
    /** Width of the thumb inside the scrollbar. */
    int scrollThumbWidth;
    boolean             paused          = false;

    int                 screenWidth;
    int                 screenHeight;
    int[][]             cellTable;
    /** Selects the alternate empty-list message. */
    boolean             alternateEmpty  = false;
    Vector             itemData;
    /** Horizontal offset applied to the arrow image. */
    int                 arrowOffset         = 0;
    /** Background fill color. */
    int                 backgroundColor   = 0xA20009;
    /** Panel fill color drawn over the background. */
    int                 panelColor    = 0x1C3233;
    /** Inset from the left/right screen edge to the panel. */
    static int          padding                = 5;
    /** X position of the arrow image. */
    static int          arrowX          = 15;
    static int          arrowYTop         = 15;
    static int          arrowYBottom      = 15;

    /** Baseline Y for the title. */
    static int          titleY      = 35;

    Image               backdrop;

    private boolean drawSlidingList(Graphics g) {
        // Frames since the reveal animation started: counts from cursorIndex normally, or from
        // pressAnchorY while paused, where the same timeline runs backwards as a hide.
        int elapsed = LoungeController.instanceCount - cursorIndex;
        if (paused) elapsed = LoungeController.instanceCount - pressAnchorY;

        // The animation lasts bannerBase ticks, so with bannerBase 10 tick 11 onward returns false
        // and the caller takes the static path; at exactly 10 one final full-width frame is still
        // drawn.
        if (elapsed > bannerBase) {
            // Animation complete
            return false;
        }

        int fixedElapsed = FixedPoint.toFixed(elapsed);
        int fixedInterval = FixedPoint.toFixed(bannerBase);
        // Progress is elapsed / bannerBase in fixed point, 0 at the first tick and 1 at the last;
        // at tick 5 of 10 it is 0.5, so slideX is 117 for bufferWidth 234.
        int progress = FixedPoint.divide(fixedElapsed, fixedInterval);
        // 0 at start, bufferWidth at end
        int slideX = FixedPoint.fixedMult(progress, FixedPoint.toFixed(bufferWidth));
        int slideXInt = FixedPoint.toInt(slideX);
        // If paused, run the animation in reverse
        if (paused) slideXInt = bufferWidth - slideXInt;

        // Draw background
        drawFrame(g, null);
        // The whole-list offset is kept here because slideXInt is overwritten per row below;
        // paused rows go back to this value.
        int cursors = slideXInt;

        // With an invalid state only the frame is drawn, but true is still returned so the caller
        // treats the animation as running.
        if (!game.isValidState(game.currentState)) return true;

        int rowWidth = cellWidth;
        // The scrollbar space is taken off only when there are more names than rows that fit,
        // matching the check that draws the bar in drawListMenu.
        if (firstNames != null && firstNames.length > visibleCount) {
            // Reserve space for the scroll bar
            rowWidth -= scrollbarWidth + iconPad;
        }
        int activeTop = topY;
        int selected = horizontalMargin;
        g.setColor(0xBBBBBB);

        int visibleRows = firstNames != null
            ? (visibleCount < firstNames.length ? visibleCount : firstNames.length)
            : visibleCount;
        // Box height for n rows is n row heights plus n-1 gaps plus a top and bottom margin; with
        // currentEntry 12, rowSpacing 3, marginY 2 and 4 rows it is 48 + 9 + 4 = 61.
        int visibleHeight = currentEntry * visibleRows + (visibleRows - 1) * rowSpacing + marginY * 2;
        // The box is centered vertically inside the boxHeight area that starts at topY.
        int selectedTopY = activeTop + (boxHeight / 2 - visibleHeight / 2);
        g.drawRoundRect(selected, selectedTopY, screenWidth - horizontalMargin * 2, visibleHeight, 6, 6);

            int activeContentX = selected + iconPad;
            int selectedTextGap = selectedTopY + marginY;
        // State 33 never shows the spinner. Otherwise, while waiting for a reply or while
        // connectionState is 1, only the spinner is drawn.
        if (game.currentState != 33 && (game.awaitingReply || game.connectionState == 1)) {
            // Center a spinner over the list while awaiting the server.
            int panelH0;
            panelH0 = screenHeight / 2;
            // The animation clock is reset to the current tick each frame while waiting, so the
            // reveal starts from zero once the reply arrives.
            cursorIndex = LoungeController.instanceCount;
            drawPanelAt(g, panelH0);
            return true;
        }
        int animProgress = LoungeController.instanceCount - cursorIndex;
        if (paused) animProgress = LoungeController.instanceCount - pressAnchorY;

            if (firstNames != null && firstNames.length > 0) {
                for (int rowIdx = firstRow; rowIdx < firstNames.length && rowIdx < firstRow + visibleCount; rowIdx++) {
                    int displayIndex;
                    // Rows slide in with a staggered per-row delay
                    int perRowX;
                    // After bannerBase ticks, slideXInt keeps its last value for the remaining
                    // rows.
                    if (animProgress <= bannerBase) {
                        int elapsedFixedRow = FixedPoint.toFixed(animProgress);
                        // Later rows get a longer delay. While paused the order is reversed, so
                        // the earlier rows get the longer delay instead.
                        int ticks = paused ? font.items.length - rowIdx : rowIdx;
                        // The delay is at most half the interval; with 8 items, bannerBase 10 and
                        // row 3 it is 30 / 16 = 1 tick. This divides by zero when font.items is
                        // empty.
                        int rowDelay = (ticks * bannerBase) / (2 * font.items.length);
                        // Dividing by the shortened interval lets a delayed row pass full width
                        // before the others, which is why the result is capped at screenWidth
                        // below.
                        int denomFixed = FixedPoint.toFixed(bannerBase - rowDelay);
                        displayIndex = FixedPoint.divide(elapsedFixedRow, denomFixed);
                        // cellWidth - 9 leaves room for the 9-pixel wide cursor drawn at the
                        // reveal edge.
                        perRowX = FixedPoint.fixedMult(displayIndex, FixedPoint.toFixed(cellWidth - 9));
                        slideXInt = FixedPoint.toInt(perRowX);
                        if (slideXInt > screenWidth) slideXInt = screenWidth;
                    }

                        // Selected row keeps the full offset; others get half
                        if     (paused) slideXInt = (game.errorCount == rowIdx) ? cursors : cursors / 2;

                        // In state 13 the selected row is drawn unclipped unless pendingCommand is
                        // 3, and that row also skips the reveal cursor below.
                        if (game.currentState == 13 && rowIdx == game.errorCount && game.pendingCommand != 3) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                        } else {
                            // The clip runs to 10 pixels past the reveal edge so the text is
                            // revealed up to the slanted cursor.
                            int iWidth = slideXInt + 10;
                            g.setClip(activeContentX, 0, iWidth, screenHeight);
                            // clipRect intersects with the screen so the reveal clip never reaches
                            // past its edges.
                            g.clipRect(0, 0, screenWidth, screenHeight);
                        }

                        // Row text
                        g.setColor(0xBBBBBB);
                        if (game.currentState == 20) {
                            // In state 20 the name and hint are joined into one text and itemHints
                            // must not be null; the second column gets a single space.
                            drawListRow(g, frameImages != null ? frameImages[rowIdx] : null,
                                firstNames[rowIdx] + " " + itemHints[rowIdx], " ",
                                (game.errorCount == rowIdx), activeContentX, selectedTextGap, rowWidth);
                        } else {
                            drawListRow(g, frameImages != null ? frameImages[rowIdx] : null,
                                firstNames[rowIdx], itemHints != null ? itemHints[rowIdx] : null,
                                (game.errorCount == rowIdx), activeContentX, selectedTextGap, rowWidth);
                        }
                                                    if (game.currentState != 13 || rowIdx != game.errorCount) {
                        // Reveal cursor
                        g.drawLine(activeContentX + slideXInt, selectedTextGap, activeContentX + slideXInt + 5, selectedTextGap + currentEntry);
                        g.drawLine(activeContentX + slideXInt + 1, selectedTextGap, activeContentX + slideXInt + 6, selectedTextGap + currentEntry);
                        g.drawLine(activeContentX + slideXInt + 2, selectedTextGap, activeContentX + slideXInt + 7, selectedTextGap + currentEntry);
                        g.drawLine(activeContentX + slideXInt + 4, selectedTextGap, activeContentX + slideXInt + 9, selectedTextGap + currentEntry);
                    }

                    selectedTextGap += currentEntry + rowSpacing;
                }
            }
        

        // The clip is reset because the row loop leaves the last row's narrow clip in place.
        g.setClip(0, 0, screenWidth, screenHeight);
        return true;
    }
    private void drawFrame(Graphics g, String title) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Panel fill behind body text
        g.setColor(panelColor);
        // The panel starts below the backdrop image and is one pixel wider on the left. backdrop
        // must be loaded before the first draw.
        g.fillRect(padding-1, backdrop.getHeight(), screenWidth - 2 * padding+1, screenHeight - backdrop.getHeight());
        BitmapFont fontToUse = LoungeScreen.bodyFont;
        // States 12, 9 and 14 draw the title with the larger title font.
        if (game.currentState == 12  ||
            game.currentState == 9  ||
            game.currentState == 14){
            fontToUse = LoungeScreen.titleFont;
        }
        if (game.chatPanel != null && game.chatPanel.visible && game.chatPanel.adBanner != null
                && game.chatPanel.adBanner.image != null) {
            // Banner image slides in; arrow and title shift with its scroll offset.
            g.drawImage(backdrop, 0, 0, 20);
            Image arrowImg = game.currentState == 29 ? imageDot : imageDisk;
            int toprightY = game.currentState == 29 ? arrowYTop : arrowYBottom;
            g.drawImage(arrowImg, arrowX - game.chatPanel.adBanner.scrollX - arrowOffset, toprightY, 20);
            fontToUse.drawText(g, title, screenWidth - 2 * padding + game.chatPanel.adBanner.scrollX, titleY, 24);
            // As scrollX goes from 0 to screenWidth, the banner image moves from fully above the
            // screen (y = -height) down to y = 0.
            int topY = game.chatPanel.adBanner.scrollX * game.chatPanel.adBanner.image.getHeight() / screenWidth
                - game.chatPanel.adBanner.image.getHeight();

            g.drawImage(game.chatPanel.adBanner.image, 0, topY, 20);

            if (game.chatPanel.adLink != null) {
                int cx = g.getClipX();
                int cy = g.getClipY();
                int cw = g.getClipWidth();
                int ch = g.getClipHeight();
                int toprightX;

                // The multiply-then-divide by imageWidth reduces to -imageWidth + 2*scrollX,
                // rounded. The imageWidth check only guards that division.
                toprightX = game.chatPanel.adBanner.imageWidth != 0 ?
                        -game.chatPanel.adBanner.imageWidth + 2 * game.chatPanel.adBanner.imageWidth * game.chatPanel.adBanner.scrollX / game.chatPanel.adBanner.imageWidth : 0 ;

                                // The link text stops moving in once its center reaches the middle
                                // of the screen.
                                if (toprightX >= screenWidth / 2 + LoungeScreen.titleFont.measureText(font.adText) / 2) {
                    toprightX = screenWidth / 2 + LoungeScreen.titleFont.measureText(font.adText) / 2;
                }
                // The link text is clipped to one line below the banner so it can slide in from
                // the right edge; the caller's clip is restored afterwards.
                g.setClip(screenWidth - toprightX, game.chatPanel.adBanner.height, screenWidth, LoungeScreen.bodyFont2.height);

                LoungeScreen.bodyFont2.drawText(g,
                        font.adText, screenWidth -toprightX, game.chatPanel.adBanner.height, 20);
                g.setClip(cx, cy, cw, ch);
            }
                                } else {
            g.drawImage(backdrop, 0, 0, 20);
            Image arrowImg = game.currentState == 29 ? imageDot : imageDisk;
            int toprightY = game.currentState == 29 ? arrowYTop : arrowYBottom;
            g.drawImage(arrowImg, arrowX - arrowOffset, toprightY, 20);
            fontToUse.drawText(g, title, screenWidth - 2 * padding, titleY, 24);
            int titleEndY = titleY + fontToUse.height;
            int optIconWidth = 0;
            if (game.currentState == 20 || game.currentState == 19) {
                int activeTop = topY;
                int visibleRows = firstNames != null
                    ? (visibleCount < firstNames.length ? visibleCount : firstNames.length)
                    : visibleCount;
                int visibleHeight = currentEntry * visibleRows + (visibleRows - 1) * rowSpacing + marginY * 2;
                int selectedTopY = activeTop + (boxHeight / 2 - visibleHeight / 2);
                                // The badge and score appear only when there is room between the
                                // title and the list box; otherwise the width is set back to 0 so
                                // messages use the full width.
                                optIconWidth = drawIconNumber(g, game.localPlayer.y, screenWidth - padding, selectedTopY, 40);
                if     (selectedTopY - (badgeImage.getHeight() > bodyFont2.height ?badgeImage.getHeight() : bodyFont2.height) > titleEndY - bodyFont2.height)
                    optIconWidth = 0;
            } else if (game.currentState == 36) {
                optIconWidth = drawIconNumber(g, game.localPlayer.y, screenWidth - padding, entryList.top - 1, 40);
            } else if (game.currentState == 21 || game.currentState == 17) {
                optIconWidth = drawIconNumber(g, game.localPlayer.y, screenWidth - padding, topY - 1, 40);
            }
            // Queued messages slide in, are held for messageHoldMs, then slide out, one at a time;
            // only element 0 is ever drawn.
            if (messageQueue.size() > 0) {
                // The lock covers the frame counters and the removal; messages may be added to the
                // queue from other threads.
                synchronized (messageQueue) {
                    if (slideInFrames > 0) {
                        // Slide-in
                        int cx = g.getClipX();
                        int cy = g.getClipY();
                        int cw = g.getClipWidth();
                        int ch = g.getClipHeight();
                        g.setClip(contentX, titleEndY, screenWidth, bodyFont2.height);
// slideInFrames counts down from scrollSpeed, so the text starts that many pixels below its line
// and rises into the one-line clip.
bodyFont2.drawText(g, (String) messageQueue.elementAt(0), screenWidth - 2 * padding - optIconWidth, titleEndY  + slideInFrames - (verticalOffset/2), 24);
                        g.setClip(cx, cy, cw, ch);
                        // While the banner link is showing, the counters are not decremented,
                        // which freezes the message animation.
                        if (game.chatPanel == null || !game.chatPanel.visible || game.chatPanel.adLink == null) slideInFrames--;
                        if (slideInFrames == 0) {
                            // The hold timer starts only once the slide-in has finished.
                            messageShownAt = System.currentTimeMillis();
                        }
                    } else if (slideOutFrames > 0) {
                        // Slide-out
                        int cx = g.getClipX();
                        int cy = g.getClipY();
                        int cw = g.getClipWidth();
                        int ch = g.getClipHeight();
                        g.setClip(contentX, titleEndY, screenWidth, bodyFont2.height);
// The text rises from 0 to scrollSpeed pixels above its line as slideOutFrames counts down, which
// moves it out of the clip.
bodyFont2.drawText(g, (String) messageQueue.elementAt(0), screenWidth - 2 * padding - optIconWidth, titleEndY - (scrollSpeed - slideOutFrames)  - (verticalOffset/2), 24);
                                                if (game.chatPanel == null || !game.chatPanel.visible || game.chatPanel.adLink == null) slideOutFrames--;
                        g.setClip(cx, cy, cw, ch);
                        if (slideOutFrames == 0) {
                            messageQueue.removeElementAt(0);
                            // The next message, if any, starts sliding in at once. A message added
                            // to an empty queue needs slideInFrames set by whoever adds it, or it
                            // skips the slide-in.
                            if (messageQueue.size() > 0) slideInFrames = scrollSpeed;
                        }
                    } else {
                        // Hold — check if time to slide out
                        int cx = g.getClipX();
                        int cy = g.getClipY();
                        int cw = g.getClipWidth();
                        int ch = g.getClipHeight();
                        g.setClip(contentX, titleEndY, screenWidth, bodyFont2.height);
bodyFont2.drawText(g, (String) messageQueue.elementAt(0), screenWidth - 2 * padding - optIconWidth, titleEndY  - (verticalOffset/2), 24);
                        g.setClip(cx, cy, cw, ch);
                        // slideOutFrames is only set here after the hold time, so a message never
                        // leaves before messageHoldMs.
                        if (System.currentTimeMillis() > messageShownAt + messageHoldMs) slideOutFrames = scrollSpeed;
                    }
                }
            } else if (game.currentState == 35)
    							bodyFont2.drawText(g, RankNames.names[game.localPlayer.x], screenWidth - 2 * padding, titleEndY  - (verticalOffset/2), 24);
        }
    }



    /* ========== List Renderers ========== */

    private void drawListMenu(Graphics g) {
        // The title comes from font.slots indexed by state - 1, so states start at 1.
        drawFrame(g, font.slots[game.currentState - 1]);

        int activeTop = topY;
        int selected = horizontalMargin;


        g.setColor(0xBBBBBB);

        int visibleRows = firstNames != null
                ? (visibleCount < firstNames.length ? visibleCount : firstNames.length)
                : visibleCount;
        int visibleHeight = currentEntry * visibleRows + (visibleRows - 1) * rowSpacing + marginY * 2;
        int listTop = activeTop + (boxHeight / 2 - visibleHeight / 2);
        g.drawRoundRect(selected, listTop, screenWidth - horizontalMargin * 2, visibleHeight, 6, 6);

        int activeContentX = selected + iconPad;
        int selectedTextGap = listTop + marginY;
        if (game.currentState != 33 && (game.awaitingReply || game.connectionState == 1)) {
                // Center a spinner over the list while awaiting the server.
                drawPanelAt(g, screenHeight / 2);
                drawSoftKeys(g, font.title, null, null);
                return;
            }

            // firstRow is the index of the first visible row; statCx keeps the top text y of that
            // row for the scrollbar calculation.
            int triRadius = firstRow;
            int rdx = currentEntry + rowSpacing; // row advance
            int statCx = selectedTextGap;

int saA = g.getClipX(), saB = g.getClipY(),
            saW = g.getClipWidth(), saH = g.getClipHeight();
            int rowWidth = cellWidth;
            if (firstNames != null && firstNames.length > 0) {
                if (firstNames.length > visibleCount)
                // Reserve extra space for the scroll bar
                rowWidth -= scrollbarWidth + iconPad;
                // The row clip is the inner box height for visibleCount rows, which keeps partly
                // scrolled rows inside the rounded box.
                g.setClip(horizontalMargin, listTop + 1, screenWidth - horizontalMargin * 2, currentEntry * visibleCount + rowSpacing * (visibleCount - 1) + 2);
                g.setColor(0xFFFFFF);
                    for (int idIdx = triRadius;
                             idIdx < firstNames.length && idIdx < triRadius +  visibleCount;
                         idIdx++) {
                    // Selected row blinks while the blink timer runs
                    int cruiseAge = LoungeController.instanceCount - blinkStart;
                    if (cruiseAge <= bannerCount) {
                        if (game.errorCount != idIdx) g.setColor(0xBBBBBB);
                    } else g.setColor(0xFFFFFF);
                    if     (game.currentState == 20) {
                        drawListRow(g, frameImages != null ? frameImages[idIdx] : null,
                            firstNames[idIdx] + " " + itemHints[idIdx], " ",
                            (game.errorCount == idIdx),
                            activeContentX, selectedTextGap, rowWidth);
                        if (scores != null && scores.length > idIdx) {
                            // Score right-aligned at the end of the row
                            int iconY = selectedTextGap + currentEntry / 2;
                            drawIconNumber(g, scores[idIdx], activeContentX + rowWidth, iconY, 10);
                        }
                    } else {
            drawListRow(g, frameImages != null ? frameImages[idIdx] : null,
                        firstNames[idIdx], itemHints != null ? itemHints[idIdx] : null,
                        (game.errorCount == idIdx),
                        activeContentX, selectedTextGap, rowWidth);
                    }

                    // Colored swatch chosen by the item's type code
                    if (game.currentState == 11) {
                        int oldColor = g.getColor();
                                                    // itemData holds 19 entries per item; entry 12 of
                                                    // each item is a Character type code. The cast fails
                                                    // on any other element type.
                                                    char nameCode = (Character) itemData.elementAt(idIdx * 19 + 11 + 1);
                        int startX = currentEntry / 4;
                        if ('F'==nameCode) fillGradientRect(g, activeContentX + 1, startX, selectedTextGap + 1, selectedTextGap + currentEntry - 1, 0xB31640, 0x7B1631);
                        else if     ('N'==nameCode) fillGradientRect(g, activeContentX + 1, startX, selectedTextGap + 1, selectedTextGap + currentEntry - 1, 0x2B8AFF, 0x376AA9);
                        else if     ('R'==nameCode) fillGradientRect(g, activeContentX + 1, startX, selectedTextGap + 1, selectedTextGap + currentEntry - 1, 0xAAFF16, 0x81BE16);
                        g.setColor(oldColor);
                    }

                    if (game.errorCount == idIdx) {
                        if (cruiseAge <= bannerCount) {
                        // The cursor sweeps across the selected row the same way as in
                        // drawSlidingList, over bannerCount ticks and to rowWidth - 9.
                        int slideFrame = FixedPoint.toInt(FixedPoint.fixedMult(FixedPoint.divide(FixedPoint.toFixed(cruiseAge), FixedPoint.toFixed(bannerCount)), FixedPoint.toFixed(rowWidth - 9)));
                        g.setColor(0xBBBBBB);
                        g.drawLine(activeContentX + slideFrame, selectedTextGap, activeContentX + slideFrame + 5, selectedTextGap + currentEntry);
                        g.drawLine(activeContentX + slideFrame + 1, selectedTextGap, activeContentX + slideFrame + 6, selectedTextGap + currentEntry);
                        g.drawLine(activeContentX + slideFrame + 2, selectedTextGap, activeContentX + slideFrame + 7, selectedTextGap + currentEntry);
                        g.drawLine(activeContentX + slideFrame + 4, selectedTextGap, activeContentX + slideFrame + 9, selectedTextGap + currentEntry);

                        } else       g.setColor(0xFFFFFF);
                    }

                    selectedTextGap += rdx;
                }
                // Restore clipping from before we entered the list-row body
                g.setClip(saA, saB, saW, saH);
                // Scroll bar, only when the list is taller than the visible window.
                if (firstNames.length > visibleCount) {
                    int barTotal;
                    barTotal          = visibleCount * currentEntry + rowSpacing * (visibleCount - 1);
                    int barUsable      = barTotal - marginY * 2;
                    // holeNum is the pixel offset of the first visible row; the listTop + marginY
                    // - statCx term always evaluates to zero.
                    int holeNum      = triRadius  * (currentEntry + rowSpacing);
                    holeNum += listTop + marginY - statCx;
                    int holeDen    = firstNames.length * currentEntry + (firstNames.length - 1) * rowSpacing;
                    // The thumb offset is the scrolled fraction of the full list height, scaled to
                    // the usable track; with 20 items, 5 visible, firstRow 5, 12px rows and 3px
                    // gaps: 45 * 75 / 297 = 11.
                    int barOffset      = barUsable * holeNum / holeDen;
                    // The thumb length is proportional to visibleCount / length; with 20 items and
                    // 5 visible it is a quarter of the track.
                    int barHeight      = barTotal  * visibleCount / firstNames.length;
                    g.drawRoundRect(horizontalMargin+rowWidth+ iconPad*2, listTop, scrollbarWidth, barTotal, 6, 6);
                    if (barOffset < 0)             barOffset = 0;
                    // The offset is clamped so the thumb stays inside the track after integer
                    // rounding.
                    if (barOffset + barHeight > barTotal) barOffset = barTotal - barHeight;
                    g.drawRoundRect(horizontalMargin+rowWidth+ iconPad*2+1, listTop+1 + barOffset, scrollThumbWidth, barHeight, 6, 6);
                }
            }

            // Message for an empty list.
            String emptyText = null;
            // Only states 10, 11 and 13 show a message for an empty list; other states draw just
            // the frame.
            if (firstNames == null || firstNames.length == 0) {
            if (game.currentState == 10 || game.currentState == 11) {
                    emptyText = !alternateEmpty ? font.emptyMessage : font.emptyMessageAlt;
                    titleFont.drawText(g, emptyText, screenWidth/2, screenHeight/2, 3);
                } else if (game.currentState == 13) {
                    emptyText = font.noPlayersText;
                    titleFont.drawText(g, emptyText, screenWidth/2, screenHeight/2, 3);
                }
        }


        String help;
        if  (game.currentState == 20)       help = font.helpText;
        else                                 help = null;
        drawSoftKeys(g, font.title, null, help);
    }


    /**
     * Draws a number next to the badge image and returns their combined width.
     * Flag 2, 0x10 or 0x20 of the anchor sets the vertical placement of the
     * number; flag 4, 8 or 1 places number and badge left, right or centered
     * around x.
     */
private int drawIconNumber(Graphics g, int value, int x, int y , int anchor) {
        int textY = 0;
        int imageY = 0;
  String text = null;
  // Vertical flags are checked in the order 2, 0x10, 0x20 and the first match wins; with none set,
  // both y values stay 0.
  if ((anchor & 2) != 0) {
      textY = y;
      imageY = y;
  } else if (( anchor & 0x10) != 0) {
       textY = y + this.badgeImage.getHeight() / 2 - bodyFont2.height / 2;
       imageY = y;
   } else if ((anchor & 0x20) != 0) {
        textY = y - this.badgeImage.getHeight() / 2 + bodyFont2.height / 2;
        imageY = y;
   }
        if ((anchor & 4) != 0) {
            // Number starts at x, badge follows it
            text = String.valueOf(value);
            bodyFont2.drawText(g, text, x, textY, anchor);
            // The badge is placed after the measured text width so the number and badge line up at
            // x.
            g.drawImage(this.badgeImage, x + bodyFont2.measureText(text), imageY, anchor);
        } else if ((anchor & 8) != 0) {
            // Badge ends at x, number ends at the badge
            text = String.valueOf(value);
            // For a right anchor, the number ends where the badge begins by offsetting it by the
            // badge width.
            bodyFont2.drawText(g, text, x - this.badgeImage.getWidth(), textY, anchor);
            g.drawImage(this.badgeImage, x, imageY, anchor);
        } else if ((anchor & 1) != 0) {
            // Center combined icon+number around base point
            text = String.valueOf(value);
            int totalrightX = this.badgeImage.getWidth() + bodyFont2.measureText(text);
            // Passing sideAnchor & 4 and & 8 gives the text left placement and the badge right
            // placement, each touching the center.
            int sideAnchor = anchor & ~1;
            bodyFont2.drawText(g, text, x -  totalrightX/ 2, textY, sideAnchor & 4);
            g.drawImage(this.badgeImage, x +  totalrightX/ 2, imageY, sideAnchor & 8);
        }




             // If none of the flags 4, 8 or 1 is set, nothing is drawn and text stays null, so
             // measureText gets null.
             return bodyFont2.measureText(text)+(this.badgeImage.getWidth()) ;
    }


    /**
     * Form with two selectable lines: a label with the entered text below it,
     * and a second label shown once text has been entered, followed by a hint line.
     */
    private void drawInputForm(Graphics g) {
        drawFrame(g, font.slots[game.currentState - 1]);

        int activeTop = topY;
        int selected = horizontalMargin;
        g.setColor(0xBBBBBB);
        g.drawRoundRect(selected, activeTop, screenWidth - horizontalMargin * 2, boxHeight, 6, 6);

        activeTop += 10;
        selected += 10;
        int rowAdvance = selected;
        // errorCount is the selected line, 0 or 1; the marker glyph is drawn only beside the
        // selected one.
        if (game.errorCount == 0) {
            fontSymbol.drawGlyph(g, '\u001f', selected, activeTop + bodyFont2.height/2 - fontSymbol.height/2);
        }

        // First label
        int textStartX = rowAdvance + fontSymbol.glyphWidth('\u001f');
        bodyFont2.drawText(g, font.leftLabel, textStartX, activeTop, 20);
        // Input text on line 2
        activeTop += bodyFont2.height;
        bodyFont2.drawText(g, game.inputText, textStartX + 20, activeTop, 20);

        // Second label
        activeTop += bodyFont2.height;
        selected = rowAdvance;
        if (game.errorCount == 1) {
            fontSymbol.drawGlyph(g, '\u001f', selected, activeTop+ bodyFont2.height/2 - fontSymbol.height/2);
        }
        textStartX = selected + fontSymbol.glyphWidth('\u001f');
        // Only shown once some text has been entered
        if (game.inputText != null && game.inputText.length() > 0) {
            bodyFont2.drawText(g, font.rightLabel, textStartX, activeTop, 20);
        }

        // Hint text below the two lines
        activeTop += bodyFont2.height * 2;
                selected = horizontalMargin + 10;
        bodyFont2.drawText(g, game.hintLine, selected, activeTop, 20);

                // The soft-key notice depends on which of the two lines is selected.
                drawSoftKeys(g, font.title, (game.errorCount == 1) ? font.altNotice : font.notice, null);
    }

}
