package com.altatro.redstar.client.Lounge;

import java.util.Vector;

import com.altatro.redstar.client.core.multiplayer.SuperiorClub;
import com.altatro.redstar.client.ui.ResourceLines;

public final class LoungeStrings {
	// Reads the lounge texts of the selected language; every line of the resource is one entry in a fixed order.
	final void loadLounge(byte idx) {
		// The path is "/Lounge/" plus the language file name at idx; idx must be a valid index
		// into Constants.languageFiles, or the lookup throws before the try block and the
		// exception escapes this method.
		ResourceLines t = new ResourceLines("/Lounge/" + Constants.languageFiles[idx]);
		// The selected language index is stored even when reading the lines later fails part way.
		Constants.exitCode = idx;
		int i = 0;
		// Every read advances i by one, so each assignment is bound to a fixed line position;
		// inserting, removing or reordering a line in the resource shifts every later field.
		try {
			SuperiorClub.errorTitleText = new String(t.lines[i++]);
			SuperiorClub.chargeAdviceTitle = new String(t.lines[i++]);
			SuperiorClub.serverMessageTitle = new String(t.lines[i++]);
			SuperiorClub.upgradeTitle = new String(t.lines[i++]);
			SuperiorClub.okLabel = new String(t.lines[i++]);
			SuperiorClub.noLabel = new String(t.lines[i++]);
			SuperiorClub.upgradeMessage = new String(t.lines[i++]);
			// This line is read only to keep the position; its text is not kept.
			new String(t.lines[i++]);
			SuperiorClub.connectFailedText = new String(t.lines[i++]);
			// Both names end up holding the same string, which is read once from the resource.
			connectFailedLabel = SuperiorClub.connectFailedText;
			// Nine lines fill labels; defaults gets the same length and every entry is the empty
			// string.
			String labels[] = new String[9];
			String defaults[] = new String[labels.length];
			// The arrays are published before they are filled, so if reading stops part way the
			// later entries stay null.
			this.labels = labels;
			this.defaults = defaults;
			for (int j = 0; j < labels.length; j++) {
				labels[j] = new String(t.lines[i++]);
				defaults[j] = "";
			}
			options = new String[2];
			options[0] = new String(t.lines[i++]);
			options[1] = new String(t.lines[i++]);
			choices = new String[2];
			choices[0] = new String(t.lines[i++]);
			choices[1] = new String(t.lines[i++]);
			title = new String(t.lines[i++]);
			subtitle = new String(t.lines[i++]);
			header = new String(t.lines[i++]);
			footer = new String(t.lines[i++]);
			sound = new String(t.lines[i++]);
			music = new String(t.lines[i++]);
			banner = new String(t.lines[i++]);
			hint = new String(t.lines[i++]);
			prompt = new String(t.lines[i++]);
			tip = new String(t.lines[i++]);
			message = new String(t.lines[i++]);
			notice = new String(t.lines[i++]);
			warning = new String(t.lines[i++]);
			errorText = new String(t.lines[i++]);
			// slots has 36 entries, all set to "" first, so indices that never get a line stay
			// empty instead of null.
			String slots[] = new String[36];
			this.slots = slots;
			for (int j = 0; j < slots.length; j++) {
				slots[j] = "";
			}
			// Only some slot indices are filled, in this resource order rather than index order:
			// 3, 5, 7, 9, 10, 12, 14, 16, 18, 19, 20, then 2, 28, 30, 17.
			slots[3] = new String(t.lines[i++]);
			slots[5] = new String(t.lines[i++]);
			slots[7] = new String(t.lines[i++]);
			slots[9] = new String(t.lines[i++]);
			slots[10] = new String(t.lines[i++]);
			slots[12] = new String(t.lines[i++]);
			slots[14] = new String(t.lines[i++]);
			slots[16] = new String(t.lines[i++]);
			slots[18] = new String(t.lines[i++]);
			slots[19] = new String(t.lines[i++]);
			slots[20] = new String(t.lines[i++]);
			slots[2] = new String(t.lines[i++]);
			// A trailing space is added to the text for slot 28; other affixed spaces below work
			// the same way and are part of the stored value.
			slots[28] = new String(t.lines[i++]) + " ";
			slots[30] = new String(t.lines[i++]);
			slots[17] = new String(t.lines[i++]);
			// stateTitle2 is not set until much later in this method, so slot 34 gets its value
			// from before this call; on the first load that is null.
			slots[34] = stateTitle2;
			// Slot 33 shares the sound text read above.
			slots[33] = sound;
			choiceLabelsA = new String[6];
			choiceLabelsA[0] = new String(t.lines[i++]);
			choiceLabelsA[1] = new String(t.lines[i++]);
			choiceLabelsA[2] = new String(t.lines[i++]);
			choiceLabelsA[3] = new String(t.lines[i++]);
			// Entry 4 reuses labels[4] and takes no line, so choiceLabelsA consumes five lines for
			// six entries.
			choiceLabelsA[4] = labels[4];
			choiceLabelsA[5] = new String(t.lines[i++]);
			choiceLabelsB = new String[6];
			choiceLabelsB[0] = new String(t.lines[i++]);
			choiceLabelsB[1] = new String(t.lines[i++]);
			choiceLabelsB[2] = new String(t.lines[i++]);
			choiceLabelsB[3] = new String(t.lines[i++]);
			choiceLabelsB[4] = new String(t.lines[i++]);
			choiceLabelsB[5] = new String(t.lines[i++]);
			infoTitle = new String(t.lines[i++]);
			infoText = new String(t.lines[i++]);
			infoHint = new String(t.lines[i++]);
			infoLabel = new String(t.lines[i++]);
			new String(t.lines[i++]);
			btnLabelA = new String(t.lines[i++]);
			btnLabelB = new String(t.lines[i++]);
			btnLabelC = new String(t.lines[i++]);
			// i++ skips a resource line without even reading it.
			i++;
			new String(t.lines[i++]);
			helpTitle = new String(t.lines[i++]);
			new String(t.lines[i++]);
			helpText = new String(t.lines[i++]);
			noticeTitle = new String(t.lines[i++]);
			noticeText = new String(t.lines[i++]);
			warnTitle = new String(t.lines[i++]);
			warnText = new String(t.lines[i++]);
			loseTitle = new String(t.lines[i++]);
			loseText = new String(t.lines[i++]);
			new String(t.lines[i++]);
			winTitle = new String(t.lines[i++]);
			winText = new String(t.lines[i++]);
			drawTitle = new String(t.lines[i++]);
			drawText = new String(t.lines[i++]);
			quitTitle = new String(t.lines[i++]);
			quitText = new String(t.lines[i++]);
			resumeTitle = new String(t.lines[i++]);
			resumeText = new String(t.lines[i++]);
			restartTitle = new String(t.lines[i++]);
			restartText = new String(t.lines[i++]);
			pauseTitle = new String(t.lines[i++]);
			pauseText = new String(t.lines[i++]);
			scoreTitle = new String(t.lines[i++]);
			scoreText = new String(t.lines[i++]);
			timeTitle = new String(t.lines[i++]);
			timeText = new String(t.lines[i++]);
			levelTitle = new String(t.lines[i++]);
			levelText = new String(t.lines[i++]);
			bonusTitle = new String(t.lines[i++]);
			bonusText = new String(t.lines[i++]);
			bonusTextAlt = new String(t.lines[i++]);
			ticketOk = new String(t.lines[i++]);
			ticketCancel = new String(t.lines[i++]);
			footerText2 = new String(t.lines[i++]);
			readyText = new String(t.lines[i++]);
			readyTextAlt = new String(t.lines[i++]);
			greetingText = new String(t.lines[i++]);
			endText = new String(t.lines[i++]);
			hostText = new String(t.lines[i++]);
			exitText = new String(t.lines[i++]);
			exitTitle = new String(t.lines[i++]);
			ticketNotice = new String(t.lines[i++]);
			ticketNotice2 = new String(t.lines[i++]);
			dialogTitle = new String(t.lines[i++]);
			dialogText = new String(t.lines[i++]);
			dialogOk = new String(t.lines[i++]);
			dialogCancel = new String(t.lines[i++]);
			dialogYes = new String(t.lines[i++]);
			dialogNo = new String(t.lines[i++]);
			dialogNotice = new String(t.lines[i++]);
			dialogHint = new String(t.lines[i++]);
			dialogLabel = new String(t.lines[i++]);
			statusText = new String(t.lines[i++]);
			statusLabel = new String(t.lines[i++]);
			new String(t.lines[i++]);
			modeLabels = new String[3];
			modeLabels[0] = new String(t.lines[i++]);
			modeLabels[1] = new String(t.lines[i++]);
			modeLabels[2] = new String(t.lines[i++]);
			modeTitle = new String(t.lines[i++]);
			modeDesc = new String(t.lines[i++]);
			inviteText = new String(t.lines[i++]);
			inviteTitle = new String(t.lines[i++]);
			inviteLabel = new String(t.lines[i++]);
			inviteHint = new String(t.lines[i++]);
			playerLabel = new String(t.lines[i++]);
			playerTitle = new String(t.lines[i++]);
			playerHint = new String(t.lines[i++]);
			playerText = new String(t.lines[i++]);
			matchTitle = new String(t.lines[i++]);
			matchText = new String(t.lines[i++]);
			matchHint = new String(t.lines[i++]);
			joinTitle = new String(t.lines[i++]);
			joinText = new String(t.lines[i++]);
			joinLabel = new String(t.lines[i++]);
			joinHint = new String(t.lines[i++]);
			roomLabel = " " + new String(t.lines[i++]);
			roomTitle = new String(t.lines[i++]);
			roomText = new String(t.lines[i++]);
			roomHint = new String(t.lines[i++]);
			chatTitle = new String(t.lines[i++]);
			chatText = new String(t.lines[i++]);
			chatHint = new String(t.lines[i++]);
			chatLabel = new String(t.lines[i++]);
			saveTitle = new String(t.lines[i++]);
			saveText = new String(t.lines[i++]);
			saveHint = new String(t.lines[i++]);
			sortTitle = new String(t.lines[i++]);
			loadTitle = new String(t.lines[i++]);
			bannerLabel = new String(t.lines[i++]);
			loadText = new String(t.lines[i++]);
			loadHint = new String(t.lines[i++]);
			optionTitle = new String(t.lines[i++]);
			optionText = new String(t.lines[i++]);
			optionHint = new String(t.lines[i++]);
			exitLabel = new String(t.lines[i++]);
			soundTitle = new String(t.lines[i++]);
			soundText = new String(t.lines[i++]);
			soundHint = new String(t.lines[i++]);
			musicLabels = new String[2];
			musicLabels[0] = new String(t.lines[i++]);
			musicLabels[1] = new String(t.lines[i++]);
			musicHint = new String(t.lines[i++]);
			vibeTitle = new String(t.lines[i++]);
			vibeLabels = new String[2];
			vibeLabels[0] = new String(t.lines[i++]);
			vibeLabels[1] = new String(t.lines[i++]);
			vibeText = new String(t.lines[i++]);
			vibeHint = new String(t.lines[i++]);
			musicTitle = new String(t.lines[i++]);
			musicText = new String(t.lines[i++]);
			themeTitle = " " + new String(t.lines[i++]);
			themeText = new String(t.lines[i++]);
			themeHint = new String(t.lines[i++]) + " ";
			localeTitle = new String(t.lines[i++]);
			localeText = new String(t.lines[i++]);
			localeHint = new String(t.lines[i++]);
			localeLabel = new String(t.lines[i++]);
			localeNote = new String(t.lines[i++]);
			new String(t.lines[i++]);
			tutorialTitle = new String(t.lines[i++]);
			tutorialText = new String(t.lines[i++]);
			tutorialHint = new String(t.lines[i++]);
			tutorialLabel = new String(t.lines[i++]);
			creditsTitle = new String(t.lines[i++]);
			new String(t.lines[i++]);
			new String(t.lines[i++]);
			new String(t.lines[i++]);
			creditsText = new String(t.lines[i++]);
			creditsHint = new String(t.lines[i++]);
			ranksTitle = new String(t.lines[i++]);
			ranksText = new String(t.lines[i++]);
			ranksHint = new String(t.lines[i++]);
			ranksLabel = new String(t.lines[i++]);
			statsTitle = new String(t.lines[i++]);
			statsText = new String(t.lines[i++]);
			new String(t.lines[i++]);
			scoreLabel = new String(t.lines[i++]);
			// Slot 32 gets scoreLabel only here, after it has been read.
			slots[32] = scoreLabel;
			scoreHint = new String(t.lines[i++]);
			ticketLabel3 = new String(t.lines[i++]);
			ticketHint3 = new String(t.lines[i++]);
			new String(t.lines[i++]);
			new String(t.lines[i++]);
			timerLabel = new String(t.lines[i++]);
			timerHint = new String(t.lines[i++]);
			menuText = new String(t.lines[i++]);
			menuTitle = new String(t.lines[i++]);
			bannerTitle = new String(t.lines[i++]);
			bannerText = new String(t.lines[i++]);
			// Seven headings take six lines, because entry 1 is built from loadTitle in upper case
			// and reads no line.
			LoungeTexts.headings = new String[7];
			for (int j = 0; j < LoungeTexts.headings.length; j++) {
				// the second heading reuses the load title instead of a line of its own
				if (j == 1) {
					LoungeTexts.headings[j] = loadTitle.toUpperCase();
				} else {
					LoungeTexts.headings[j] = new String(t.lines[i++]);
				}
			}
			menuHint = new String(t.lines[i++]);
			menuLabel = new String(t.lines[i++]);
			menuSuffixA = new String(t.lines[i++]) + " ";
			menuSuffixB = new String(t.lines[i++]) + " ";
			menuSuffixC = " " + new String(t.lines[i++]) + " ";
			gameTitle = new String(t.lines[i++]);
			gameText = new String(t.lines[i++]);
			gameHint = new String(t.lines[i++]);
			gameLabel = new String(t.lines[i++]);
			// One line is skipped here.
			i++;
			ticketLabel = new String(t.lines[i++]);
			ticketText = new String(t.lines[i++]);
			ticketPrefix = " " + new String(t.lines[i++]);
			ticketSuffix = new String(t.lines[i++]);
			ticketSuffix2 = new String(t.lines[i++]);
			ticketPrefix2 = " " + new String(t.lines[i++]);
			ticketNotice3 = new String(t.lines[i++]);
			ticketHint = new String(t.lines[i++]);
			ticketTitle = new String(t.lines[i++]);
			ticketLabel2 = new String(t.lines[i++]);
			ticketPrefix3 = " " + new String(t.lines[i++]);
			ticketHint2 = new String(t.lines[i++]);
			ticketTitle2 = new String(t.lines[i++]);
			ticketText2 = new String(t.lines[i++]);
			sortOrder = new String(t.lines[i++]);
			sortOrder2 = new String(t.lines[i++]);
			new String(t.lines[i++]);
			new String(t.lines[i++]);
			new String(t.lines[i++]);
			rankPrefix = " " + new String(t.lines[i++]);
			rankPrefix2 = " " + new String(t.lines[i++]);
			rankText = new String(t.lines[i++]);
			resultTitle = new String(t.lines[i++]);
			resultText = new String(t.lines[i++]);
			resultHint = new String(t.lines[i++]);
			resultLabel = new String(t.lines[i++]);
			resultNote = new String(t.lines[i++]);
			// The header title has two spaces before and six spaces after the line text, which may
			// matter for layout width.
			LoungeHeader.title = "  " + new String(t.lines[i++]) + "      ";
			// These header fields reuse exitTitle and ticketNotice, so those must be read before
			// this point, as they are.
			LoungeHeader.subtitle = " " + exitTitle;
			LoungeHeader.notice = ticketNotice;
			connectLabel = new String(t.lines[i++]);
			loginLabel = new String(t.lines[i++]);
			registerLabel = new String(t.lines[i++]);
			passwordLabel = new String(t.lines[i++]);
			usernameLabel = new String(t.lines[i++]);
			usernameHint = new String(t.lines[i++]);
			stateTitle = new String(t.lines[i++]);
			// stateTitle2 keeps a copy of stateTitle; slot 34 was set earlier and only picks it up
			// on a later call.
			stateTitle2 = stateTitle;
			stateText = new String(t.lines[i++]);
			stateHint = new String(t.lines[i++]);
			statePrefix = " " + new String(t.lines[i++]);
			stateLabel = new String(t.lines[i++]);
			stateLabel2 = new String(t.lines[i++]);
			stateLabel3 = new String(t.lines[i++]);
			waitText = new String(t.lines[i++]);
			waitSuffix = " " + new String(t.lines[i++]) + " ";
			retryStatusText = new String(t.lines[i++]);
			retryPrefix = " " + new String(t.lines[i++]);
			offlineLabel = new String(t.lines[i++]);
			onlineLabel = new String(t.lines[i++]);
			onlineLabel2 = new String(t.lines[i++]);
			onlineLabel3 = new String(t.lines[i++]);
			onlineLabel4 = new String(t.lines[i++]);
			colorLabelA = new String(t.lines[i++]);
			colorLabelB = new String(t.lines[i++]);
			colorLabelC = new String(t.lines[i++]);
			colorLabelD = new String(t.lines[i++]);
			colorLabelE = new String(t.lines[i++]);
			colorLabelF = new String(t.lines[i++]);
			shareLabel = new String(t.lines[i++]);
			replayLabel = new String(t.lines[i++]) + " ";
			forfeitLabel = new String(t.lines[i++]);
			forfeitText = new String(t.lines[i++]);
			forfeitOpponent = new String(t.lines[i++]);
			rematchText = new String(t.lines[i++]);
			opponentLabel = new String(t.lines[i++]) + " ";
			waitingText = new String(t.lines[i++]);
			freeSlotsLabel = new String(t.lines[i++]);
			occupiedLabel = new String(t.lines[i++]);
			// Thirty-six consecutive lines fill LoungeTexts.entries.
			LoungeTexts.entries = new String[36];
			for (int j = 0; j < LoungeTexts.entries.length; j++) {
				LoungeTexts.entries[j] = new String(t.lines[i++]);
			}
			// One line is skipped before the preview label.
			i++;
			previewLabel = new String(t.lines[i++]);
			footerLabels = new String[2];
			footerLabels[0] = new String(t.lines[i++]);
			// The last read does not advance i; this is the final line the method reads.
			footerLabels[1] = new String(t.lines[i]);
		} catch (Throwable ex) {
			return;
		}
	}

	public LoungeStrings() {
	}

	String[] labels;
	String[] defaults;
	String[] options;
	String[] choices;
	String[] slots;
	String title;
	String subtitle;
	String header;
	String footer;
	String sound;
	String music;
	String banner;
	String hint;
	String prompt;
	String tip;
	String message;
	String notice;
	String warning;
	String errorText;
	String[] footerLabels;
	String btnLabelA;
	String btnLabelB;
	String btnLabelC;
	String helpTitle;
	String helpText;
	String noticeTitle;
	String noticeText;
	String warnTitle;
	String warnText;
	String loseTitle;
	String loseText;
	String winTitle;
	String winText;
	String drawTitle;
	String drawText;
	String quitTitle;
	String quitText;
	String resumeTitle;
	String resumeText;
	String restartTitle;
	String restartText;
	String pauseTitle;
	String pauseText;
	String scoreTitle;
	String scoreText;
	String timeTitle;
	String timeText;
	String levelTitle;
	String levelText;
	String bonusTitle;
	String bonusText;
	String bonusTextAlt;
	String ticketText2;
	String sortOrder;
	String ticketOk;
	String ticketCancel;
	String footerText2;
	String readyText;
	String readyTextAlt;
	String greetingText;
	String endText;
	String hostText;
	String ticketTitle;
	String ticketLabel2;
	String exitText;
	String exitTitle;
	String ticketNotice;
	String ticketNotice2;
	String dialogTitle;
	String dialogText;
	String dialogOk;
	String dialogCancel;
	String dialogYes;
	String dialogNo;
	String dialogNotice;
	String dialogHint;
	String dialogLabel;
	String statusText;
	String statusLabel;
	String[] modeLabels;
	String modeTitle;
	String modeDesc;
	String inviteText;
	String inviteTitle;
	String inviteLabel;
	String inviteHint;
	String playerTitle;
	String playerHint;
	String playerText;
	String matchTitle;
	String matchText;
	String matchHint;
	String joinTitle;
	String joinText;
	String joinLabel;
	String joinHint;
	String roomLabel;
	String roomTitle;
	String roomText;
	String roomHint;
	String chatTitle;
	String chatText;
	String chatHint;
	String chatLabel;
	String saveTitle;
	String saveText;
	String saveHint;
	String connectLabel;
	String sortTitle;
	String menuTitle;
	String loadTitle;
	String bannerLabel;
	String loadText;
	String loadHint;
	String optionTitle;
	String optionText;
	String optionHint;
	String exitLabel;
	String soundTitle;
	String soundText;
	String soundHint;
	String[] musicLabels;
	String musicHint;
	String vibeTitle;
	String[] vibeLabels;
	String vibeText;
	String vibeHint;
	String musicTitle;
	String musicText;
	String themeTitle;
	String themeText;
	String themeHint;
	String[] tabLabels;
	String[] tabHints;
	String ticketPrefix;
	String ticketSuffix;
	String ticketSuffix2;
	String ticketPrefix2;
	String ticketNotice3;
	String ticketHint;
	String playerLabel;
	String localeTitle;
	String localeText;
	String localeHint;
	String localeLabel;
	String localeNote;
	String tutorialTitle;
	String tutorialText;
	String tutorialHint;
	String tutorialLabel;
	String creditsTitle;
	String creditsText;
	String creditsHint;
	String ranksTitle;
	String ranksText;
	String ranksHint;
	String ranksLabel;
	String statsTitle;
	String statsText;
	String scoreLabel;
	String scoreHint;
	String menuHint;
	String menuLabel;
	String menuSuffixA;
	String menuSuffixB;
	String menuSuffixC;
	String sortOrder2;
	String ticketLabel;
	String ticketText;
	String ticketPrefix3;
	String ticketHint2;
	String ticketTitle2;
	String gameTitle;
	String gameText;
	String gameHint;
	Vector listItems;
	String gameLabel;
	String timerLabel;
	String timerHint;
	String menuText;
	String bannerTitle;
	String ticketLabel3;
	String bannerText;
	String ticketHint3;
	String rankPrefix;
	String rankPrefix2;
	String rankText;
	String forfeitLabel;
	String infoTitle;
	String infoText;
	String infoHint;
	String infoLabel;
	String registerLabel;
	String onlineLabel;
	String onlineLabel2;
	String onlineLabel3;
	String onlineLabel4;
	String offlineLabel;
	String usernameLabel;
	String usernameHint;
	String retryStatusText;
	String retryPrefix;
	String waitText;
	String waitSuffix;
	String stateTitle;
	String stateTitle2;
	String stateText;
	String stateHint;
	String stateLabel;
	String statePrefix;
	String stateLabel2;
	String stateLabel3;
	String resultTitle;
	String resultText;
	String resultHint;
	String resultLabel;
	String resultNote;
	String connectFailedLabel;
	String[] choiceLabelsA;
	String[] choiceLabelsB;
	String colorLabelA;
	String forfeitText;
	String forfeitOpponent;
	String waitingText;
	String rematchText;
	String colorLabelB;
	String colorLabelF;
	String shareLabel;
	String replayLabel;
	String passwordLabel;
	String loginLabel;
	String colorLabelC;
	String colorLabelD;
	String colorLabelE;
	String freeSlotsLabel;
	String occupiedLabel;
	String opponentLabel;
	String previewLabel;
}
