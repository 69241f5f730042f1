/*
 * Holds one player's lobby and profile data and paints it as a framed row: presence icon, the name
 * shortened with "..." to fit, an optional flag from the shared flag strip, and the level beside
 * an icon. setScore derives level from the thresholds in rankLevels, and paint shows that level
 * plus one. Rows compare by playerName, and drawing relies on the images and fonts held statically
 * on LoungeScreen.
 */
package com.altatro.redstar.client.Lounge;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Entry in the lobby player list.  Renders an icon, the name, an optional
 * flag and the level number.
 */
public final class PlayerRow implements ListItem {

    public String playerName = "";
    String realName = "";
    public String statusText = "";
    public byte flagIndex = -1;             // index into the flag strip, -1 = no flag
    public int score = 0;
    public int level = 0;
    public int wins = 0;

    int padding = 2;
    byte iconIndex = 0;                     // index into LoungeScreen.presenceIcons
    public byte sex = ' ';        // the player's sex: 'M', 'F' or ' ' when not given

    // score thresholds, one per level (the server's rank table, reply -24 type 7, replaces them)
    static int[] rankLevels = { 0, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1100, 1200,
        1300, 1400, 1500, 1600, 1700, 1800, 1900, 2000, 2100, 2200, 2300 };
    public static String[] ranks = {
        "Noob", "adept noob", "skilled noob", "elite noob",
        "contender", "adept contender", "skilled contender", "elite contender",
        "challenger", "adept challenger", "skilled challenger", "elite challenger",
        "expert", "adept expert", "skilled expert", "elite expert", "chief",
        "champion", "conqueror", "superior", "master", "grand master", "supreme master", "dojo master"
    };

    int state = 0;
    byte kind = 0;
    String caption = "";
    String details = "";
    boolean selected = false;
    boolean marked = false;
    String extra = "";
    String comment = "";
    boolean hidden = false;
    int sortKey = 0x7fffffff;
    String subtitle = "";
    String note;

    Vector items = new Vector();

    // profile state the lounge keeps for a player
    String hint = "";
    String countryName = "";
    String clanName = "";
    String tag = "";
    String tagline = "";
    String version = "";
    boolean online = false;
    boolean soundOn = false;
    byte mark = 0;
    int chips = 0;
    int slot = 0;
    int status = 0;
    Vector messages = new Vector();

    static String[] placeholders;
    public static int[] unusedInts = {};
    /** Top and bottom colours of the status row behind profileStatusIcons[iconIndex]: offline, online, in a game, offline. */
    static final int[][] statusColors = { { 0x808080, 0x404040 }, { 0x60c060, 0x206020 }, { 0xe0a040, 0x805010 }, { 0x808080, 0x404040 } };

    public static String[] countries = {
        "America", "Australia", "Brazil", "Canada", "China", "Germany", "Spain", "Finland",
        "France", "Great Britain", "Greece", "Hungary", "India", "", "Ireland", "Italy",
        "Japan", "Korea", "Malaysia", "Mexico", "Netherlands", "Norway", "Poland", "Portugal",
        "Russia", "Singapore", "South Africa", "Sweden", "Thailand", "Ukraine", "Indonesia",
        "Philippines", "Turkey", "Denmark", "Egypt", "Saudi Arabia"
    };

    public PlayerRow() {
    }

    /**
     * Setting the score through here keeps level in step; assigning score directly leaves level
     * stale.
     */
    public final void setScore(int score) {
        this.score = score;
        this.level = levelFor(score);
    }

    /**
     * Returns the index of the highest threshold not above score. For 250 the loop stops at
     * rankLevels[3]=300 and gives 2; any score below 100, negatives included, gives 0; 2300 or
     * more gives the last index, 23 with this table, which matches the last entry of ranks.
     */
    static int levelFor(int score) {
        for (int i = 1; i < rankLevels.length; i++) {
            if (score < rankLevels[i]) return i - 1;
        }
        return rankLevels.length - 1;
    }

    public final void paint(Graphics g, int x, int y, int width, int index, int mode) {
        // The row height does not depend on content, so the frame and every item centre on h/2.
        int h = getRowHeight(width);

        g.setColor(0x9fadb5);           // row frame
        g.drawRoundRect(x, y, width - 2, h, 6, 6);

        int cx = x;
        int right = x + width - 5;

        // --- status icon ---
        cx += 5;
        g.drawImage(LoungeScreen.presenceIcons[iconIndex], cx,
                    y + h / 2 - LoungeScreen.presenceIcons[iconIndex].getHeight() / 2,
                    Graphics.LEFT | Graphics.TOP);
        // Advances by the width of icon 1 whichever icon was drawn, so names line up across rows.
        cx += LoungeScreen.presenceIcons[1].getWidth();

        // --- name, shortened with "..." when too wide ---
        int nameRoom = x + width - 5 - 22 - 5 - cx;
        String name = playerName;
        int nameW = LoungeScreen.bodyFont2.stringWidth(name);
        if (nameW > nameRoom) {
            int dotsW = LoungeScreen.bodyFont2.stringWidth("...");
            // Characters are dropped from the end until the name plus "..." fits; the length check
            // stops at an empty name.
            while (nameW > nameRoom - dotsW && name.length() > 0) {
                name = name.substring(0, name.length() - 1);
                nameW = LoungeScreen.bodyFont2.stringWidth(name);
            }
            name = name + "...";
        }
        LoungeScreen.bodyFont2.drawStringAligned(g, name, cx,
                y + h / 2 - LoungeScreen.bodyFont2.lineHeight / 2,
                Graphics.LEFT | Graphics.TOP);

        // --- flag ---
        if (flagIndex != -1) {
            int clipX = g.getClipX(), clipY = g.getClipY();
            int clipW = g.getClipWidth(), clipH = g.getClipHeight();
            // The flag strip holds 22x16 flags side by side. Clipping to one cell and shifting the
            // strip left by flagIndex*22 shows only that flag, so flag 3 draws the strip at
            // right-22-66.
            g.clipRect(right - 22, y + h / 2 - 8, 22, 16);
            g.drawImage(LoungeScreen.flagsImage, right - 22 - flagIndex * 22,
                        y + h / 2 - 8, Graphics.LEFT | Graphics.TOP);
            g.setClip(clipX, clipY, clipW, clipH);
        }

        // --- level number, right aligned ---
        int rankX = right - 22;
        // The icon and number sit left of the flag column whether or not a flag is drawn.
        g.drawImage(LoungeScreen.iconImage, rankX - 5, y + h / 2,
                    Graphics.RIGHT | Graphics.VCENTER);
        // Levels are stored from 0 but shown from 1.
        String rankStr = String.valueOf(level + 1);
        LoungeScreen.bodyFont2.drawStringAligned(g, rankStr,
                rankX - 5 - LoungeScreen.iconImage.getWidth(),
                y + h / 2 - LoungeScreen.bodyFont2.lineHeight / 2,
                Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Rows match by playerName alone; other types are unequal, and a null name on the other row is
     * caught and gives false.
     */
    public final boolean equals(Object other) {
        try {
            if (!(other instanceof PlayerRow)) return false;
            return ((PlayerRow) other).playerName.equals(playerName);
        } catch (Throwable t) { return false; }
    }

    /**
     * Two body-font lines plus padding, whatever the width.
     */
    public final int getRowHeight(int width) {
        return 2 * LoungeScreen.bodyFont2.lineHeight + padding;
    }

    public final String toString() { return playerName; }

    /**
     * Both -1 and codes past the end of the table give an empty name.
     */
    static final String getCountry(byte code) {
        if (code >= countries.length || code == -1) return "";
        return countries[code];
    }
}
