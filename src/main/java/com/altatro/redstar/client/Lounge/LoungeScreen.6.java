package com.altatro.redstar.client.Lounge;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.altatro.redstar.client.extra.ImageFilter;
import com.altatro.redstar.client.extra.PixelFilter;
import com.altatro.redstar.client.ui.BitmapFont;
import com.altatro.redstar.client.ui.InfoPanel;

public final class LoungeScreen implements PixelFilter {
    LoungeController game;
    LoungeTexts texts;
    public static BitmapFont fontTitle;
    public static BitmapFont bodyFont;
    public static BitmapFont titleFont;
    public static BitmapFont fontSymbol;
    public static BitmapFont bodyFont2;
    public static BitmapFont smallFont;
    int selectedRow;
    int badgeCount = 10;
    String[] menuLabels;
    String[] optionLabels;
    String[] helpLines;
    String[] infoLines;
    String[] tabLabels;
    String statusText;
    Image badgeImage = null;
    Image backgroundImage = null;
    Image arrowUpImage;
    Image arrowDownImage;
    Image tabImage;
    Image tabSelectedImage;
    Image logoImage;
    Image frameImage;
    Image cursorImage;
    Image bulletImage;
    Image chipImage;
    static Image starImage = null;
    static Image rankSheet = null;
    Image imageTab = null;
    static Image[] classIcons;
    int softkeyTop;
    int visibleRows = 8;
    InfoPanel helpBox;
    EditBox headerBox = null;
    Vector pendingItems = null;
    boolean pendingRefresh = false;
    Vector historyItems;
    int historyIndex = 0;
    boolean const_fixed = false;
    boolean flagOpen = true;
    boolean flagExtra = false;
    boolean compactMode = false;
    Vector queuedMessages = null;
    boolean firstPaint = true;
    Vector messageLines;
    ListFrame frame;
    Vector menuEntries = null;
    int scrollX = 0;
    int scrollY = 0;
    long lastTick = 0L;
    boolean m_resyncing = false;
    boolean m_busy = false;
    int modeKind;
    int m_normalMode = 0;
    int currentMode = m_normalMode;
    static int originX = 0;
    static int originY = 0;
    static int margin = 10;
    static int messageWidth = 234;
    static int messageX = 3;
    static int screenCount;
    int selectedTab;
    int panelHeight = 90;
    int w;
    int h;
    int lineHeight = 32;
    int paddingY = 2;
    int scrollOffset = 0;
    int rowHeight = 20;
    int rb_correctAnswerImageGap = 10;
    int numStars = 2;
    int listImageHeight;
    int listImageWidth;
    int textPaddingX = 3;
    int textPaddingY = 3;
    int scrollTicks = 0;
    String[] labelsAll;
    int itemLimit;
    int labelWidth;
    Vector spacerMessage;
    String scr2_1 = null;
    boolean itemDisabled = false;
    int panelColor = 0x1c3233;
    static int cmdPadding = 5;
    boolean hasSub = false;
    boolean m_allowSoftkeys = false;
    boolean m_allowRightKey = false;
    boolean m_allowEnterKey = false;

	private void paintList(Graphics g) {
		// Background & (optional) selected panel
		drawFrame(g, texts.slots[game.currentState - 1]);

		frame.paint(g, 0xcb4949, 0x812828, 0xc16d3f, true);

		g.setClip(0, 0, w, h);
		// Message list panel
		if (frame.items.size() == 0) {
			bodyFont.drawString(g, texts.emptyListText, w / 2,
					frame.top + frame.height / 2, 33);
		}

		int tx = messageX;
		int ty = frame.top + frame.height + 2;
		int tw = messageWidth;
		int th = softkeyTop - (frame.top + frame.height) - 4;

		// The message panel is cached and only rebuilt when needed
		if (imageTab == null || game.chatOpen) {
			game.chatOpen = false;
			imageTab = Image.createImage(tw, th);
			Graphics ig = imageTab.getGraphics();

			// Message Panel
			ig.setColor(0x812828);
			ig.fillRect(0, 0, tw, th);

			if (!frame.highlightOn) {
				ig.setColor(0xc16d3f);
				ig.drawRect(0, 0, tw - 1, th - 1);
			}

			// Heading + line
			int _m_cpos = 9 + bodyFont.height;
			ig.setColor(0x675c53);
			// This is the number of ruled lines that fit under the heading. For a menu entry it is
			// capped at the number of wrapped rows.
			int m_p = (th - 4 - _m_cpos) / bodyFont.height;

			if (game.currentEntry == null) {
				bodyFont2.reset();
			} else if (game.currentEntry.kind == 2) {
				// Menu mode; split the display into menu rows
				menuEntries = bodyFont2.wrapText(game.currentEntry.body,
						messageWidth - 10);

				if (menuEntries.size() < m_p)
					m_p = menuEntries.size();

				bodyFont2.reset();

				// The unread counter is sent and cleared only when the entry is actually shown.
				// That means not while the frame is highlighted.
				if (!frame.highlightOn) {
					if (game.currentEntry.showCounter) {
						game.sendSelect2(game.currentEntry.index);
					}
					game.currentEntry.showCounter = false;
					game.updateUnreadFlags();
				}

			} else { // just text
				bodyFont2.setText(
						game.currentEntry.body,
						tx + textPaddingX * 2 + 1, ty + textPaddingY + 1,
						tw - textPaddingX * 4, th - textPaddingY * 2, false);
				hasSub = bodyFont2.isScrollable();

				// Kind 5 entries never clear their unread state here. Scrollable text shown under
				// a highlighted frame does not clear it either.
				if ((game.currentEntry.kind != 5)
						&& (!hasSub || !frame.highlightOn)) {
					if (game.currentEntry.showCounter)
						game.sendSelect2(game.currentEntry.index);

					game.currentEntry.showCounter = false;
					game.updateUnreadFlags();
				}

			}

			// Underline
			if (hasSub)
				_m_cpos += bodyFont2.indicatorHeight;
			for (int i = 0; i < m_p; i++) {
				ig.drawLine(4, _m_cpos, tw - 5, _m_cpos);
				_m_cpos += bodyFont2.height;
			}
			listImageHeight = th;
			listImageWidth = tw;
			// The buffer position is recorded before the filter runs, so the filter sees the
			// position the panel was built for.
			game.cachedBufferX = game.bufferX;
			imageTab = ImageFilter.applyFilter(imageTab, this);
		}
		// Anchor 20 is TOP|LEFT, so the cached panel is placed with its corner at tx, ty.
		g.drawImage(imageTab, tx, ty, 20);

		// Write text
		ty += 9;
		// For menu entries, the pointer glyph marks the option whose index equals errorCount, from
		// 0 to 2. Its x position is left of the centred text by half that text's width plus the
		// glyph width.
		if (!frame.highlightOn) {
			if (game.currentEntry.kind == 2) {
				bodyFont2.drawLines(g, menuEntries, w / 2, ty, 17);

				int my = ty + bodyFont2.height * (1 + menuEntries.size());
				int mw = bodyFont2.stringWidth(texts.firstOptionText);
				bodyFont2.drawString(g, texts.firstOptionText, w / 2, my, 17);
				if (game.errorCount == 0)
					fontSymbol.drawChar(g, '\u001f', w / 2 - mw / 2 - fontSymbol.charWidth('\u001f'),
							my + bodyFont2.height / 2 - fontSymbol.height / 2);

				my += bodyFont2.height;
				int mw2 = bodyFont2.stringWidth(texts.secondOptionText);
				bodyFont2.drawString(g, texts.secondOptionText, w / 2, my, 17);
				if (game.errorCount == 1)
					fontSymbol.drawChar(g, '\u001f', w / 2 - mw2 / 2 - fontSymbol.charWidth('\u001f'),
							my + bodyFont2.height / 2 - fontSymbol.height / 2);

				my += bodyFont2.height;
				int mw3 = bodyFont2.stringWidth(texts.thirdOptionText);
				bodyFont2.drawString(g, texts.thirdOptionText, w / 2, my, 17);
				if (game.errorCount == 2) {
					fontSymbol.drawChar(g, '\u001f', w / 2 - mw3 / 2 - fontSymbol.charWidth('\u001f'),
							my + bodyFont2.height / 2 - fontSymbol.height / 2);
				}
			} else { // just text
				bodyFont2.paintText(g);
			}
		} else { // if highlighted
			if (!hasSub) {
				bodyFont2.paintText(g);
			}
		}

		// Prepare soft-keys
		String s2 = null;
		String s3 = null;

		// The left key reads exit on the list and back when the frame is highlighted.
		String sl1 = !frame.highlightOn ? texts.exitText : texts.backText;

		if (frame.items.size() > 0) {
			if (!game.hasFilter) {
				s2 = texts.actionText;
				if (game.buckets[frame.selected].size() > 0) {
					s3 = texts.optionsText;
				}
			} else {
				s3 = texts.optionsText;

				// With a filter active and the frame highlighted, the centre key closes scrollable
				// text and menus. It also closes kind 3 entries that have a non-empty scr2_1.
				if (frame.highlightOn
						&& (hasSub
								|| (game.currentEntry.kind == 2) || (game.currentEntry.kind == 3
								&& scr2_1 != null && scr2_1.length() > 0))) {
					s2 = texts.closeText;
				} else if (game.currentEntry != null) {
					if (game.currentEntry.kind == 2) {
						s2 = texts.actionText;
					} else if ((game.currentEntry.kind == 0)
							|| ((game.currentEntry.kind == 3)
									&& (scr2_1 != null) && (scr2_1.length() > 0))) {
						s2 = texts.replyText;
					}
				}
			}
		}

		drawSoftKeys(g, sl1, s2, s3);
	}

	private void drawSoftKeys(Graphics g, String s1, String s2, String s3) {
    // Only the centre key is offered while busy.
    if (itemDisabled || ((game.invites.active
      && !game.invites.isChallenger) && !game.invites.finished)
      || m_busy || (m_resyncing) || (currentMode != m_normalMode)) {
      s1 = null;
      s2 = texts.actionText;
      s3 = null;

      if (currentMode != m_normalMode) {
        s3 = texts.exitText;
        if (modeKind == 5) {
          s2 = null;
        }
      }
    }

    // The clip is saved here because the banner code below narrows it, and the soft-key labels are
    // drawn inside that narrowed area before line 351 restores it.
    int sclipx = g.getClipX(), sclipy = g.getClipY(), sclipw = g
      .getClipWidth(), scliph = g.getClipHeight();

    // Notification banner sliding in and out above the soft-keys
    if (game.chatPanel != null && game.chatPanel.loading
			&& game.chatPanel.activeName != null) {
		int clipY = 0;
		// The banner's timeline is split into eighths of attempts, with failures as the current
		// position. In the first eighth only clipY grows, revealing the strip; in the last eighth
		// it shrinks again; in between the panel is drawn. For example, with attempts 80 and
		// failures 5, clipY is height - height*5/10, which is half the font height.
		if (game.chatPanel.failures < game.chatPanel.attempts / 8) {
			clipY = bodyFont.height
					- bodyFont.height
					* game.chatPanel.failures
					/ (game.chatPanel.attempts / 8);
		} else if (game.chatPanel.failures > 7 * game.chatPanel.attempts / 8) {
			clipY = bodyFont.height
					* (game.chatPanel.failures - 7
							* game.chatPanel.attempts / 8)
					/ (game.chatPanel.attempts / 8);
		} else {
			g.setColor(panelColor);

			// Define panel to slide up or down
			int buttonPanelHeight = bodyFont.height;
			// In the second and seventh eighths the panel height ramps up and then down. With
			// attempts 80 and failures 15, it is height*(15-10)/10, which is half the font height.
			// Between a quarter and three quarters the panel stays at the full font height.
			if (game.chatPanel.failures < game.chatPanel.attempts / 4) {
				buttonPanelHeight = bodyFont.height
						* (game.chatPanel.failures - game.chatPanel.attempts / 8)
						/ (game.chatPanel.attempts / 8);
			} else if (game.chatPanel.failures > 3 * game.chatPanel.attempts
					/ 4) {
				buttonPanelHeight = bodyFont.height
						- bodyFont.height
						* (game.chatPanel.failures - 3 * game.chatPanel.attempts / 4)
						/ (game.chatPanel.attempts / 8);
			}

			g.fillRect(cmdPadding, h - buttonPanelHeight, w - 2 * cmdPadding, buttonPanelHeight);

			bodyFont.drawString(g, texts.notificationText, w / 2, h
					- buttonPanelHeight, 17);
		}
		// The soft-key labels drawn below land only in this strip, which is clipY high at the
		// bottom of the screen. A clipY of 0 means they are fully hidden.
		g.setClip(0, h - clipY, w, titleFont.height);
	}

    // This second override runs after the banner and checks only invites.active, so it also blanks
    // the keys while the player is the challenger.
    if (itemDisabled || game.invites.active || m_busy) {
      s1 = null;
      s2 = texts.actionText;
      s3 = null;
    }

    // These flags record which soft keys had a label this frame. They are set after every
    // override, so they always match what is on screen.
    m_allowSoftkeys = (s1 != null);
    m_allowRightKey = s3 != null;
    m_allowEnterKey = s2 != null;

    // Set the softkey text on the screen.
    if (s1 != null) {
      bodyFont
        .drawString(g, s1, cmdPadding, softkeyTop + (h - softkeyTop)
          / 2, 6);
    }

    if (s2 != null) {
      bodyFont.drawString(g, s2, w / 2, softkeyTop + (h - softkeyTop)
        / 2, 3);
    }

    if (s3 != null) {
      bodyFont.drawString(g, s3, w - cmdPadding,
        softkeyTop + (h - softkeyTop) / 2, 10);
    }

    g.setClip(sclipx, sclipy, sclipw, scliph);
  }

    private void paintDetail(Graphics g) {
        // Any failure while painting the detail resets the selection and drops the rest of this
        // frame.
        try {
		helpBox.paint(g, w / 2 - helpBox.width / 2, h / 2 - helpBox.height / 2);

		int ty = helpBox.thumbY;

		if (game.awaitingReply) {
			int tx, tw;
			String label = texts.loadingText;
			tw = bodyFont2.stringWidth(label);
			// Animated trailing dots
			if (LoungeController.instanceCount % 40 > 10)
				label += ".";
			if (LoungeController.instanceCount % 40 > 20)
				label += ".";
			if (LoungeController.instanceCount % 40 > 30)
				label += ".";

			tx = helpBox.thumbX + helpBox.trackWidth / 2 - tw / 2;

			bodyFont.drawString(g, label, tx, ty, 20);
			return;
		}

		if (messageLines != null) {
			int tx;
			ty += 2 * bodyFont2.height;
			tx = helpBox.thumbX + helpBox.trackWidth / 2;
			bodyFont2.drawLines(g, messageLines, tx, ty, 17);

			ty += bodyFont2.height * (2 + messageLines.size());
			tx = helpBox.thumbX + helpBox.trackWidth / 2;
			bodyFont2.drawString(g, texts.continueText, tx, ty, 17);

			return;
		}

		g.setColor(helpBox.colorAt(titleFont.height));
		g.drawLine(helpBox.thumbX, ty, helpBox.thumbX + helpBox.trackWidth, ty);

		int tw, dx = 0;

		String crank;
		// Names wider than the panel are panned back and forth
		if ((tw = titleFont.stringWidth(game.selectedPlayer.playerName)) > helpBox.trackWidth) {
			if (game.errorCode > 50) {
				if ((game.errorCode - 50) / 2 <= tw
						- helpBox.trackWidth) {
					// pan right
					dx = (game.errorCode - 50) / 2;
				} else if ((game.errorCode - 50) / 2
						- 20 > tw - helpBox.trackWidth) {
					// pan left
					dx = tw
							- helpBox.trackWidth
							- ((game.errorCode - 50)
									/ 2 - 20 - (tw - helpBox.trackWidth));
					// Reaching 0 on the way back ends the pan. Clearing autoSave stops the counter
					// at line 421 until it is set again, for example by the line scroller at line
					// 542.
					if (dx == 0) {
						game.errorCode = 0;
						game.autoSave = false;
					}
				} else {
					// wait
					dx = tw - helpBox.trackWidth;
				}
			}

			if (game.autoSave)
				game.errorCode++;

			g.setClip(helpBox.thumbX, 0, helpBox.trackWidth, h);
			titleFont.drawString(g, game.selectedPlayer.playerName,
					helpBox.thumbX - dx, helpBox.labelY + helpBox.paddingY / 2, 6);
			g.setClip(0, 0, w, h);
		} else {
			// A name that fits needs no panning, so the shared autoSave clock is released.
			game.autoSave = false;
			titleFont.drawString(g, game.selectedPlayer.playerName, w / 2, helpBox.labelY
					+ helpBox.paddingY / 2, 3);
		}

		ty += paddingY + 1;
		int rowTop = ty;
		int y = ty;

		// paint background of icon...
		fillGradientRect(g, helpBox.thumbX, lineHeight, y, y + lineHeight,
				PlayerRow.tierTable[game.selectedPlayer.iconIndex][0],
				PlayerRow.tierTable[game.selectedPlayer.iconIndex][1]);

		g.drawImage(classIcons[game.selectedPlayer.iconIndex], helpBox.thumbX
				+ lineHeight / 2, y + lineHeight / 2 + 2, 3);

		int fontMaxHeight = 16 > bodyFont2.height ? 16 : bodyFont2.height;
		y += lineHeight / 2 - (fontMaxHeight + bodyFont2.height) / 2 + fontMaxHeight;

		int teamWidth = game.selectedPlayer.flagIndex != -1 ? 22 : 0;

		if (game.selectedPlayer.separatorChar != ' ') {
			// This width is measured but not stored.
			bodyFont2.stringWidth(" "
					+ game.getLabel(game.selectedPlayer.separatorChar));
		}

		// Draw the flag above the name.
		if (game.selectedPlayer.flagIndex != -1) {
			// starImage is a strip of 22-pixel cells. Shifting it left by flagIndex*22 and
			// clipping to one 22 by 16 cell shows only that flag.
			g.setClip(helpBox.thumbX + lineHeight + 5, y - 16, 22, 16);
			g.drawImage(starImage, helpBox.thumbX + lineHeight + 5
					- game.selectedPlayer.flagIndex
					* 22, y - 16, 20);
			g.setClip(0, 0, w, h);
		}

		if (game.selectedPlayer.separatorChar != ' ') {
			bodyFont2.drawString(g, " "
					+ game.getLabel(game.selectedPlayer.separatorChar),
					helpBox.thumbX + lineHeight + 5 + teamWidth, y, 36);
		}

		if (game.selectedPlayer.iconIndex == 1) {
			crank = texts.rankOneLabel
					+ "("
					+ game.selectedPlayer.caption
					+ ")";
		} else if (game.selectedPlayer.iconIndex == 2) {
			crank = texts.rankTwoLabel
					+ "("
					+ game.selectedPlayer.caption
					+ ")";
		} else {
			crank = texts.defaultRankLabel;
		}

		int crankWidth = bodyFont2.stringWidth(crank);

		if (tw > helpBox.thumbX + helpBox.trackWidth) {
			while (crankWidth > helpBox.thumbX + helpBox.trackWidth) {
				crank = crank.substring(0, crank.length() - 1) + "...";
				crankWidth = bodyFont2.stringWidth(crank);
			}
		}

		bodyFont2.drawString(g, crank, helpBox.thumbX + lineHeight + 5, y, 20);

		ty = rowTop + lineHeight + paddingY;
		g.setColor(helpBox.colorAt(titleFont.height));
		g.drawLine(helpBox.thumbX, ty, helpBox.thumbX + helpBox.trackWidth, ty);

		ty += paddingY + 1;

		if (spacerMessage != null) {
			int rowStart = ty;
			fillGradientRect(g, helpBox.thumbX, lineHeight, ty, ty + lineHeight,
					0xffffff, 0xf1f3f4);
			int midY = ty + lineHeight / 2;
			g.drawImage(chipImage, helpBox.thumbX + lineHeight / 2, midY, 3);

			int y2;
			if (spacerMessage.size() == 1) {
				y2 = midY - (bodyFont2.height + fontSymbol.height / 2) / 2;
				int tx = bodyFont2.stringWidth((String) spacerMessage.elementAt(0));
				fontSymbol.drawChar(g, '\u001e', helpBox.thumbX
						+ lineHeight + (helpBox.trackWidth - lineHeight) / 2
						- tx / 2
						- fontSymbol.charWidth('\u001e'), y2);
				fontSymbol.drawChar(g, '\u001e', helpBox.thumbX
						+ lineHeight + (helpBox.trackWidth - lineHeight) / 2 + tx / 2 + 2, y2);
			} else {
				y2 = midY - (numStars * bodyFont2.height + fontSymbol.height / 2) / 2;
				fontSymbol.drawChar(g, '\u001e', helpBox.thumbX + lineHeight, y2);
				fontSymbol.drawChar(g, '\u001e', helpBox.thumbX + helpBox.trackWidth
						- fontSymbol.charWidth('\u001e') + 2, y2);
			}

			int offsetX = y2 + fontSymbol.height / 2;

			// Scroll the lines when there are more than fit
			int numMates = spacerMessage.size();
			int yOffset = 0;
			// The scroll uses the same scheme as the name pan, at a quarter of the speed. It waits
			// 100 ticks, scrolls until the hidden lines are shown, then holds for about two more
			// line heights. It then scrolls back, and at 0 it hands autoSave back so the name pan
			// can run.
			if (numMates > numStars) {
				if (scrollTicks > 100) {
					if ((scrollTicks - 100) / 4 <= (numMates - numStars)
							* bodyFont2.height) {
						yOffset = (scrollTicks - 100) / 4;
					} else if ((scrollTicks - 100) / 4 > (numMates + 2)
							* bodyFont2.height) {
						yOffset = (numMates - numStars)
								* bodyFont2.height
								- (((scrollTicks - 100) / 4) - ((numMates + 2) * bodyFont2.height));
						if (yOffset == 0) {
							game.autoSave = true;
							scrollTicks = 0;
						}
					} else {
						yOffset = (numMates - numStars) * bodyFont2.height;
					}
				}
				if (!game.autoSave)
					scrollTicks++;
			} else {
				// When all lines fit there is nothing to scroll, so autoSave is released at once.
				game.autoSave = true;
			}

			// The clip hides the lines scrolled outside the numStars visible rows, between the two
			// glyphs.
			g.setClip(helpBox.thumbX + lineHeight + helpBox.trackWidth / 2
					- (helpBox.trackWidth - fontSymbol.charWidth('\u001e') * 2) / 2,
					offsetX,
					helpBox.trackWidth - fontSymbol.charWidth('\u001e')
							* 2,
					(numMates > numStars ? numStars : numMates)
							* bodyFont2.height);
			bodyFont2.drawLines(g, spacerMessage, helpBox.thumbX + lineHeight
					+ (helpBox.trackWidth - lineHeight) / 2, offsetX - yOffset,
					17);
			ty = rowStart + lineHeight + paddingY;
			g.setClip(0, 0, w, h);
			g.setColor(helpBox.colorAt(titleFont.height));
			g.drawLine(helpBox.thumbX, ty, helpBox.thumbX + helpBox.trackWidth, ty);

			ty += paddingY + 1;
		}

		// Level....
		int level = PlayerRow.levelFor(game.selectedPlayer.score);
		// The badge width is measured from level, but the text drawn is level + 1. The width is at
		// least lineHeight.
		int extent = titleFont.stringWidth("" + level);
		if (extent < lineHeight)
			extent = lineHeight;
		fillGradientRect(g, helpBox.thumbX + lineHeight / 2 - extent / 2, extent,
				ty, ty + lineHeight, 0x3a444d, 0x2a363d);
		titleFont.drawString(g, "" + (level + 1), helpBox.thumbX + lineHeight
				/ 2, ty + lineHeight / 2, 3);

		ty += lineHeight / 2;

		dx = helpBox.thumbX + lineHeight + 5;
		bodyFont2.drawString(g, texts.levelLabel, dx, ty, 36);
		// The level label is drawn bottom-anchored and the rank top-anchored at the same y, so
		// they sit just above and just below the row's middle.
		bodyFont2.drawString(g, PlayerRow.ranks[level], dx, ty, 20);

		ty += lineHeight / 2 + paddingY;
		g.setColor(helpBox.colorAt(titleFont.height));
		g.drawLine(helpBox.thumbX, ty, helpBox.thumbX + helpBox.trackWidth, ty);

		ty += paddingY + bodyFont2.height;

		if (compactMode) {
			String label = texts.waitingText;
			int tx = bodyFont2.stringWidth(label);
			if (LoungeController.instanceCount % 40 > 10)
				label += ".";
			if (LoungeController.instanceCount % 40 > 20)
				label += ".";
			if (LoungeController.instanceCount % 40 > 30)
				label += ".";

			tx = helpBox.thumbX + helpBox.trackWidth / 2 - tx / 2;
			bodyFont2.drawString(g, label, tx, ty, 20);
			return;
		}

		// Room for the pointer glyph in front of each option
		int textWidth = fontSymbol.charWidth('\u001f') + 5;

		if (const_fixed) {
			if (flagOpen) {

				tw = bodyFont2.stringWidth(texts.exitText) + textWidth;

				y = ty + rb_correctAnswerImageGap / 2;

				if (flagExtra) {
					// Rows use the taller of the two fonts, so the pointer glyph and the text both
					// centre within the same height.
					int rowMaxHeight = (bodyFont2.height > fontSymbol.height ? bodyFont2 : fontSymbol).height;
					int badgeWidth = bodyFont2.stringWidth(String.valueOf(badgeCount)) + badgeImage.getWidth();

					bodyFont2.drawString(g, String.valueOf(badgeCount),
							w / 2 - badgeWidth / 2,
							y + rowMaxHeight / 2 - bodyFont2.height / 2, 20);

					g.drawImage(badgeImage, w / 2 + badgeWidth / 2,
							y + rowMaxHeight / 2 - badgeImage.getHeight() / 2, 24);

					y += rowMaxHeight;
				}

				fontTitle.drawString(g, texts.promptText, w / 2, y, 17);

				y += fontTitle.height;

				// Create the edit box once
				if (!game.textEditingMode) {
					headerBox.setBounds(w / 2, y, helpBox.trackWidth - 10,
							game.listItems, true);
					game.textEditingMode = true;
				}

				headerBox.paint(g, true);

				y += headerBox.height;

				int pointerHeight = (bodyFont2.height > fontSymbol.height ? bodyFont2 : fontSymbol).height;

				for (int i = 0; i < itemLimit; i++) {
					if (game.mark == i) {
						fontSymbol.drawChar(g, '\u001f', w / 2 - tw / 2, y
									+ 0 + (pointerHeight >> 1)
									- (fontSymbol.height >> 1));
					}
					bodyFont2.drawString(g, labelsAll[i], w / 2 - tw / 2 + textWidth,
							y + pointerHeight / 2 - bodyFont2.height / 2, 20);
					y += pointerHeight;
				}
				return;
			}

			tw = labelWidth + textWidth;

			y = ty + rb_correctAnswerImageGap / 2;

			for (int i = 0; i < itemLimit; i++) {
				if (game.mark == i) {
					fontSymbol.drawChar(g, '\u001f', w / 2
							- tw / 2, y + 0 + (bodyFont2.height >> 1)
							- (fontSymbol.height >> 1));
				}
				bodyFont2.drawString(g, labelsAll[i], w / 2 - tw / 2 + textWidth, y, 20);
				y += bodyFont2.height;
			}
			return;
		}

		tw = labelWidth + textWidth;
		int listHeight = itemLimit * bodyFont2.height;

		// Double frame around the options
		g.setColor(helpBox.colorAt(helpBox.height / 3));
		g.drawRect(w / 2 - tw / 2 - rb_correctAnswerImageGap / 2, ty,
				tw + rb_correctAnswerImageGap, listHeight + rb_correctAnswerImageGap);
		g.drawRect(w / 2 - tw / 2 - rb_correctAnswerImageGap / 2 + 1, ty + 1,
				tw + rb_correctAnswerImageGap - 2, listHeight + rb_correctAnswerImageGap - 2);

		y = ty + rb_correctAnswerImageGap / 2;

		for (int i = 0; i < itemLimit; i++) {
			if (game.mark == i) {
				fontSymbol.drawChar(g, '\u001f', w / 2 - tw / 2,
						y + 0 + (bodyFont2.height >> 1)
								- (fontSymbol.height >> 1));
			}
			bodyFont2.drawString(g, labelsAll[i], w / 2 - tw / 2 + textWidth, y, 20);
			y += bodyFont2.height;
		}
		return;
	} catch(Throwable t)
    {
       game.resetSelection();
       return;
    }

}

	/**
	 * This fills rows from y up to bottomY - 1, with each channel interpolated linearly. For
	 * example, with a height of 4 from 0x000000 to 0x0000ff, row 2 has blue 255*2/4 = 127. The
	 * last row stops one step short of endRGB. A height of 0 or less draws no rows, but the
	 * outline is still drawn.
	 */
	private void fillGradientRect(Graphics g, int offsetX, int w, int y, int bottomY,
			int beginRGB, int endRGB) {
		final int height = bottomY - y;
		for (int i = 0; i < height; i++) {
			int rSrc = (beginRGB & 0xff0000) >> 16;
			int gSrc = (beginRGB & 0x00ff00) >> 8;
			int bSrc = beginRGB & 0x0000ff;
			int rDst = ((endRGB & 0xff0000) >> 16);
			int gDst = ((endRGB & 0x00ff00) >> 8);
			int bDst = (endRGB & 0x0000ff);
			rSrc += (((rDst - rSrc) * (i)) / height);
			gSrc += (((gDst - gSrc) * (i)) / height);
			bSrc += (((bDst - bSrc) * (i)) / height);
			int currRGB = (rSrc << 16) | (gSrc << 8) | (bSrc);
			g.setColor(currRGB);
			g.fillRect(offsetX, y + i, w, 1);
		}
		g.setColor(helpBox.colorAt(titleFont.height));
		// drawRect covers w+1 by height+1 pixels, so the outline extends one pixel past the fill
		// on the right and bottom.
		g.drawRect(offsetX, y, w, height);
	}
}
