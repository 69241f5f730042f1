/*
 * Shows a modal message box over the game screen, and holds the saved score values that saveState
 * writes to record storage. show uppercases the title, wraps the body into messageLines and sizes
 * the frame, switching to scrolling when the text exceeds maxHeight. It then centres the box
 * vertically and marks it active. paint draws it each frame and returns false once a slide-out has
 * finished. handleKey and handleTouch move the left/right choice held in leftSelected, and the
 * fire key calls dismiss, which clears the dialog and resumes the board through GameScreen flags.
 * All state is static, so only one dialog can exist at a time, and show relies on screenWidth,
 * screenHeight, textAreaWidth and maxHeight already holding layout values.
 */
import com.altatro.redstar.client.ui.BitmapFont;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageDialog{
   static Image arrowImage;
   static Image handImage = null;
   static Image tabImage = null;
   static boolean opening = false;
   static String okLabel = "OK";
   static String yesLabel = "YES";
   static String noLabel = "NO";
   static String backLabel = "BACK";
   static int paddedWidth;
   static int padding = 5;
   /**
    * Stored as bytes, so the arrow sizes survive the cast only when they are 127 or less.
    */
   static byte arrowWidth;
   static byte arrowHeight;
   /**
    * Milliseconds between blink toggles of the selected button label.
    */
   private static long blinkPeriod = 400;
   static long lastBlinkTime;
   static boolean blinkOn = false;
   /**
    * Button layout passed to show: 1, 3 or 4 are drawn by paint, and touch also accepts 2.
    */
   static byte buttonMode;
   static int textAreaWidth;
   static int dialogHeight;
   /**
    * 0 slides the box down, 1 holds it still, and 2 slides it up and closes it.
    */
   static byte phase;
   static boolean leftSelected;// select Yes/ok instead of No/back
   static boolean active = false;
   static int dialogY;
   static int targetY;
   static String title;
   static Vector messageLines;
   static boolean scrollable = false;
   /**
    * Pixel offset of the body text in a scrolling dialog, running from 0 up to maxScroll.
    */
   static int scrollOffset = 0;
   static int maxScroll = 0;
   static boolean paused = false;
   static boolean enabled = false;
   static int screenWidth = 0;
   static int screenHeight = 0;
   public static int savedScore = 0;
   /**
    * Written first by saveState, all five in index order.
    */
   public static int bestScores[] = new int[5];
   public static int lastLevel = 0;
   public static int savedCount = 0;
   public static int savedIndex = 0;
   public static int matchesWon = 0;
   public static int savedTime = 0;
   public static long savedTimestamp = 0;
   static boolean upPressed = false;
   static boolean downPressed = false;
   /**
    * Upper limit for dialogHeight; a taller body makes the dialog scrollable.
    */
   static int maxHeight;

   /**
    * The backdrop, hand and tab images load only on the first call, while the ball and arrow
    * images reload on every call.
    */
   static void loadImages() {
      // loads images, intializes any variables, etc.
      GameScreen.ballImage = Mid.loadImage("/cubes18.png");
      if (GameScreen.backdropImage == null) {
         GameScreen.backdropImage = Mid.loadImage("/stars.png");
         GameScreen.backdropImage.getWidth();
         GameScreen.backdropImage.getHeight();
      }
      arrowImage = Mid.loadImage("/UDArrows.png");
      // The arrow image holds two arrows stacked vertically, so each arrow is half the image
      // height.
      arrowHeight = (byte) (arrowImage.getHeight() / 2);
      arrowWidth = (byte) arrowImage.getWidth();
      if (handImage == null) {
         handImage = Mid.loadImage("/textOptionHand.png");
      }
      if (tabImage == null) {
         tabImage = Mid.loadImage("/textOptionTab.png");
      }

      handImage.getWidth();

   }

   /**
    * Up and down presses are recorded only for scrollable dialogs. Left and right change the
    * selection only in layouts with two buttons. Fire closes the dialog whatever is selected, so
    * callers must read leftSelected for the choice.
    */
   static void handleKey(int keyCode, int gameAction) {

      if (scrollable) {

         if ((keyCode == Canvas.KEY_NUM2)
               || (gameAction == Canvas.UP)) {
            upPressed = true;
         }
         if ((keyCode == Canvas.KEY_NUM8)
               || (gameAction == Canvas.DOWN)) {
            downPressed = true;
         }

      }
      if ((keyCode == Canvas.KEY_NUM5)
            || (gameAction == Canvas.FIRE)) {
         dismiss();
      }
      // button mode 1 has only a single OK button
      if ((keyCode == Canvas.KEY_NUM4)
            || (gameAction == Canvas.LEFT)) {
         // Mode 1 has no second button, so leftSelected keeps the value that show set.
         if (buttonMode != 1) {
            if (!leftSelected) {
               leftSelected = true;
            }
         }
      }
      if ((keyCode == Canvas.KEY_NUM6)
            || (gameAction == Canvas.RIGHT)) {
         if (buttonMode != 1) {
            if ((leftSelected)) {
               leftSelected = false;
            }
         }
      }
      if ((keyCode == Canvas.KEY_NUM5)
            || (gameAction == Canvas.FIRE)) {
         dismiss();

      }
   }

   /**
    * Record layout, in write order: the bestScores ints, then score, level, matches won and time as
    * ints, then the timestamp as a long. Any reader must use the same order. savedCount and
    * savedIndex are not written.
    */
   static void saveState() {
      // Any exception is printed and swallowed, so a failed save gives the caller no sign.
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);

         for (int i = 0; i < bestScores.length; i++) {
            dos.writeInt(bestScores[i]);
         }
         dos.writeInt(savedScore);
         dos.writeInt(lastLevel);
         dos.writeInt(matchesWon);

         dos.writeInt(savedTime);
         dos.writeLong(savedTimestamp);

         byte[] data = baos.toByteArray();
           com.altatro.redstar.client.extra.RecordStorage
               .putRecord(Mid.saveName,
                     data, true);

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Restarts the blink cycle with the highlight visible, so a fresh selection shows at once.
    */
   public static void resetBlink() {
      lastBlinkTime = System.currentTimeMillis();
      blinkOn = true;
   }

   /**
    * Rewraps the body of the dialog already on screen without changing dialogHeight. After reset
    * has cleared messageLines, the call does nothing.
    */
   static void setMessage(String msg) {
      if (messageLines == null) {
         return;
      }

      // A title within 16 pixels of the text width widens the wrap. With textAreaWidth 100 and a
      // title 90 wide, 100 >= 94, so the text wraps at max(100, 90) - 10 = 90.
      if ((Mid.smallFont.stringWidth(title) + 10) >= textAreaWidth
            - 6) {
         messageLines = Mid.smallFont.wrapText(msg, Math.max(textAreaWidth,
               Mid.smallFont.stringWidth(title)) - 10);

      } else {
         messageLines = Mid.smallFont.wrapText(msg, textAreaWidth - 10);
      }
   }

   /**
    * buttonType picks the layout: 1 is a single OK, 3 is YES/NO, and 4 is OK/BACK, which shows
    * OK/END over a tutorial text. Touch also accepts 2, but paint draws no buttons for 2.
    */
   static void show(String messageTitle, String messageBody, int buttonType) {
      opening = true;

      GameScreen.chatOn = false;
      title = messageTitle;
      // The title must not be null, because toUpperCase runs on it directly.
      title = title.toUpperCase();
      scrollable = false;
      // A wide title widens the box to the title width, capped at screenWidth. With textAreaWidth
      // 120, a title 130 wide and a screen 176 wide, the width becomes 130. The field is static,
      // so later dialogs keep the wider value.
      if ((Mid.smallFont.stringWidth(title) + 10) >= textAreaWidth
            - 6) {
         textAreaWidth = Math.min(screenWidth, Math.max(textAreaWidth,
               Mid.smallFont.stringWidth(title)));
         messageLines = Mid.smallFont.wrapText(messageBody, textAreaWidth
               - 10);
         // 44 pixels cover the title row, the margins and the button row.
         dialogHeight = 44 + BitmapFont.getTextHeight(messageLines);
         if (dialogHeight > maxHeight) {
            dialogHeight = maxHeight;
            scrollable = true;
            scrollOffset = 0;
            // The scroll range is the full text height plus one line, minus the visible height.
            // With 10 lines of 12 pixels and maxHeight 100, maxScroll = 132 - 100 = 32.
            maxScroll = -maxHeight
                  + ((MessageDialog.messageLines.size() + 1) * Mid.smallFont.lineHeight);
         }
         ParticleEffects.createFrameImage(textAreaWidth, dialogHeight, true);
         messageLines = Mid.smallFont.wrapText(messageBody, textAreaWidth
               - 10);

      } else {
         // centered message
         messageLines = Mid.smallFont.wrapText(messageBody, textAreaWidth
               - 10);
         dialogHeight = 44 + BitmapFont.getTextHeight(messageLines);
         if (dialogHeight > maxHeight) {
            dialogHeight = maxHeight;

            maxScroll = -maxHeight
                  + ((MessageDialog.messageLines.size() + 1) * Mid.smallFont.lineHeight);
            scrollable = true;
            scrollOffset = 0;
         }

         ParticleEffects.createFrameImage(textAreaWidth, dialogHeight, true);
      }
      // Centres the box vertically on the screen.
      targetY = screenHeight / 2 - (dialogHeight / 2);
      dialogY = 0 - dialogHeight - 1;
      // Phase 1 and dialogY = targetY place the box at its final spot, so no slide-in frames run.
      phase = 1;
      dialogY = targetY;
      active = true;
      buttonMode = (byte) buttonType;
      // Every dialog opens with YES or OK selected.
      leftSelected = true;

      opening = false;
   }

   /**
    * Returns false only on the frame where the slide-out ends, after the dialog state has been
    * cleared.
    */
   static boolean paint(Graphics g) {
      switch (phase) {
         case 0:
            // sliding in

            dialogY += 25;

            if (dialogY > targetY) {
               dialogY = targetY;
               phase = 1;
            }
            break;
         case 2:
            // sliding out

            dialogY -= 50;

            // The box moves 50 pixels up per frame, so from targetY the first phase-2 step already
            // passes it and closes the dialog.
            if (dialogY < targetY) {
               active = false;
               messageLines = null;
               title = null;
               ParticleEffects.clearOverlay();
               // The caller learns from this false that nothing was drawn and the dialog is gone.
               return false;
            }
            break;
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      int y = dialogY;
      ParticleEffects.drawOverlay(g, screenWidth >> 1, y);
      y += 5;
      Mid.smallFont.drawCenteredString(g, MessageDialog.title,
            (screenWidth >> 1), y);
      // Body text starts 22 pixels below the top of the box, under the title row.
      y = dialogY + 19 + 3;

      if (scrollable) {
         Mid.smallFont.setClipRect(screenWidth / 2
               - (MessageDialog.textAreaWidth / 2) + 5, y,
               MessageDialog.maxHeight, MessageDialog.textAreaWidth);
         Mid.smallFont.drawLines(g, MessageDialog.messageLines, screenWidth / 2
               - (MessageDialog.textAreaWidth / 2) + 5,
               y - MessageDialog.scrollOffset, 1);

         Mid.smallFont.restoreClipRect();
         y += MessageDialog.textAreaWidth;
         // paintCount % 10 is 5 to 9 on half of all frames, so the scroll arrows flash on and off
         // every five frames.
         if ((GameScreen.paintCount % 10) > 4) {
            if (MessageDialog.scrollOffset > 0) {
               // The clip exposes only the upper half of the arrow image, which is the up arrow.
               g.setClip(screenWidth / 2 - MessageDialog.arrowWidth / 2, y,
                     MessageDialog.arrowWidth, MessageDialog.arrowHeight);
               g.drawImage(MessageDialog.arrowImage, screenWidth / 2, y,
                     Graphics.HCENTER | Graphics.TOP);
            }

            if (MessageDialog.scrollOffset < MessageDialog.maxScroll) {
               // The clip sits one arrow height lower while the image stays at y, so only the
               // lower half of the image, the down arrow, shows.
               g.setClip(screenWidth / 2 - MessageDialog.arrowWidth / 2, y
                     + MessageDialog.arrowHeight, MessageDialog.arrowWidth,
                     MessageDialog.arrowHeight);
               g.drawImage(MessageDialog.arrowImage, screenWidth / 2, y
                     + MessageDialog.arrowHeight - MessageDialog.arrowHeight,
                     Graphics.HCENTER | Graphics.TOP);
            }

         }
      } else {
         Mid.smallFont.drawLines(g, MessageDialog.messageLines, screenWidth / 2
               - (MessageDialog.textAreaWidth / 2) + 5, y,
               1);
      }

      // The button row sits 14 pixels above the bottom of the frame. handleTouch computes the same
      // offset, so both must change together.
      y = dialogY
            + (ParticleEffects.getOverlayHeight() - 19 + 5);
      updateBlink();
      BitmapFont tempFont = null;
      switch (MessageDialog.buttonMode) {
         case 1:
            // single OK button
            if (MessageDialog.blinkOn) {
               tempFont = Mid.selFont;

            } else {
               tempFont = Mid.smallFont;

            }
            tempFont.drawCenteredString(g, MessageDialog.okLabel, (screenWidth >> 1),
                  y);

            break;
         case 3:
            // YES / NO buttons
            int w = MessageDialog.textAreaWidth / 4;
            // While blinkOn is set, the selected label uses selFont and the other uses smallFont.
            // tempFont carries the font chosen for the right-hand label.
            if (MessageDialog.blinkOn) {
               if (MessageDialog.leftSelected == false) {
                  Mid.smallFont.drawCenteredString(g,
                        MessageDialog.yesLabel,
                        (screenWidth >> 1) - w,
                        y);
                  tempFont = Mid.selFont;

               } else {
                  Mid.selFont
                        .drawCenteredString(g, MessageDialog.yesLabel, (screenWidth >> 1)
                              - w, y);
                  tempFont = Mid.smallFont;
               }
            } else {
               Mid.smallFont.drawCenteredString(g, MessageDialog.yesLabel,
                     (screenWidth >> 1) - w, y);
               tempFont = Mid.smallFont;

            }
            tempFont
                  .drawCenteredString(g, MessageDialog.noLabel, (screenWidth >> 1) + w, y);

            break;

         case 4:
            // OK / BACK buttons
            w = MessageDialog.textAreaWidth / 4;
            String leftLabel = MessageDialog.okLabel;
            String rightLabel = MessageDialog.backLabel;

            // Over a tutorial text, the right button reads END instead of BACK.
            if (GameScreen.tutorialTextShown) {
               // The tutorial labels replace okLabel and backLabel only for drawing; the selection
               // logic is unchanged.
               leftLabel = "OK";
               rightLabel = "END";
            }

            if (MessageDialog.blinkOn) {
               if (MessageDialog.leftSelected == true) {
                  Mid.selFont.drawCenteredString(g, leftLabel, (screenWidth >> 1) - w,
                        y);
                  tempFont = Mid.smallFont;

               } else {
                  Mid.smallFont.drawCenteredString(g,
                        leftLabel,
                        (screenWidth >> 1) - w,
                        y);
                  tempFont = Mid.selFont;

               }
            } else {
               Mid.smallFont.drawCenteredString(g, leftLabel,
                     (screenWidth >> 1) - w, y);
               tempFont = Mid.smallFont;

            }
            tempFont.drawCenteredString(g, rightLabel, (screenWidth >> 1) + w, y);
            break;

      }
      return true;
   }

   /**
    * Besides clearing the dialog, this lets the board run again and accept selections.
    */
   static void dismiss() {
      reset();

      GameScreen.needsRedraw = true;
      GameScreen.boardRunning = true;
      GameScreen.canSelect = true;

   }

   /**
    * Clears every GameScreen overlay flag together with the dialog state. Setting messageLines to
    * null also makes later setMessage calls do nothing.
    */
   static void reset() {

      GameScreen.pauseShown = false;
      GameScreen.leaveAsked = false;
      paused = false;
      GameScreen.tutorialTextShown = false;

      GameScreen.resultShown = false;

      active = false;
      messageLines = null;
      title = null;
      ParticleEffects.clearOverlay();
   }

   static void updateBlink() {
      // The highlight blinks while a dialog is active and no transition is running. Otherwise it
      // stays on.
      if ((active) && (!ParticleEffects.isTransitioning())) {
         // With lastBlinkTime 1000 and a current time of 1401, 401 > 400, so blinkOn flips and the
         // timer restarts at 1401.
         if ((System.currentTimeMillis() - lastBlinkTime) > blinkPeriod) {
            blinkOn = !blinkOn;
            lastBlinkTime = System.currentTimeMillis();
         }
      } else {
         blinkOn = true;
      }

   }

   /**
    * Returns true when a button label is hit and records in leftSelected which side it was. The
    * dialog stays open, so the caller decides whether to dismiss.
    */
   public static boolean handleTouch(int x, int y) {
      int off = MessageDialog.dialogY
            + (ParticleEffects.getOverlayHeight() - 19 + 5);

      switch (MessageDialog.buttonMode) {
         case 1:
            // Each hit box spans the label width centred on its drawn position, with exclusive
            // bounds, and is one smallFont line tall below the button row offset.
            if ((x > (screenWidth / 2) - (Mid.smallFont.stringWidth(okLabel) / 2))
                  && (x < (screenWidth / 2) + (Mid.smallFont.stringWidth(okLabel) / 2))
                  && (y > off) && (y < off + Mid.smallFont.lineHeight)) {
               return true;
            }
            break;
         case 2:
         case 3:
         case 4:
            // In modes 2, 3 and 4 the boxes sit w pixels either side of centre and are sized from
            // the yesLabel and noLabel widths. With screenWidth 176 and textAreaWidth 120, w is
            // 30, so the left box is centred at 58.
            int w = MessageDialog.textAreaWidth / 4;
            if ((x > (screenWidth / 2) - (Mid.smallFont.stringWidth(MessageDialog.yesLabel) / 2) - w)
                  && (x < (screenWidth / 2) - w + (Mid.smallFont.stringWidth(yesLabel) / 2))
                  && (y > off) && (y < off + Mid.smallFont.lineHeight)) {
               MessageDialog.leftSelected = true;
               return true; // yes
            }
            if ((x > (screenWidth / 2) - (Mid.smallFont.stringWidth(noLabel) / 2) + w)
                  && (x < (screenWidth / 2) + w + (Mid.smallFont.stringWidth(noLabel) / 2))
                  && (y > off) && (y < off + Mid.smallFont.lineHeight)) {
               MessageDialog.leftSelected = false;
               return true; // no
            }

            break;

      }
      return false;

   }

}
