package com.altatro.redstar.client.Lounge;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoungeScreen implements com.altatro.redstar.client.extra.PixelFilter {
    LoungeController game;
    LoungeStrings font;

    public static com.altatro.redstar.client.ui.BitmapFont bodyFont;

    public static com.altatro.redstar.client.ui.BitmapFont titleFont;
    public static com.altatro.redstar.client.ui.BitmapFont fontSymbol;
    public static com.altatro.redstar.client.ui.BitmapFont bodyFont2;
    public static com.altatro.redstar.client.ui.BitmapFont buttonFont;
    int itemCount;
    int pageNumber = 1;
    String[] firstNames;
    String[] itemHints;

    String[] hints;
    String[] commandLabels;
    String caption;
    Image badgeImage = null;
    Image scrollArrow = null;
    Image backgroundImage;
    Image backgroundImage2;
    Image frameImage;
    Image cursorImage;
    Image cursorImage2;
    Image arrowImage;
    Image arrowImage2;
    Image checkImage;
    Image checkOnImage;
    Image buttonImage;
    static Image starImage = null;
    static Image iconImage = null;

    int firstRow = 0;
    int visibleRows = 8;
    T9TextField slider = null;

    com.altatro.redstar.client.ui.ProgressBar helpBox;


    T9TextField headerBox = null;
    ListView leftList = null;
    com.altatro.redstar.client.ui.ProgressBar popupBox;

    boolean compactMode = false;
    boolean flashing = false;
    boolean busy = false;
    boolean flagSelected = false;
    Vector selectedEntry = null;
    boolean enabled = true;
    boolean blocked = false;
    boolean flagDisabled = false;
    boolean dialogWrap = false;

    int idleMode = 0;

    int currentMode = idleMode;

    static int cursorIndex = 0;
    static int selectedRow = 0;
    static int currentEntry;
    static int rowSpacing = 3;
    static int horizontalMargin = 3;
    static int topY;
    static int boxHeight;

    int rowHeight;
    static int frameCounter = 0;

    int screenWidth;
    int screenHeight;
    int cursorOffset = 0;
    boolean selectedFlag = false;
    int chatScroll;
    String pendingMessage;
    char pendingChar;
    boolean busy2 = false;
    int columnIndex;
    int pendingValue;
    boolean dirty = false;
    byte mode2 = 0;
    boolean disabled = false;
    int panelColor = 1847859;


    Vector itemList;

    static int padding = 5;
    static int largePadding = 15;

    private void paintInfoPage(Graphics graphics) {
        drawFrame(graphics, font.slots[3]);
        if (game.awaitingReply) {
            String loadingText = font.loadingText;
            int textWidth = bodyFont2.stringWidth(loadingText);
            if (LoungeController.instanceCount % 40 > 10)
                loadingText = loadingText + ".";
            if (LoungeController.instanceCount % 40 > 20)
                loadingText = loadingText + ".";
            if (LoungeController.instanceCount % 40 > 30)
                loadingText = loadingText + ".";
            bodyFont2.drawString(graphics, loadingText, screenWidth / 2 - textWidth / 2, screenHeight / 2, 6);
            drawSoftKeys(graphics, font.title, null, null);
            return;
        }
        if (busy) {
            String displayText = flagSelected ? font.successText : font.failureText;
            bodyFont2.drawString(graphics, displayText, screenWidth / 2, screenHeight / 2, 3);

            if (itemList == null) {
                itemList = bodyFont2.wrapText(font.resultHint, screenWidth
                        - horizontalMargin * 2);
            }
            bodyFont2.drawLines(graphics, itemList, screenWidth / 2, screenHeight - bodyFont2.height * itemList.size(), 17);
            return;
        }
        int currentY = topY;

        int currentX = horizontalMargin;
        graphics.setColor(12303291);
        graphics.drawRoundRect(currentX, currentY, screenWidth - horizontalMargin * 2, boxHeight, 6, 6);
        // '\037' is the selection marker glyph
        int labelX = currentX + (fontSymbol.charWidth('\037') + 2);
        currentY += 5;
        int x2 = labelX;
        if (firstRow > 0 && frameCounter % 10 < 5) {
            graphics.setClip(0, currentY, screenWidth, scrollArrow.getHeight() / 2);
            graphics.drawImage(scrollArrow, screenWidth / 2, currentY, 17);
        }
        Graphics graphics1 = graphics;
        int nextY = currentY;
        nextY += scrollArrow.getHeight() / 2;
        graphics1.setClip(horizontalMargin, nextY, screenWidth - horizontalMargin * 2, visibleRows * (rowHeight + rowSpacing));
        int currentRowOffset = nextY - firstRow * (rowHeight + rowSpacing);
        if (game.errorCount == 0) {
            fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
                    currentRowOffset + rowHeight / 2 - fontSymbol.height / 2);
        }
        bodyFont2.drawString(graphics, new StringBuffer().append(ProfileFields.rowValues[0]).append(":").toString(), labelX,
                currentRowOffset + rowHeight / 2 - bodyFont2.height / 2, 4);
        labelX += bodyFont2.stringWidth(ProfileFields.rowValues[6]) + 5;
        if (game.errorCount != 0) {
            String displayValue = game.localPlayer.playerName != null && game.localPlayer.playerName.length() != 0 ? game.localPlayer.playerName
                    : font.emptyValue;
            bodyFont2.drawString(graphics, displayValue, labelX, currentRowOffset + rowHeight / 2 - bodyFont2.height / 2, 4);
        } else {
            slider.paint(graphics, labelX, currentRowOffset + rowHeight / 2 - slider.height / 2, true);
        }
        int nextStartY = currentRowOffset + rowHeight;
        currentRowOffset = nextStartY += rowSpacing;
        labelX = x2;
        if (game.errorCount == 1) {
            fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
                    currentRowOffset + rowHeight / 2 - fontSymbol.height / 2);
        }
        bodyFont2.drawString(graphics, new StringBuffer().append(ProfileFields.rowValues[1]).append(":").toString(), labelX,
                currentRowOffset + rowHeight / 2 - bodyFont2.height / 2, 4);
        labelX += bodyFont2.stringWidth(ProfileFields.rowValues[6]) + 5;
        if (game.errorCount != 1) {
            String value = "";
            if (game.localPlayer.realName != null && game.localPlayer.realName.length() != 0) {
                int k = game.localPlayer.realName.length();
                for (int n = 0; n < k; n++) {
                    value = value + "*";
                }
            } else {
                value = font.emptyValue;
            }

            bodyFont2.drawString(graphics, value, labelX, currentRowOffset + rowHeight / 2 - bodyFont2.height / 2, 4);
        } else {
            slider.paint(graphics, labelX, currentRowOffset + rowHeight / 2 - slider.height / 2, true);
        }
        nextStartY = currentRowOffset + rowHeight;
        currentRowOffset = nextStartY += rowSpacing;
        labelX = x2;
        if (enabled) {
            if (game.errorCount == 2) {
                fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
                        currentRowOffset + rowHeight / 2 - fontSymbol.height / 2);
            }
            bodyFont2.drawString(graphics, new StringBuffer().append(ProfileFields.rowValues[2]).append(":").toString(), labelX,
                    currentRowOffset + rowHeight / 2 - bodyFont2.height / 2, 4);
            labelX += bodyFont2.stringWidth(ProfileFields.rowValues[6]) + 5;
            boolean leftActive = game.localPlayer.separatorChar != 70;
            boolean rightActive = game.localPlayer.separatorChar != 32;
            int widthOffset = 0;
            widthOffset += buttonFont.drawChar(graphics, rightActive ? '\0' : '\u0002', labelX + widthOffset, currentRowOffset
                    + rowHeight / 2 - buttonFont.height / 2) + 2;
            widthOffset += bodyFont2.drawString(graphics, game.getLabel(game.localPlayer.separatorChar), labelX + widthOffset,
                    currentRowOffset + rowHeight / 2 - bodyFont2.height / 2, 4) + 2;
            buttonFont.drawChar(graphics, leftActive ? '\u0001' : '\u0004', labelX + widthOffset, currentRowOffset + rowHeight / 2 - buttonFont.height / 2);
            nextStartY = currentRowOffset + rowHeight;
            currentRowOffset = nextStartY += rowSpacing;
            labelX = x2;
            if (game.errorCount == 3)
                fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
                        currentRowOffset + rowHeight / 2 - fontSymbol.height / 2);
            bodyFont2.drawString(graphics, new StringBuffer().append(ProfileFields.rowValues[3]).append(":").toString(), labelX,
                    currentRowOffset + rowHeight / 2 - bodyFont2.height / 2, 4);

            labelX += bodyFont2.stringWidth(ProfileFields.rowValues[6]) + 5;
            widthOffset = 0;
            widthOffset += buttonFont.drawChar(graphics, game.localPlayer.flagIndex > -1 ? '\0' : '\u0002', labelX + widthOffset,
                    currentRowOffset + rowHeight / 2 - buttonFont.height / 2) + 2;
            if (game.localPlayer.flagIndex != -1) {
                graphics.setClip(labelX + widthOffset, currentRowOffset + rowHeight / 2 - 8, 22, 16);
                graphics.drawImage(starImage, labelX + widthOffset - game.localPlayer.flagIndex * 22, currentRowOffset
                        + rowHeight / 2 - 8, 20);
                graphics.setClip(horizontalMargin, nextY, screenWidth - horizontalMargin * 2, visibleRows
                        * (rowHeight + rowSpacing));
                widthOffset += 24;
            } else {
                widthOffset += bodyFont2.drawString(graphics, font.noFlagText, labelX + widthOffset,
                        currentRowOffset + rowHeight / 2 - bodyFont2.height / 2, 4) + 2;
            }
            widthOffset += buttonFont.drawChar(graphics, game.localPlayer.flagIndex < ProfileFields.type.length - 1 ? '\u0001' : '\u0004',
                    labelX + widthOffset, currentRowOffset + rowHeight / 2 - buttonFont.height / 2);
            widthOffset += bodyFont2.drawString(graphics, ProfileFields.flagName(game.localPlayer.flagIndex), labelX + widthOffset,
                    currentRowOffset + rowHeight / 2 - bodyFont2.height / 2, 20);
            nextStartY = currentRowOffset + rowHeight;
            currentRowOffset = nextStartY += rowSpacing;

            labelX = x2;
            if (game.errorCount == 4)
                fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
                        currentRowOffset + rowHeight / 2 - fontSymbol.height / 2);
            bodyFont2.drawString(graphics, new StringBuffer().append(ProfileFields.rowValues[4]).append(":")
                    .toString(), labelX, currentRowOffset + rowHeight / 2 - bodyFont2.height / 2, 4);
            labelX += bodyFont2.stringWidth(ProfileFields.rowValues[6]) + 5;
            if (game.errorCount != 4) {
                String text2 = game.localPlayer.hint != null && game.localPlayer.hint.length() != 0 ? game.localPlayer.hint : font.emptyValue;
                // shorten the text until it fits the field together with "..."
                if (bodyFont2.stringWidth(text2) > slider.getWidth()) {
                    String shortened = text2;
                    int trimIndex = shortened.length() - 3;
                    text2 = shortened.substring(0, trimIndex);
                    while (bodyFont2.stringWidth(text2 + "...") > slider.getWidth()) {
                        shortened = text2;
                        trimIndex = shortened.length() - 1;
                        text2 = shortened.substring(0, trimIndex);
                    }
                    text2 = text2 + "...";
                }

                bodyFont2.drawString(graphics, text2, labelX, currentRowOffset + rowHeight / 2 - bodyFont2.height / 2, 4);
            } else {
                slider.paint(graphics, labelX, currentRowOffset + rowHeight / 2 - slider.height / 2, true);
            }
            nextStartY = currentRowOffset + rowHeight;
            currentRowOffset = nextStartY += rowSpacing;

            labelX = x2;
            if (game.errorCount == 5)
                fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
                        currentRowOffset + rowHeight / 2 - fontSymbol.height / 2);
            bodyFont2.drawString(graphics, new StringBuffer().append(ProfileFields.rowValues[5]).append(":")
                    .toString(), labelX, currentRowOffset + rowHeight / 2 - bodyFont2.height / 2, 4);
            labelX += bodyFont2.stringWidth(ProfileFields.rowValues[6]) + 5;
            if (game.errorCount != 5) {
                String text2 = game.localPlayer.statusText != null && game.localPlayer.statusText.length() != 0 ? game.localPlayer.statusText : font.emptyValue;
                // shorten the text until it fits the field together with "..."
                if (bodyFont2.stringWidth(text2) > slider.getWidth()) {
                    String shortened = text2;
                    int trimIndex = shortened.length() - 3;
                    text2 = shortened.substring(0, trimIndex);
                    while (bodyFont2.stringWidth(text2 + "...") > slider.getWidth()) {
                        shortened = text2;
                        trimIndex = shortened.length() - 1;
                        text2 = shortened.substring(0, trimIndex);
                    }
                    text2 = text2 + "...";
                }

                bodyFont2.drawString(graphics, text2, labelX, currentRowOffset + rowHeight / 2 - bodyFont2.height / 2, 4);
            } else {
                slider.paint(graphics, labelX, currentRowOffset + rowHeight / 2 - slider.height / 2, true);
            }
            labelX = x2;
            nextStartY = currentRowOffset + rowHeight;
            currentRowOffset = nextStartY += rowSpacing;
            graphics.setColor(12303291);
            graphics.drawLine(horizontalMargin * 4, currentRowOffset, screenWidth - horizontalMargin * 8,
                    currentRowOffset);

            if (game.errorCount == 6)
                fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
                        currentRowOffset + rowHeight / 2 - fontSymbol.height / 2);
            bodyFont2.drawString(graphics, font.optionLabel, labelX, currentRowOffset + rowHeight / 2 - bodyFont2.height / 2, 4);

            nextStartY = currentRowOffset + rowHeight;
            currentRowOffset = nextStartY += rowSpacing;

            if (game.errorCount == 7)
                fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
                        currentRowOffset + rowHeight / 2 - fontSymbol.height / 2);

            if (game.localPlayer.tag.length() > 0 && game
                    .localPlayer.subtitle.length() > 0) {
                bodyFont2.drawString(graphics, new StringBuffer().append(font.accountLabel).append(" : ")
                        .append(game.localPlayer.tag).toString(), labelX, currentRowOffset + rowHeight / 2 - bodyFont2.height / 2, 4);
            } else {
                bodyFont2.drawString(graphics, font.accountLabel, labelX, currentRowOffset + rowHeight / 2 - bodyFont2.height / 2, 4);
            }
            int k = bodyFont2.stringWidth(ProfileFields.rowValues[6]);

            graphics.setClip(0, 0, screenWidth, screenHeight);
            int y = nextY + visibleRows * (rowHeight + rowSpacing);

            if (firstRow + visibleRows < ProfileFields.rowValues.length + 1) {
                if (frameCounter % 10 < 5) {
                    graphics.setClip(0, y, screenWidth, scrollArrow.getHeight() / 2);
                    graphics.drawImage(scrollArrow, screenWidth / 2, y - scrollArrow.getHeight() / 2, 17);
                }
            }
        } else {
            if (game.errorCount == 2) {
                fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
                        currentRowOffset + rowHeight / 2 - fontSymbol.height / 2);
            }
            bodyFont2.drawString(graphics, font.expandText, labelX, currentRowOffset + rowHeight / 2 - bodyFont2.height / 2, 4);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);

        String softKeys = !game.localPlayer.selected ? enabled
                ? font.footer
                : font.header
                : font.subtitle;

        drawSoftKeys(graphics, font.title, null, softKeys);
    }

    public final synchronized void paintCurrentPage(Graphics graphics) {
        try {
            frameCounter++;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (game.currentState == 0) {
                paintStartScreen(graphics);
                return;
            }
            if (!drawSlidingList(graphics)) {
                switch (game.currentState) {
                    case 1:
                    case 3:
                    case 6:
                    case 10:
                    case 11:
                    case 13:
                    case 18:
                    case 19:
                    case 22:
                    case 24:
                    case 28:
                    case 30:
                    case 34:
                    case 35:
                        drawListMenu(graphics);
                        break;
                    case 2:
                    case 36:
                        drawMainMenu(graphics);
                        break;
                    case 4:
                        paintInfoPage(graphics);
                        break;
                    case 5:
                        drawMessageScreen(graphics);
                        break;
                    case 8:
                        paintList(graphics);
                        break;
                    case 9:
                        drawRoomEntry(graphics);
                        break;
                    case 12:
                        drawTable(graphics);
                        break;
                    case 14:
                        drawTitleFrame(graphics);
                        break;
                    case 15:
                        drawDetailPanel(graphics);
                        break;
                    case 16:
                        drawWaitingScreen(graphics);
                        break;
                    case 17:
                        drawProfilePanel(graphics);
                        break;
                    case 20:
                        drawDetailsIfEnabled(graphics);
                        break;
                    case 21:
                        drawStatsPanels(graphics);
                        break;
                    case 23:
                        drawCredits(graphics);
                        break;
                    case 25:
                        drawFrame(graphics, font.slots[game.currentState - 1]);
                        drawSoftKeys(graphics, font.title, null, null);
                        break;
                    case 26:
                        drawHelpScreen(graphics);
                        break;
                    case 29:
                        drawMenuRows(graphics);
                        break;

                    case 31:
                        drawInfoScreen(graphics);
                        break;
                    case 37:
                        paintNotePage(graphics);
                        break;
                    case 38:
                        paintNamePage(graphics);
                        break;
                }

            }
            drawParticles(graphics);
            if (currentMode != idleMode)
                drawSideMenu(graphics);
            if (disabled)
                paintDetail(graphics);
            if (game.invites.visible)
                drawStatusPanel(graphics);
            if (flagDisabled)
                drawDialog(graphics);
            if (game.chatPanel != null)
                game.chatPanel.paint(graphics);
            if (blocked)
                drawPlayerCard(graphics);
        } catch (Throwable throwable) {
        }
    }

    private void paintNotePage(Graphics graphics) {
        drawFrame(graphics, font.slots[3]);

        if (game.awaitingReply) {
            String text = font.loadingText;
            int textWidth = bodyFont2.stringWidth(text);
            if (LoungeController.instanceCount % 40 > 10)
                text = text + ".";
            if (LoungeController.instanceCount % 40 > 20)
                text = text + ".";

            if (LoungeController.instanceCount % 40 > 30)
                text = text + ".";
            bodyFont2.drawString(graphics, text, screenWidth / 2 - textWidth / 2, screenHeight / 2, 6);
            drawSoftKeys(graphics, font.title, null, null);
            return;
        }
        int currentY = topY;

        int currentX = horizontalMargin;
        graphics.setColor(12303291);
        graphics.drawRoundRect(currentX, currentY, screenWidth - horizontalMargin * 2, boxHeight, 6, 6);
        int labelX = currentX + (fontSymbol.charWidth('\037') + 2);
        currentY += 5;
        int x2 = labelX;
        if (game.errorCount == 0)
            fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
                    currentY + rowHeight / 2 - fontSymbol.height / 2);
        bodyFont2.drawString(graphics, new StringBuffer().append(ProfileFields.rowValues[6]).append(":")
                .toString(), labelX, currentY + rowHeight / 2 - bodyFont2.height / 2, 4);
        labelX += bodyFont2.stringWidth(font.codeLabel) + 5;
        if (game.errorCount != 0) {
            String text = game.localPlayer.countryName != null && game.localPlayer.countryName.length() != 0 ? game.localPlayer.countryName : font.emptyValue;
            bodyFont2.drawString(graphics, text, labelX, currentY + rowHeight / 2 - bodyFont2.height / 2, 4);
        } else {
            slider.paint(graphics, labelX, currentY + rowHeight / 2 - slider.height / 2, true);
        }
        int nextStartY = currentY + rowHeight;
        currentY = nextStartY += rowSpacing;
        labelX = x2;
        if (game.errorCount == 1) {
            fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
                    currentY + rowHeight / 2 - fontSymbol.height / 2);
        }
        if (!game.localPlayer.online && !game.localPlayer.hidden && game.localPlayer.countryName.length() > 0) {
            bodyFont2.drawString(graphics, font.codeSentText, labelX,
                    currentY + rowHeight / 2 - bodyFont2.height / 2, 4);
        } else if (game.localPlayer.hidden && !game.localPlayer.online) {
            bodyFont2.drawString(graphics, new StringBuffer().append(font.codeLabel).append(":")
                    .toString(), labelX, currentY + rowHeight / 2 - bodyFont2.height / 2, 4);
            labelX += bodyFont2.stringWidth(font.codeLabel) + 5;
            if (game.errorCount != 1) {
                String text = game.localPlayer.clanName != null && game.localPlayer.clanName.length() != 0 ? game.localPlayer.clanName : font.emptyValue;
                bodyFont2.drawString(graphics, text, labelX, currentY + rowHeight / 2 - bodyFont2.height / 2, 4);
            } else {
                slider.paint(graphics, labelX, currentY + rowHeight / 2 - slider.height / 2, true);
            }
        }
        if (!game.localPlayer.online && game.localPlayer.hidden && game.localPlayer.clanName.length() > 0) {
            nextStartY = currentY + rowHeight;
            currentY = nextStartY += rowSpacing;
            labelX = x2;
            if (game.errorCount == 2) {
                fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
                        currentY + rowHeight / 2 - fontSymbol.height / 2);
            }
            bodyFont2.drawString(graphics, font.confirmText, labelX,
                    currentY + rowHeight / 2 - bodyFont2.height / 2, 4);
        }

        nextStartY = currentY + rowHeight;
        currentY = nextStartY += rowSpacing;

        if (game.localPlayer.online) {
            if (selectedEntry == null)
                this.selectedEntry = bodyFont2.wrapText(font.activeText, screenWidth - horizontalMargin * 4);
        } else if (!game.localPlayer.hidden) {
            if (selectedEntry == null) {
                String text3 = "";
                text3 = text3 + "\n" + font.priceIntro + " ";

                if (game.localPlayer.flagIndex != -1) {
                    text3 = text3 + font.flagPrefix + ProfileFields.type[game.localPlayer.flagIndex] + " = " + ProfileFields.duration[game.localPlayer.flagIndex];
                    text3 = text3 + "\n";
                } else {
                    text3 = text3 + font.flagPrefix;
                }
                text3 = text3 + font.infoSuffix;
                String text2 = font.alternateInfo;
                if (game.errorCount == 0)
                    text2 = font.infoPrefix + text3;
                this.selectedEntry = bodyFont2.wrapText(text2, screenWidth - horizontalMargin * 4);
            }
        } else if (selectedEntry == null) {
            this.selectedEntry = bodyFont2.wrapText(font.pendingText, screenWidth - horizontalMargin * 4);
        }
        bodyFont2.drawLines(graphics, selectedEntry, horizontalMargin * 2, currentY, 4);

        String softKeys = font.title;
        if (game.draftSound != game.localPlayer.online || game.draftVibrate != game.localPlayer.hidden)
            softKeys = font.saveLabel;
        String rightKeyLabel = null;
        if (!game.localPlayer.online)
            rightKeyLabel = font.music;
        drawSoftKeys(graphics, softKeys, null, rightKeyLabel);
    }

    private void paintNamePage(Graphics graphics) {
        drawFrame(graphics, font.slots[3]);

        if (game.awaitingReply) {
            String text = font.loadingText;
            int textWidth = bodyFont2.stringWidth(text);
            if (LoungeController.instanceCount % 40 > 10)
                text = text + ".";
            if (LoungeController.instanceCount % 40 > 20)
                text = text + ".";

            if (LoungeController.instanceCount % 40 > 30)
                text = text + ".";
            bodyFont2.drawString(graphics, text, screenWidth / 2 - textWidth / 2, screenHeight / 2, 6);
            drawSoftKeys(graphics, font.title, null, null);
            return;
        }
        if (busy) {
            String displayText = flagSelected ? font.successText : font.failureText;
            bodyFont2.drawString(graphics, displayText, screenWidth / 2, screenHeight / 2, 3);

            if (itemList == null) {
                itemList = bodyFont2.wrapText(font.resultHint, screenWidth
                        - horizontalMargin * 2);
            }
            bodyFont2.drawLines(graphics, itemList, screenWidth / 2, screenHeight - bodyFont2.height * itemList.size(), 17);
            return;
        }
        int currentY = topY;

        int currentX = horizontalMargin;
        graphics.setColor(12303291);
        graphics.drawRoundRect(currentX, currentY, screenWidth - horizontalMargin * 2, boxHeight, 6, 6);
        int labelX = currentX + (fontSymbol.charWidth('\037') + 2);
        currentY += 5;
        int x2 = labelX;
        if (game.errorCount == 0)
            fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
                    currentY + rowHeight / 2 - fontSymbol.height / 2);
        bodyFont2.drawString(graphics, new StringBuffer().append(font.nameLabel).append(":")
                .toString(), labelX, currentY + rowHeight / 2 - bodyFont2.height / 2, 4);
        labelX += bodyFont2.stringWidth(font.nameLabel) + 5;
        if (game.errorCount != 0) {
            String text = game.localPlayer.tag != null && game.localPlayer.tag.length() != 0 ? game.localPlayer.tag : font.emptyValue;
            bodyFont2.drawString(graphics, text, labelX, currentY + rowHeight / 2 - bodyFont2.height / 2, 4);
        } else {
            slider.paint(graphics, labelX, currentY + rowHeight / 2 - slider.height / 2, true);
        }
        int nextStartY = currentY + rowHeight;
        currentY = nextStartY += rowSpacing;
        labelX = x2;
        if (game.errorCount == 1) {
            fontSymbol.drawChar(graphics, '\037', labelX - fontSymbol.charWidth('\037'),
                    currentY + rowHeight / 2 - fontSymbol.height / 2);
        }
        bodyFont2.drawString(graphics, new StringBuffer().append(font.passwordLabel).append(":")
                .toString(), labelX, currentY + rowHeight / 2 - bodyFont2.height / 2, 4);
        labelX += bodyFont2.stringWidth(font.nameLabel) + 5;
        if (game.errorCount != 1) {
            String value = "";
            if (game.localPlayer.subtitle != null && game.localPlayer.subtitle.length() != 0) {
                int k = game.localPlayer.subtitle.length();
                for (int n = 0; n < k; n++) {
                    value = value + "*";
                }
            } else {
                value = font.emptyValue;
            }
            bodyFont2.drawString(graphics, value, labelX, currentY + rowHeight / 2 - bodyFont2.height / 2, 4);
        } else {
            slider.paint(graphics, labelX, currentY + rowHeight / 2 - slider.height / 2, true);
        }

        nextStartY = currentY + rowHeight;
        currentY = nextStartY += rowSpacing;
        if (selectedEntry == null)
            this.selectedEntry = bodyFont2.wrapText(font.loginInfo,

                    screenWidth - horizontalMargin * 4);
        bodyFont2.drawLines(graphics, selectedEntry, horizontalMargin * 2, currentY, 4);

        String softKeys = font.title;
        drawSoftKeys(graphics, softKeys, null, font.subtitle);
    }
}
