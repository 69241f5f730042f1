package com.altatro.redstar.client.Lounge;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.altatro.redstar.client.extra.PixelFilter;
import com.altatro.redstar.client.ui.BitmapFont;
import com.altatro.redstar.client.ui.DialogBox;

public final class LoungeScreen implements PixelFilter {
    LoungeGame game;
    LoungeStrings strings;
    public static BitmapFont bodyFont;
    public static BitmapFont titleFont;
    public static BitmapFont fontSymbol;
    public static BitmapFont bodyFont2;
    public static BitmapFont buttonFont;
    int itemCount;
    String[] menuLabels;
    String[] titleLines;
    String[] bodyLines;
    String[] footerLines;
    Image imageBadge = null;
    Image panelImage;
    Image frameImage;
    Image titleImage;
    Image logoImage;
    Image imageCursor = null;
    Image markerImage;
    static Image cursorImage = null;
    static Image rankIcon = null;
    Image leftImage = null;
    Image rightImage = null;
    Image backImage;
    Image[] avatarImages = null;
    Image imageTab = null;
    int bottomY;
    T9TextField chatField = null;
    LoungePanel infoPanel = null;
    Vector entries = null;
    boolean blink = false;
    boolean flashRank = false;
    int times = 20;
    int timesI = 0;
    int scrollx = 20;
    int dragx = 0;
    int progressValue = 0;
    long chatTimeOut = 5000L;
    boolean detailsEnabled = false;
    byte[] dataBytes;
    String[] entryNames;
    String[] entryValues;
    String[] entryExtras;
    boolean pendingConfirm = false;
    DialogBox confirmBox;
    String confirmText;
    String dialogMessage;
    Vector helpLines = new Vector<>();
    Vector lines = new Vector<>();
    boolean dialogVisible = false;
    boolean dialogWrap = false;
    boolean textShown = false;
    int optionIndex = 0;
    boolean flagNoOwner = false;
    boolean closing = false;
    int startWidth;
    int startHeight;
    long transitionDuration = 500L;
    long transitionStartTime;
    static int scrollPos = 0;
    static int visibleRows = 10;
    static int rowLimit = 10;
    static int areaX;
    static int areaY;
    static int sideMargin = 3;
    static int marginY = 3;
    static int topY;
    static int boxHeight;
    static int frameCount = 0;
    int screenWidth;
    int screenHeight;
    boolean pendingAction = false;
    boolean dirty = false;
    int bgColor = 10616841;
    static int menuTopY = 118;
    int menuSpacing = 8;
    Image rowBackground;
    Image rowBgSelected;
    Image[] smallIcons;
    int startCreditsY = 0;
    boolean pendingExit = false;
    int buttonWidth = 10;

    private void drawInfoScreen(Graphics g) {
        drawFrame(g, strings.screenTitles[game.screenId - 1]);

        infoPanel.paint(g, 0xCB4949, 0x812828, 0xC16D3F, true);

        String left = strings.backText;
        String right = strings.buttonHelp;

        if (game.loading) {
            drawSpinnerAt(g, screenHeight/2);
        } else {
            if(infoPanel.items == null || infoPanel.items.size() == 0){
                String message = strings.errorMsg;
                int w = bodyFont.stringWidth(message);

                bodyFont.drawStringAligned(g, message, screenWidth/2-w/2, screenHeight/2,  Graphics.LEFT | Graphics.VCENTER );
                right = null;
            }
        }

        drawSoftKeys(g, left, right, null);
    }

    private void drawMenuRows(Graphics g) {
        drawFrame(g, this.strings.screenTitles[game.screenId - 1]);
        drawSoftKeys(g, null, null, strings.exitText);

        if(!game.loading && game.connectionState != 1){
            int y = menuTopY;

            for(int c = 0; c < game.menuItems.length; c++){
                drawMenuRow(g, y, c, game.selectedRow == c);
                y += (smallIcons[0].getHeight() + menuSpacing);
            }
        }else{
            drawSpinnerAt(g, screenHeight/2);
        }
    }

    private void drawMenuRow(Graphics g, int y, int selection, boolean selected) {
        Image row = smallIcons[selection];
        String option = menuLabels[selection];
        if(blink) {
            if (selection == 1) {
                if ((frameCount % 10) > 4) {
                    g.setColor(bgColor);
                    g.drawImage(rowBackground, 0, y, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.setColor(0x6C525A);
                    g.drawImage(rowBgSelected, 0, y, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                g.setColor(0xB2B9C0);
                g.drawImage(rowBackground, 0, y, Graphics.LEFT | Graphics.TOP);
            }
        }else{
            if(selected) {
                g.setColor(0xFFFFFF);
                g.drawImage(rowBgSelected, 0, y, Graphics.LEFT | Graphics.TOP);
            }else{
                g.setColor(0xB2B9C0);
                g.drawImage(rowBackground, 0, y, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.drawRoundRect(-2, y - 1, rowBackground.getWidth()+smallIcons[0].getWidth()+4, smallIcons[0].getHeight()+2, 6, 6);
        g.drawImage(row, rowBackground.getWidth()+1, y, Graphics.LEFT | Graphics.TOP);

        /*** MAIN TEXT ***/
        bodyFont.drawStringAligned(g, option, rowBackground.getWidth()-3, y+5,  Graphics.RIGHT);

        if(selection == 0){
            if(game.connection.queue != null) {
                int queueLength = (game.connection.queue.size - 1);
                if (queueLength > 0) {
                    bodyFont2.drawStringAligned(g, (queueLength + " " + strings.countWord.toLowerCase()), rowBackground.getWidth()-3, y+smallIcons[0].getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
                }
            }
        }else if(selection == 1){
            if(game.localPlayer != null) {
                int level = Ranks.levelFor(progressValue);
                if (game.localPlayer.selected) {
                    /*** BLINKING EFFECT ***/
                    if (flashRank) {
                        if ((frameCount % 10) > 4 || timesI >= times) {
                            if ((frameCount % 10) == 5)
                                timesI++;
                            fontSymbol.drawStringAligned(g, "\u0011", rowBackground.getWidth()-6-bodyFont.stringWidth(option), y+5+bodyFont.lineHeight/2,  Graphics.RIGHT | Graphics.VCENTER );
                        }
                    }

                    /*** PROGRESS BAR - Experience points BEFORE next levelIndex comes ***/
                    int pBarY = y+rowBackground.getHeight()-fontSymbol.lineHeight/2-2;

                    int rankHeight = Ranks.rankLevels.length <= level + 1 ? Ranks.rankLevels[level] - Ranks.rankLevels[level - 1] : Ranks.rankLevels[level + 1] - Ranks.rankLevels[level];
                    drawProgressBar(g, rowBackground.getWidth()-3, pBarY, (progressValue - Ranks.rankLevels[level]), rankHeight);

                    int rankLetterY = bodyFont2.lineHeight + rankIcon.getHeight();
                    /*** RANK LETTER ***/
                    bodyFont2.drawStringAligned(g, String.valueOf(game.localPlayer.level+1), rowBackground.getWidth()+smallIcons[0].getHeight()/2+1, y+smallIcons[0].getHeight()/2+rankLetterY/2+1, Graphics.HCENTER | Graphics.BOTTOM);

                    /*** RANK ICON ***/
                    g.drawImage(rankIcon, rowBackground.getWidth()+smallIcons[0].getHeight()/2+1, y+smallIcons[0].getHeight()/2-rankLetterY/2+1, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }else if(selection == 2) {
            if (game.localPlayer != null && game.localPlayer.selected) {
                int witdHeight = bodyFont2.lineHeight + imageBadge.getHeight();

                /*** WINS NUMBER ***/
                bodyFont2.drawStringAligned(g, String.valueOf(game.localPlayer.wins), rowBackground.getWidth()+smallIcons[0].getHeight()/2+1, y+smallIcons[0].getHeight()/2+witdHeight/2+1, Graphics.HCENTER | Graphics.BOTTOM );
                g.drawImage(imageBadge,  rowBackground.getWidth()+smallIcons[0].getHeight()/2+1, y+smallIcons[0].getHeight()/2-witdHeight/2+1, Graphics.HCENTER | Graphics.TOP );
            }
        }
    }

    private void drawDialog(Graphics g){
        if (closing) {
            int width = startWidth - (int) ((System.currentTimeMillis() - transitionStartTime) * startWidth / transitionDuration);
            int height = startHeight - (int) ((System.currentTimeMillis() - transitionStartTime) * startHeight / transitionDuration);

            confirmBox.setSize(width, height);
            confirmBox.paint(g, screenWidth/2-confirmBox.width/2, screenHeight/2-confirmBox.height/2);

            if(System.currentTimeMillis() - transitionStartTime > transitionDuration){
                bodyFont2.finishText();
                dialogVisible = false;

                if(lines.size() > 0) {
                    game.showMessage((String)helpLines.elementAt(0), (String)lines.elementAt(0), false);
                    lines.removeElementAt(0);
                    return;
                }

                if(game.screenId == 8) {
                    imageTab = null;
                }else if(game.screenId == 26) {
                    bodyFont2.showText(strings.bannerTitles[itemCount], 5, topY, screenWidth-10, bottomY-topY, false);
                }
            }

            return;
        }else if (!closing && flagNoOwner) {
            int width = (int) ((System.currentTimeMillis() - transitionStartTime) * startWidth / transitionDuration);
            int height = (int) ((System.currentTimeMillis() - transitionStartTime) * startHeight / transitionDuration);

            confirmBox.setSize(width, height);

            int x = screenWidth/2+confirmBox.width/2;
            int y = screenHeight/2+confirmBox.height/2;

            int innerX = (int)((System.currentTimeMillis()-transitionStartTime) * x / transitionDuration);
            int innerY = (int)((System.currentTimeMillis()-transitionStartTime) * y / transitionDuration);

            confirmBox.paint(g, screenWidth-innerX, screenHeight-innerY);

            if(System.currentTimeMillis() - transitionStartTime > transitionDuration){
                confirmBox.setSize(startWidth, startHeight);
                flagNoOwner = false;
            }

            return;
        }

        confirmBox.paint(g, screenWidth/2-confirmBox.width/2, screenHeight/2-confirmBox.height/2);

        int y = confirmBox.thumbY;
        int x = confirmBox.thumbX;

        if(textShown == false){
            textShown = true;
            bodyFont2.showText(confirmText, x, y, confirmBox.trackWidth, confirmBox.trackHeight, dialogWrap);
        }else{
            if(dialogMessage != null){
                bodyFont.drawStringAligned(g, dialogMessage, screenWidth/2, confirmBox.labelY, Graphics.HCENTER | Graphics.TOP );
            }

            bodyFont2.resetClip(g);

            if(game.confirmed || dirty || game.confirming || pendingConfirm || game.closing || game.alertShown || game.busy || pendingExit || pendingAction || game.dialogType == 7 || game.keyboardOpen || game.creatingRoom){
                // glyphs: '\0' left on, '\u0002' left off, '\u0001' right on, '\u0004' right off
                if(optionIndex == 0){
                    buttonFont.drawChar(g, '\0', screenWidth/2-buttonFont.charWidth('\0'),confirmBox.valueY+confirmBox.paddingX-buttonFont.lineHeight);
                    buttonFont.drawChar(g, '\u0004', screenWidth/2,confirmBox.valueY+confirmBox.paddingX-buttonFont.lineHeight);
                }else{
                    buttonFont.drawChar(g, '\u0002', screenWidth/2-buttonFont.charWidth('\0'),confirmBox.valueY+confirmBox.paddingX-buttonFont.lineHeight);
                    buttonFont.drawChar(g, '\u0001', screenWidth/2,confirmBox.valueY+confirmBox.paddingX-buttonFont.lineHeight);
                }

                if(game.alertShown){
                    bodyFont2.drawStringAligned(g, strings.okText, screenWidth/2-buttonFont.charWidth('\0')-buttonWidth,confirmBox.valueY+confirmBox.paddingX-buttonFont.lineHeight/2+bodyFont2.lineHeight/2, Graphics.BOTTOM | Graphics.RIGHT);
                    bodyFont2.drawStringAligned(g, strings.cancelText, screenWidth/2+buttonFont.charWidth('\u0001')+buttonWidth,confirmBox.valueY+confirmBox.paddingX-buttonFont.lineHeight/2+bodyFont2.lineHeight/2, Graphics.BOTTOM | Graphics.LEFT);
                }else{
                    if(!game.confirmed && !dirty && !game.confirming && !game.closing && !game.creatingRoom && !game.busy && !game.keyboardOpen && !pendingExit && !pendingAction && !pendingConfirm){
                        bodyFont2.drawStringAligned(g, game.connection.labelLeft, screenWidth/2-buttonFont.charWidth('\0')-buttonWidth,confirmBox.valueY+confirmBox.paddingX-buttonFont.lineHeight/2+bodyFont2.lineHeight/2, Graphics.BOTTOM | Graphics.RIGHT);
                        bodyFont2.drawStringAligned(g, game.connection.labelRight, screenWidth/2+buttonFont.charWidth('\u0001')+buttonWidth,confirmBox.valueY+confirmBox.paddingX-buttonFont.lineHeight/2+bodyFont2.lineHeight/2, Graphics.BOTTOM | Graphics.LEFT);
                    }else{
                        bodyFont2.drawStringAligned(g, strings.primaryKeys, screenWidth/2-buttonFont.charWidth('\0')-buttonWidth,confirmBox.valueY+confirmBox.paddingX-buttonFont.lineHeight/2+bodyFont2.lineHeight/2, Graphics.BOTTOM | Graphics.RIGHT);
                        bodyFont2.drawStringAligned(g, strings.secondaryKeys, screenWidth/2+buttonFont.charWidth('\u0001')+buttonWidth,confirmBox.valueY+confirmBox.paddingX-buttonFont.lineHeight/2+bodyFont2.lineHeight/2, Graphics.BOTTOM | Graphics.LEFT);
                    }

                }
            }else{
                if(game.dialogType == 9){
                    return;
                }

                bodyFont2.drawStringAligned(g, strings.hintLine, screenWidth/2,confirmBox.valueY+confirmBox.paddingX , Graphics.HCENTER | Graphics.BOTTOM );
            }
        }
    }

    private void drawHelpScreen(Graphics g) {
        drawFrame(g, strings.bannerLines[itemCount]);
        bodyFont2.resetClip(g);
        drawSoftKeys(g, strings.backText, null, null);
    }

    private void drawCredits(Graphics g) {
        drawFrame(g, strings.screenTitles[game.screenId - 1]);

        // the credits start scrolling after 50 frames
        int y = topY -  (startCreditsY > 50 ? (startCreditsY-50)/3:0);
        int x = screenWidth/2;

        g.setClip(0, topY, screenWidth, boxHeight);

        String[] hints = game.session.getHints();
        String[] hints2 = game.session.getLinks();

        int titleHeight = y;

        for(int c = 0; c < hints.length; c++){
            titleFont.drawStringAligned(g, hints[c], x, y, Graphics.HCENTER | Graphics.TOP);
            y += titleFont.lineHeight;
        }

        for(int c = 0; c < hints2.length; c++){
            bodyFont2.drawStringAligned(g, hints2[c], x, y, Graphics.HCENTER | Graphics.TOP);
            y += bodyFont2.lineHeight;
        }

        y += bodyFont2.lineHeight;
        bodyFont2.drawStringAligned(g, "Production", x, y, Graphics.HCENTER | Graphics.TOP);
        y += bodyFont2.lineHeight;
        bodyFont2.drawStringAligned(g, "Chris Hale", x, y, Graphics.HCENTER | Graphics.TOP);
        y += bodyFont2.lineHeight;
        bodyFont2.drawStringAligned(g, "Sam Porter ", x, y, Graphics.HCENTER | Graphics.TOP);
        y += bodyFont2.lineHeight*2;
        bodyFont2.drawStringAligned(g, "Development", x, y, Graphics.HCENTER | Graphics.TOP);
        y += bodyFont2.lineHeight;
        bodyFont2.drawStringAligned(g, "Lee Fenwick", x, y, Graphics.HCENTER | Graphics.TOP);
        y += bodyFont2.lineHeight;
        bodyFont2.drawStringAligned(g, "Robin Castle", x, y, Graphics.HCENTER | Graphics.TOP);

        titleHeight = (y + bodyFont2.lineHeight - titleHeight);

        startCreditsY++;

        if((startCreditsY-50)/3 > titleHeight){
            y = (topY+boxHeight/2) - (bodyFont2.lineHeight * 3);

            bodyFont2.drawStringAligned(g, "Maple Games", x, y, Graphics.HCENTER | Graphics.TOP);
            y += bodyFont2.lineHeight;
            bodyFont2.drawStringAligned(g, "maplegames.example", x, y, Graphics.HCENTER | Graphics.TOP);
            y += bodyFont2.lineHeight;
            bodyFont2.drawStringAligned(g, "2009", x, y, Graphics.HCENTER | Graphics.TOP);
            y += bodyFont2.lineHeight*2;
            bodyFont2.drawStringAligned(g, "contact us at", x, y, Graphics.HCENTER | Graphics.TOP);
            y += bodyFont2.lineHeight;
            bodyFont2.drawStringAligned(g, "feedback@maplegames.example", x, y, Graphics.HCENTER | Graphics.TOP);
            y += bodyFont2.lineHeight;
            bodyFont2.drawStringAligned(g, new StringBuffer().append("Version: ").append(game.version).toString(), x, y, Graphics.HCENTER | Graphics.TOP);
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        drawSoftKeys(g, strings.backText, null, null);
    }

    private void drawStatsPanels(Graphics g){
        try{
            drawFrame(g, strings.screenTitles[game.screenId - 1]);

            int rowHeight = bodyFont2.lineHeight+buttonFont.lineHeight+3;

            int y = topY;

            int usx = sideMargin;
            g.setColor(0xBBBBBB);
            g.drawRoundRect(usx, y, screenWidth-2*sideMargin, boxHeight, 6, 6);
            y+=2;

            int rowTop = y;

            y++;

            g.setColor(0xFFFFFF);

            // selected rows get a vertical gradient background
            if(game.selectedRow == 0){
                for(int c = 0; c < rowHeight; c++){
                    g.setColor(((239-(72 * c/rowHeight)) << 16) | ((24-(8 * c/rowHeight)) << 8) | (77-(21 * c/rowHeight)));
                    g.fillRect(sideMargin*2, y+c, screenWidth-4*sideMargin, 1);
                }
            }

            bodyFont2.drawStringAligned(g, strings.leftLabel, sideMargin*2, y, Graphics.TOP | Graphics.LEFT);
            bodyFont2.drawStringAligned(g, "1", sideMargin*2+bodyFont2.stringWidth(strings.leftLabel)/2, y+bodyFont2.lineHeight, 17);
            bodyFont2.drawStringAligned(g, strings.rightLabel, screenWidth/2, y, 17);

            y+= bodyFont2.lineHeight;

            chatField.paintAt(g, screenWidth/2-chatField.getWidth()/2, y, game.selectedRow == 0);

            if(game.nickname.length() > 0){
                y = rowTop + rowHeight;
                int nextTop = y + 2;
                y++;

                g.setColor(0xFFFFFF);

                if(game.selectedRow==1){
                    for(int c = 0; c < rowHeight; c++){
                        g.setColor(((239-(72 * c/rowHeight)) << 16) | ((24-(8 * c/rowHeight)) << 8) | (77-(21 * c/rowHeight)));
                        g.fillRect(sideMargin*2, y+c, screenWidth-4*sideMargin, 1);
                    }
                }

                /*** AVATAR TYPE ***/
                g.drawRoundRect(sideMargin*2, y, screenWidth-4*sideMargin, rowHeight, 6, 6);
                bodyFont2.drawStringAligned(g, strings.leftLabel, sideMargin*2, y, Graphics.TOP | Graphics.LEFT);
                bodyFont2.drawStringAligned(g, "2", sideMargin*2+bodyFont2.stringWidth(strings.leftLabel)/2, y+bodyFont2.lineHeight, 17);
                bodyFont2.drawStringAligned(g, strings.centerLabel, screenWidth/2, y, 17);

                y+=bodyFont2.lineHeight;

                int iy = y;

                int height = buttonFont.lineHeight/2-bodyFont2.lineHeight/2;

                iy+=height+1;

                if(game.avatarTypes == null) {
                    if((frameCount % 10) > 4){
                        bodyFont2.drawStringAligned(g, strings.emptyMarker, screenWidth/2, iy, 1);
                    }
                }else{
                    int pw = Math.max(bodyFont2.stringWidth(game.avatarTypes[game.longestTypeIndex]), bodyFont2.stringWidth(strings.optionOneLabel)) + 10;

                    buttonFont.drawChar(g, game.avatarId > 0 ? '\0' : '\u0002', screenWidth/2-pw/2-buttonFont.charWidth(game.avatarId > 0 ? '\0' : '\u0002'), iy-buttonFont.lineHeight/2+bodyFont2.lineHeight/2);

                    if(game.avatarId != -1){
                        bodyFont2.drawStringAligned(g, game.avatarTypes[game.avatarId], screenWidth/2, iy, 1);
                    }

                    buttonFont.drawChar(g, game.avatarId < game.avatarTypes.length-1 ? '\u0001' : '\u0004', screenWidth/2+pw/2, iy-buttonFont.lineHeight/2+bodyFont2.lineHeight/2);
                }

                /*** AVATAR COLOR ***/
                if(game.avatarId != -1){
                    y = nextTop + rowHeight;
                    int thirdTop = y + 2;
                    y++;

                    g.setColor(0xFFFFFF);

                    if(game.selectedRow==2){
                        for(int c = 0; c < rowHeight; c++){
                            g.setColor(((239-(72 * c/rowHeight)) << 16) | ((24-(8 * c/rowHeight)) << 8) | (77-(21 * c/rowHeight)));
                            g.fillRect(sideMargin*2, y+c, screenWidth-4*sideMargin, 1);
                        }
                    }

                    g.drawRoundRect(sideMargin*2, y, screenWidth-4*sideMargin, rowHeight, 6, 6);
                    bodyFont2.drawStringAligned(g, strings.leftLabel, sideMargin*2, y, Graphics.TOP | Graphics.LEFT);
                    bodyFont2.drawStringAligned(g, "3", sideMargin*2+bodyFont2.stringWidth(strings.leftLabel)/2, y+bodyFont2.lineHeight, 17);
                    bodyFont2.drawStringAligned(g, strings.optionTwoLabel, screenWidth/2, y, 17);

                    y+= bodyFont2.lineHeight;

                    iy = y;
                    height = buttonFont.lineHeight/2-bodyFont2.lineHeight/2;
                    iy+=height+1;

                    if(game.avatarColors == null) {
                        if((frameCount % 10) > 4){
                            bodyFont2.drawStringAligned(g, strings.emptyMarker, screenWidth/2, iy, 1);
                        }
                    }else{
                        int pw = Math.max(bodyFont2.stringWidth(game.avatarColors[game.longestColorIndex]), bodyFont2.stringWidth(strings.optionThreeLabel)) + 10;

                        buttonFont.drawChar(g, game.avatarColor > 0 ? '\0' : '\u0002', screenWidth/2-pw/2-buttonFont.charWidth(game.avatarColor > 0 ? '\0' : '\u0002'), iy-buttonFont.lineHeight/2+bodyFont2.lineHeight/2);

                        if(game.avatarColor >= 0){
                            bodyFont2.drawStringAligned(g, game.avatarColors[game.avatarColor], screenWidth/2, iy, 1);
                        }

                        buttonFont.drawChar(g, game.avatarColor < game.avatarColors.length-1 ? '\u0001' : '\u0004', screenWidth/2+pw/2, iy-buttonFont.lineHeight/2+bodyFont2.lineHeight/2);
                    }

                    if(game.avatarColor != -1) {
                        /*** STATS ICON ***/
                        int starTop = thirdTop + rowHeight;

                        y = starTop + 1;

                        if(game.selectedRow == 3){
                            int avatarHeight = imageBadge.getHeight();
                            for(int c = 0; c < avatarHeight; c++){
                                g.setColor(((239-(72 * c/avatarHeight)) << 16) | ((24-(8 * c/avatarHeight)) << 8) | (77-(21 * c/avatarHeight)));
                                g.fillRect(sideMargin*2, y+c, screenWidth-4*sideMargin, 1);
                            }
                        }

                        g.setColor(0xFFFFFF);

                        int statisticHeight = imageBadge.getHeight() > bodyFont2.lineHeight ? imageBadge.getHeight(): bodyFont2.lineHeight;

                        g.drawRoundRect(sideMargin*2, y, screenWidth-4*sideMargin, statisticHeight, 6, 6);
                        bodyFont2.drawStringAligned(g, strings.leftLabel, sideMargin*2, y, Graphics.TOP | Graphics.LEFT);
                        bodyFont2.drawStringAligned(g, "4", sideMargin*2+bodyFont2.stringWidth(strings.leftLabel)/2, y+bodyFont2.lineHeight, 17);
                        bodyFont2.drawStringAligned(g, strings.optionFourLabel, screenWidth/2, y+statisticHeight/2, Graphics.VCENTER | Graphics.HCENTER);

                        /*** WINS GAMES ***/
                        if(game.avatarColors != null) {
                            g.drawImage(imageBadge, screenWidth / 2 + bodyFont2.stringWidth(strings.optionFourLabel) / 2+5, y + statisticHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                        }

                        int nx = sideMargin+10;

                        String nickName = game.selectedName;
                        /*** NICKNAME ***/
                        bodyFont2.drawStringAligned(g, nickName, nx, starTop + statisticHeight, Graphics.LEFT | Graphics.TOP );
                    }
                }
            }
        }catch(Throwable t){

        }

        drawSoftKeys(g, strings.backText, null, null);
    }

    private void drawDetailsIfEnabled(Graphics g){
        if(detailsEnabled){
            drawListMenu(g);
        }
    }
}
