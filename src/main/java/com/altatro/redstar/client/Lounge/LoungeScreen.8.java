package com.altatro.redstar.client.Lounge;

import com.altatro.redstar.client.extra.PixelFilter;
import com.altatro.redstar.client.ui.BitmapFont;
import com.altatro.redstar.client.ui.ProgressBar;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class LoungeScreen 
implements PixelFilter 
{
   LoungeGame game;
   LoungeStrings font;
   public static BitmapFont bodyFont;
   public static BitmapFont titleFont;
   public static BitmapFont fontSymbol;
   public static BitmapFont bodyFont2;
   public static BitmapFont buttonFont;
   int mode;
   String[] labelTexts;
   String[] valueTexts;
   String[] hintTexts;
   String[] optionTexts;
   String title;
   Image badgeImage = null;
   Image scrollArrow = null;
   Image checkOnImage;
   Image checkImage;
   Image tabImage;
   Image tabSelectedImage;
   Image buttonImage;
   Image buttonSelectedImage;
   Image leftArrowImage;
   Image rightArrowImage;
   Image iconImage;
   Image avatarImage;
   Image flagImage;
   Image previewImage = null;
   int firstRow = 0;
   int visibleRows = 8;
   TextInput slider = null;
   TextInput headerBox = null;
   ListView leftList = null;
   ListView rightList = null;
   ListView entryList = null;
   ProgressBar popupBox;
   Vector menuEntries = null;
   boolean popupOpen = false;
   Vector pendingEntries;
   boolean compactMode = false;
   boolean pendingRefresh = false;
   boolean busy = false;
   Vector selectedEntry = null;
   boolean enabled = true;
   ListView frame;
   Vector friendEntries = null;
   ProgressBar dialogBox;
   Vector messageQueue = new Vector();
   Vector eventQueue = new Vector();
   boolean initialized = false;
   boolean loading = false;
   boolean dirty = false;
   int tick = 0;
   static int offsetX = 0;
   static int offsetY = 0;
   static int softKeyHeight;
   static int headerHeight;
   static int rowSpacing = 3;
   static int horizontalMargin = 3;
   static int topY;
   int rowHeight;
   int screenWidth;
   int screenHeight;
   boolean confirmVisible;
   int cursorOffset = 0;
   byte inputMode = 0;

   private void handleTopTap(int x, int y) {
      try {
          int rowHeightPx = bodyFont2.height + buttonFont.height + 3;
          int rowY = topY;
          rowY += 2;
          int firstTop = rowY;
          rowY++;
          if (x > horizontalMargin * 2 && x < screenWidth - 2 * horizontalMargin
                  && y > rowY && y < rowY + rowHeightPx)
              game.errorCount = 0;
          boolean hit = false;
          if (slider.contains(x, y)) {
              game.errorCount = 0;
              hit = true;
          }
          slider.resetCapsMode(hit);
          int secondTop = firstTop + rowHeightPx;
          int thirdBase = secondTop + 2;
          secondTop++;
          if (game.choices2 != null
                  && x > horizontalMargin * 2
                  && x < screenWidth - 2 * horizontalMargin
                  && y > secondTop && y < secondTop + rowHeightPx) {
              game.errorCount = 1;
              int arrowY = secondTop + bodyFont2.height;
              int leftX = screenWidth / 2
                      - (bodyFont2.stringWidth(game.choices2[game.choiceIndexA]) + 10) / 2
                      - buttonFont.charWidth('\0');
              if (x >= leftX && x <= leftX + buttonFont.charWidth('\0')
                      && y >= arrowY && y <= arrowY + buttonFont.height)
                  game.pressSoftKey(-2, 2);
              int rightX = leftX + (buttonFont.charWidth(game.avatarId >= 0 ? '\0' : '\u0002')
                      + bodyFont2.stringWidth(game.choices2[game.choiceIndexA]) + 10);
              if (x >= rightX && x <= rightX + buttonFont.charWidth('\u0001')
                      && y >= arrowY && y <= arrowY + buttonFont.height)
                  game.pressSoftKey(-5, 5);
          }
          int thirdTop = thirdBase + rowHeightPx;
          int fourthBase = thirdTop + 2;
          thirdTop++;
          if (game.choices != null
                  && game.choices2 != null && x > horizontalMargin * 2
                  && x < screenWidth - 2 * horizontalMargin
                  && y > thirdTop && y < thirdTop + rowHeightPx) {
              int arrowY = thirdTop + bodyFont2.height;
              game.errorCount = 2;
              int leftX = screenWidth / 2
                      - (Math.max(bodyFont2.stringWidth(game.choices[game.choiceIndexB]),
                              bodyFont2.stringWidth(font.choiceLabel)) + 10) / 2
                      - buttonFont.charWidth('\0');
              if (x >= leftX && x <= leftX + buttonFont.charWidth('\0')
                      && y >= arrowY && y <= arrowY + buttonFont.height)
                  game.pressSoftKey(-2, 2);
              int rightX = leftX + (buttonFont.charWidth(game.avatarColor >= 0 ? '\0' : '\u0002')
                      + bodyFont2.stringWidth(game.choices[game.choiceIndexB]) + 10);
              if (x >= rightX && x <= rightX + buttonFont.charWidth('\u0001')
                      && y >= arrowY && y <= arrowY + buttonFont.height)
                  game.pressSoftKey(-5, 5);
          }
          if (game.nickname.length() != 0) {
              int badgeHeight = badgeImage.getHeight() > bodyFont2.height ? badgeImage.getHeight() 
                      : bodyFont2.height;
              int badgeTop = fourthBase + rowHeightPx;
              badgeTop++;
              if (x > horizontalMargin * 2
                      && x < screenWidth - 2 * horizontalMargin
                      && y > badgeTop && y < badgeTop + badgeHeight) {
                  game.errorCount = 3;
                  game.pressSoftKey(-20, 8);
              }
          }
          return;
      } catch (Throwable e) {
          return;
      }
   }

   private void handleActionTap(int x, int y) {
      int top = topY;
      int left = horizontalMargin;
      top += 10;
      left += 10;
      top += bodyFont2.height;
      top += bodyFont2.height;
      top += bodyFont2.height;
      top += bodyFont2.height;
      if (slider.contains(x, y)) {
          game.errorCount = 0;
          return;
      }
      top += slider.height;
      top += bodyFont2.height;
      if (x > screenWidth / 2 - 4 * screenWidth / 10 && x < screenWidth / 2 - 4 * screenWidth / 10 + 8 * screenWidth / 10
              && y > top && y < top + 5 * bodyFont2.height) {
          game.errorCount = 1;
          game.handleLoungeKey(-20, 8);
          return;
      }
      top += bodyFont2.height * 5 + bodyFont2.height / 2;
      int inputX = left + fontSymbol.charWidth('\u001f');
      if (x > inputX && x < inputX + 8 * bodyFont2.stringWidth(font.inputLabel) + 20 
              && y > top && y < top + bodyFont2.height) {
          game.errorCount = 2;
          game.handleLoungeKey(-20, 8);
      }
   }

   private void handleHeaderTap(int x, int y) {
      int top = topY;
      int left = horizontalMargin;
      top += 10;
      left += 10;
      int optionX = left + fontSymbol.charWidth('\u001f');
      if (x >= optionX && x <= optionX + bodyFont.stringWidth(font.firstOptionLabel)
              && y >= top
              && y <= top + bodyFont.height) {
          game.errorCount = 0;
          game.handleInviteKey(-20, 8);
      }
      top += bodyFont.height;
      if (game.inviteText != null
              && game.inviteText.length() > 0) {
          top += bodyFont.height;
          optionX = left + fontSymbol.charWidth('\u001f');
          if (x >= optionX
                  && x <= optionX + bodyFont.stringWidth(font.secondOptionLabel)
                  && y >= top
                  && y <= top + bodyFont.height) {
              game.errorCount = 1;
              game.handleInviteKey(-20, 8);
          }
      }
   }

   private static void forwardTap(int x, int y) {
      bodyFont2.pointerPressed(x, y);
   }

   private static void forwardDrag(int x, int y) {
      bodyFont2.pointerDragged(x, y);
   }

   private static void forwardRelease(int x, int y) {
      bodyFont2.pointerReleased(x, y);
   }

   private void handleMenuTap(int x, int y) {
      int rowY = frame.top + frame.height + 2;
      rowY += 9;
      if (!frame.highlightOn) {
          if (x > frame.left
                  && x < frame.left + frame.width
                  && y > frame.top
                  && y < frame.top + frame.height) {
              frame.highlightOn = true;
              game.iosAdSystem = true;
          }
          if (game.currentEntry.kind == 2) {
              rowY += bodyFont2.height * (1 + friendEntries.size());
              int width = bodyFont2.stringWidth(font.firstMenuOption);
              if (x >= screenWidth / 2 - width / 2
                      && x <= screenWidth / 2 + width / 2
                      && y >= rowY
                      && y <= rowY + bodyFont2.height) {
                  game.errorCount = 0;
                  game.handleFriendKey(-20, 8);
              }
              rowY += bodyFont2.height;
              width = bodyFont2.stringWidth(font.secondMenuOption);
              if (x >= screenWidth / 2 - width / 2
                      && x <= screenWidth / 2 + width / 2
                      && y >= rowY
                      && y <= rowY + bodyFont2.height) {
                  game.errorCount = 1;
                  game.handleFriendKey(-20, 8);
              }
              rowY += bodyFont2.height;
              width = bodyFont2.stringWidth(font.thirdMenuOption);
              if (x >= screenWidth / 2 - width / 2
                      && x <= screenWidth / 2 + width / 2
                      && y >= rowY
                      && y <= rowY + bodyFont2.height) {
                  game.errorCount = 2;
                  game.handleFriendKey(-20, 8);
              }
          } else
              forwardTap(x, y);
      } else if (frame.items.size() > 0) {
          if (frame.pointerPressed(x, y)) {
              if (game.hasFilter) {
                  game.currentEntry = (MessageRow) frame.items
                          .elementAt(frame.selected);
                  game.iosAdSystem = true;
                  if (frame.savedSelected == frame.selected
                          || game.currentEntry.kind != 2
                          && !bodyFont2.wasDragged()) game.handleFriendKey(-20, 8);
              } else if (frame.savedSelected == frame.selected)
                  game.handleFriendKey(-20, 8);
          } else if (game.hasFilter) {
              game.currentEntry = (MessageRow) frame.items
                      .elementAt(frame.selected);
              game.iosAdSystem = true;
          }
      }
   }

   private void handleMenuRelease(int x, int y) {
      if (frame.highlightOn) {
          if (frame.items.size() > 0)
              frame.onRelease(x, y);
      } else if (game.currentEntry.kind != 2)
          forwardRelease(x, y);
   }

   private void handleMenuDrag(int x, int y) {
      if (frame.highlightOn) {
          if (frame.items.size() > 0)
              frame.onDrag(x, y);
      } else if (game.currentEntry.kind != 2)
          forwardDrag(x, y);
   }

   private void handleFormTap(int x, int y) {
      if (game.inputBlocked) {
          return;
      }
      if (busy) {
          game.handleEditKey(-20, 8);
          return;
      }
      int selection = game.errorCount;
      int top = topY;
      int left = horizontalMargin;
      int valueX = left + (fontSymbol.charWidth('\u001f') + 2);
      top += 5;
      if (firstRow > 0
              && y > top && y < top + scrollArrow.getHeight() / 2) {
          firstRow--;
          if (game.errorCount > firstRow + visibleRows) game.handleEditKey(-1, 1);
          return;
      }
      int listTop = top + scrollArrow.getHeight() / 2;
      int rowTop = listTop;
      if (y > listTop + visibleRows
              * (rowHeight + rowSpacing)
              + scrollArrow.getHeight() / 2) {
          return;
      }
      bodyFont2.stringWidth(TutorialEvent.rowValues[6]);
      if (firstRow != 0) rowTop -= firstRow * (rowHeight + 5);
      if (x >= horizontalMargin
              && x <= screenWidth - horizontalMargin * 2
              && y >= rowTop
              && y <= rowTop + rowHeight) selection = 0;
      rowTop += rowHeight;
      rowTop += 5;
      if (x >= horizontalMargin
              && x <= screenWidth - horizontalMargin * 2
              && y >= rowTop
              && y <= rowTop + rowHeight) selection = 1;
      rowTop += rowHeight;
      rowTop += 5;
      boolean stepRight = false;
      boolean stepLeft = false;
      boolean activate = false;
      if (enabled) {
          // tapping below the last visible row scrolls the list down
          if (firstRow + visibleRows < TutorialEvent.rowValues.length + 1
                  && y > listTop + visibleRows * (rowHeight + 5)
                  && y < listTop + visibleRows * (rowHeight + 5) + scrollArrow.getHeight() / 2) {
              firstRow++;
              if (game.errorCount < firstRow) game.handleEditKey(-6, 6);
              return;
          }
          int arrowX = valueX + (bodyFont2.stringWidth(TutorialEvent.rowValues[6]) + 5);
          boolean canStepBack = game.localPlayer.typeCode != 32;
          if (x >= arrowX - fontSymbol.charWidth('\0')
                  && x <= arrowX + fontSymbol.charWidth('\0')
                  && y >= rowTop
                  && y <= rowTop + rowHeight) {
              selection = 2;
              stepLeft = true;
          }
          int rightOffset = buttonFont.charWidth(canStepBack ? '\0' : '\u0002')
                  + (bodyFont2.stringWidth(game.typeLabel(game.localPlayer.typeCode)) + 2);
          if (x >= arrowX + rightOffset
                  && x <= arrowX + rightOffset + buttonFont.charWidth('\u0001')
                  && y >= rowTop
                  && y <= rowTop + buttonFont.height) {
              selection = 2;
              stepRight = true;
          }
          rowTop += rowHeight + 5;
          int optionX = valueX + (bodyFont2.stringWidth(TutorialEvent.rowValues[6]) + 5);
          if (x >= optionX - 10
                  && x <= optionX + buttonFont.charWidth('\0')
                  && y >= rowTop
                  && y <= rowTop + rowHeight) {
              selection = 3;
              stepLeft = true;
          }
          int arrowWidth = buttonFont.charWidth(game.localPlayer.optionValue >= -1 ? '\0' : '\u0002') + 2;
          int valueWidth;
          if (game.localPlayer.optionValue != -1) {
              valueWidth = 24;
          } else {
              valueWidth = bodyFont2.stringWidth(font.unsetLabel) + 2;
          }
          int optionOffset = arrowWidth + valueWidth;
          if (x >= optionX + optionOffset
                  && x <= optionX + optionOffset + buttonFont.charWidth('\0')
                  && y >= rowTop
                  && y <= rowTop + rowHeight) {
              selection = 3;
              stepRight = true;
          }
          rowTop += rowHeight + 5;
          if (x >= horizontalMargin
                  && x <= screenWidth - horizontalMargin * 2
                  && y >= rowTop
                  && y <= rowTop + rowHeight) selection = 4;
          rowTop += rowHeight + 5;
          if (x >= horizontalMargin
                  && x <= screenWidth - horizontalMargin * 2
                  && y >= rowTop
                  && y <= rowTop + rowHeight) selection = 5;
          rowTop += rowHeight + 5;
          if (x >= valueX
                  && x <= valueX + bodyFont2.stringWidth(font.sixthRowLabel)
                  && y >= rowTop
                  && y <= rowTop + rowHeight) {
              selection = 6;
              if (game.errorCount == 6) activate = true;
          }
          rowTop += rowHeight + 5;
          if (x >= valueX
                  && x <= valueX + bodyFont2.stringWidth(font.seventhRowLabel)
                  && y >= rowTop
                  && y <= rowTop + rowHeight) {
              selection = 7;
              if (game.errorCount == 7) activate = true;
          }
      } else {
          if (x >= valueX
                  && x <= valueX + bodyFont2.stringWidth(font.collapsedRowLabel)
                  && y >= rowTop
                  && y <= rowTop + rowHeight) {
              selection = 2;
              if (game.errorCount == 2) game.handleEditKey(-20, 8);
          }
      }
      if (selection != game.errorCount) {
          // rows 2, 3 and from 6 on are not text fields
          if ((game.errorCount < 2
                  || game.errorCount > 3) && game.errorCount < 6) {
              slider.commitPending();
              String string = slider.getText();
              if (game.errorCount == 0)
                  game.localPlayer.playerName = string;
              else if (game.errorCount == 1)
                  game.localPlayer.realName = string;
              else if (game.errorCount == 4)
                  game.localPlayer.hint = string;
              else if (game.errorCount == 5)
                  game.localPlayer.statusText = string;
              pendingRefresh = false;
              slider.resetCapsMode(false);
          }
          game.errorCount = selection;
          if ((game.errorCount < 2
                  || game.errorCount > 3) && game.errorCount < 6) {
              pendingRefresh = true;
              String string = null;
              if (game.errorCount
                      == 0) {
                  slider
                          .setBounds(horizontalMargin
                  + bodyFont2.stringWidth(TutorialEvent.rowValues[6]) + 5,
                  screenHeight
                  - softKeyHeight
                  - 12,
                  screenWidth
                  - bodyFont2.stringWidth(TutorialEvent.rowValues[6])
                  - 20 - horizontalMargin * 2, game.columns, 
                  true);
                  string = game.localPlayer.playerName;
                  slider
                          .setKeyChars(".-1!()<>");
              } else
                  slider
                          .setKeyChars(".,'?!@:/1+-=%()");
              if (game.errorCount == 1) {
                  slider
                          .setBounds(horizontalMargin
                  + bodyFont2.stringWidth(TutorialEvent.rowValues[6]) + 5,
                  screenHeight
                  - softKeyHeight
                  - 12,
                  screenWidth
                  - bodyFont2.stringWidth(TutorialEvent.rowValues[6])
                  - 20 - horizontalMargin * 2, game.realNameColumns, 
                  true);
                  string = game.localPlayer.realName;
              } else if (game.errorCount == 4) {
                  slider
                          .setBounds(horizontalMargin
                  + bodyFont2.stringWidth(TutorialEvent.rowValues[6]) + 5,
                  screenHeight
                  - softKeyHeight
                  - 12,
                  screenWidth
                  - bodyFont2.stringWidth(TutorialEvent.rowValues[6])
                  - 20 - horizontalMargin * 2, game.hintColumns, 
                  true);
                  string = game.localPlayer.hint;
              } else if (game.errorCount == 5) {
                  slider
                          .setBounds(horizontalMargin
                  + bodyFont2.stringWidth(TutorialEvent.rowValues[6]) + 5,
                  screenHeight
                  - softKeyHeight
                  - 12,
                  screenWidth
                  - bodyFont2.stringWidth(TutorialEvent.rowValues[6])
                  - 20 - horizontalMargin * 2, game.statusColumns, 
                  true);
                  string = game.localPlayer.statusText;
              }
              slider.setText(string);
              slider.resetCapsMode(true);
          }
      }
      if (activate) game.handleEditKey(-20, 8);
      if (stepRight)
          game.handleEditKey(-5, 5);
      if (stepLeft)
          game.handleEditKey(-2, 2);
   }

   private void handleNameTap(int x, int y) {
      if (game.inputBlocked) {
          return;
      }
      int selection = game.errorCount;
      int top = topY;
      top += 5;
      if (x >= horizontalMargin
              && x <= screenWidth - horizontalMargin * 2
              && y >= top
              && y <= top + rowHeight) selection = 0;
      top += rowHeight + 5;
      if ((!game.localPlayer.hidden && game.localPlayer.countryName
                      .length() >= 0 || game.localPlayer.hidden
                      && !game.localPlayer.online)
              && x >= horizontalMargin
              && x <= screenWidth - horizontalMargin * 2
              && y >= top
              && y <= top + rowHeight) {
          selection = 1;
          if (game.errorCount == 1
                  && !game.localPlayer.hidden)
              game.handleDialogKey(-20, 8);
      }
      top += rowHeight + 5;
      if (game.localPlayer.hidden
              && game.localPlayer.clanName.length() > 0
              && !game.localPlayer.online
              && x >= horizontalMargin
              && x <= screenWidth - horizontalMargin * 2
              && y >= top
              && y <= top + rowHeight) {
          selection = 2;
          if (game.errorCount == 2)
              game.handleDialogKey(-20, 8);
      }
      if (selection != game.errorCount) {
          slider.commitPending();
          String string = slider.getText();
          if (game.errorCount == 0) {
              if (!string
                      .equals(game.localPlayer.countryName))
              {
                  game.localPlayer.clanName = "";
                  game.localPlayer.online = false;
                  game.localPlayer.hidden = false;
              }
              game.localPlayer.countryName = string;
          } else if (game.errorCount == 1)
              game.localPlayer.clanName = string;
          game.errorCount = selection;
          String newText = null;
          if (game.errorCount == 0)
              newText = game.localPlayer.countryName;
          else if (game.errorCount == 1
                  && !game.localPlayer.online
                  && game.localPlayer.hidden)
              newText = game.localPlayer.clanName;
          if (!game.localPlayer.hidden)
              selectedEntry = null;
          slider.setText(newText);
      }
   }

   private void handleTextTap(int x, int y) {
      if (game.inputBlocked) {
          return;
      }
      int selection = game.errorCount;
      int top = topY;
      top += 5;
      if (x >= horizontalMargin
              && x <= screenWidth - horizontalMargin * 2
              && y >= top
              && y <= top + slider.height) selection = firstRow;
      top += rowHeight;
      top += rowSpacing;
      if (x >= horizontalMargin
              && x <= screenWidth - horizontalMargin * 2
              && y >= top
              && y <= top + slider.height)
          selection = firstRow + 1;
      if (selection != game.errorCount) {
          slider.commitPending();
          String string = slider.getText();
          if (game.errorCount == 0)
              game.localPlayer.tag = string;
          else if (game.errorCount == 1)
              game.localPlayer.subtitle = string;
          game.errorCount = selection;
          String newText = null;
          if (game.errorCount == 0)
              newText = game.localPlayer.tag;
          else if (game.errorCount == 1)
              newText = game.localPlayer.subtitle;
          slider.setText(newText);
      }
   }

   private void handleButtonsTap(int x, int y) {
      if (popupOpen) {
          int top = popupBox.thumbY + headerBox.height / 2;
          int left = popupBox.thumbX + 10;
          int symbolWidth = fontSymbol.charWidth('\u001f');
          if (menuEntries != null) {
              int rowY = top + bodyFont.height
                      * menuEntries.size();
              if (x >= left
                      && x <= left + symbolWidth + bodyFont.stringWidth(font.listConfirmLabel)
                      && y >= rowY
                      && y <= rowY + bodyFont.height) {
                  game.pendingFlag = 0;
                  game.handleJoinKey(-20, 8);
                  return;
              }
              rowY += bodyFont.height;
              if (x >= left
                      && x <= left + symbolWidth
                      + bodyFont.stringWidth(font.dismissLabel)
                      && y >= rowY
                      && y <= rowY + bodyFont.height) {
                  game.pendingFlag = 1;
                  game.handleJoinKey(-20, 8);
                  return;
              }
              return;
          }
          if (compactMode) {
              int rowY = top + bodyFont.height;
              if (x >= left
                      && x <= left + symbolWidth
                      + bodyFont.stringWidth(font.singleButtonLabel)
                      && y >= rowY
                      && y <= rowY + bodyFont.height) {
                  game.pendingFlag = 0;
                  game.handleJoinKey(-20, 8);
              }
              return;
          }
          int rowY = top;
          rowY += bodyFont.height;
          rowY += bodyFont.height;
          rowY += 2 * headerBox.height;
          if (x >= left
                  && x <= left + symbolWidth
                  + bodyFont.stringWidth(font.confirmLabel)
                  && y >= rowY
                  && y <= rowY + bodyFont.height) {
              game.pendingFlag = 0;
              game.handleJoinKey(-20, 8);
              return;
          }
          rowY += bodyFont.height;
          if (x >= left
                  && x <= left + symbolWidth
                  + bodyFont.stringWidth(font.dismissLabel)
                  && y >= rowY
                  && y <= rowY + bodyFont.height) {
              game.pendingFlag = 1;
              game.handleJoinKey(-20, 8);
              return;
          }
          return;
      }
      if (entryList.pointerPressed(x, y))
          game.handleJoinKey(-20, 8);
   }

   private void dragActionList(int x, int y) {
      if (!popupOpen)
          entryList.onDrag(x, y);
   }

   private void releaseActionList(int x, int y) {
      if (!popupOpen)
          entryList.onRelease(x, y);
   }

   private void handleLeftTap(int x, int y) {
      if (leftList.pointerPressed(x, y))
          game.handleFormTap(-20, 8);
   }

   private void releaseLeftList(int x, int y) {
      leftList.onRelease(x, y);
   }

   private void dragLeftList(int x, int y) {
      leftList.onDrag(x, y);
   }

   private void handleLinkTap(int x, int y) {
      if (confirmVisible) {
          int top = popupBox.thumbY + headerBox.height / 2;
          int left = popupBox.thumbX + 10;
          int symbolWidth = fontSymbol.charWidth('\u001f');
          int rowY = top;
          rowY += bodyFont.height;
          rowY += bodyFont.height;
          rowY += 2 * headerBox.height;
          if (x >= left
                  && x <= left + symbolWidth + bodyFont.stringWidth(font.confirmLabel)
                  && y >= rowY
                  && y <= rowY + bodyFont.height) {
              game.pendingFlag = 0;
              game.handleJoinKey(-20, 8);
              return;
          }
          rowY += bodyFont.height;
          if (x >= left
                  && x <= left + symbolWidth
                  + bodyFont.stringWidth(font.dismissLabel)
                  && y >= rowY
                  && y <= rowY + bodyFont.height) {
              game.pendingFlag = 1;
              game.handleJoinKey(-20, 8);
              return;
          }
          return;
      }
   }

   private void handleConfirmTap(int x, int y) {
      if (isOnButton(x, y))
          game.handleConfirmKey(-20, 8);
   }

   private void handleSelectTap(int x, int y) {
      if (!game.inputBlocked && game.mode != 1) {
          if (isOnButton(x, y))
              game.handleSelectKey(-20, 8);
          return;
      }
   }
}
