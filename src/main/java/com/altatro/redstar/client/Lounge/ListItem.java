package com.altatro.redstar.client.Lounge;

import javax.microedition.lcdui.Graphics;

/**
 * A single entry of a lounge list: paints itself and reports its height.
 */
public interface ListItem {
    void paint(Graphics g, int x, int y, int w, int index, int state);
    int getRowHeight(int width);
}
