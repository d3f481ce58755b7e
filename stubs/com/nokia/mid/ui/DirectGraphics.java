/*
 * Stand-in for the Nokia UI API's DirectGraphics, which the phone itself provides; only the members
 * the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /** Sets the colour; the alpha byte is dropped, as MIDP's setColor can't keep it. */
    void setARGBColor(int argbColor);

    /** Draws 16-bit pixels; only format 4444 (4 bits each of alpha, red, green and blue). */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format);

    /** Draws an image turned counter-clockwise by manipulation degrees: 0, 90 or 270. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
