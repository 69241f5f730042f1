package com.altatro.redstar.client.Lounge;

import javax.microedition.lcdui.Image;

/**
 * The host of the lounge: it starts a match (startMatch), ends the program (dispose) and supplies
 * parallel arrays of help titles and labels, shop rows, values and images, and credit hints and links.
 */
public interface Panel {
    public void dispose();

    public boolean isReady();

    public void startMatch(byte replyCode, int seed);

    public boolean isBusy();

    public String[] getTitles();

    public String[] getLabels();

    public String[][] getRows();

    public String[] getValues();

    public Image[] getImages();

    public String[] getHints();

    public String[] getLinks();
}
