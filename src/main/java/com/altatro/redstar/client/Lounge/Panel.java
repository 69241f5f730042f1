package com.altatro.redstar.client.Lounge;

import javax.microedition.lcdui.Image;

/**
 * A lounge screen element that supplies parallel arrays of titles, labels, rows, values, images,
 * hints and links.
 */
public interface Panel {
    public void dispose();

    public boolean isReady();

    public void setState(byte state, int value);

    public boolean isBusy();

    public String[] getTitles();

    public String[] getLabels();

    public String[][] getRows();

    public String[] getValues();

    public Image[] getImages();

    public String[] getHints();

    public String[] getLinks();
}
