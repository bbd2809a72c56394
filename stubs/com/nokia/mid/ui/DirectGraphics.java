package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics (not served by any registry): the image
 * manipulations the game uses. Turns are counter-clockwise.
 */
public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /** Draws the whole image flipped or turned by manipulation (0 draws it as it is). */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
