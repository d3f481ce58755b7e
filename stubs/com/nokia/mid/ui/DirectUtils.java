/*
 * Stand-in for the Nokia UI API's DirectUtils, which the phone itself provides. The DirectGraphics
 * it hands out draws through MIDP 2.0's Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argbColor) {
                g.setColor(argbColor & 0xffffff);
            }

            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                                   int x, int y, int width, int height, int manipulation, int format) {
                // Only the part inside the clip is handed on, as the phone clips what it draws.
                int left = Math.max(x, g.getClipX());
                int top = Math.max(y, g.getClipY());
                int w = Math.min(x + width, g.getClipX() + g.getClipWidth()) - left;
                int h = Math.min(y + height, g.getClipY() + g.getClipHeight()) - top;
                if (w <= 0 || h <= 0) {
                    return;
                }
                int[] argb = new int[w * h];
                for (int row = 0; row < h; row++) {
                    for (int col = 0; col < w; col++) {
                        int p = pixels[offset + (top - y + row) * scanlength + left - x + col];
                        // Each 4-bit channel n becomes the 8-bit n·17, so 0xF gives 0xFF.
                        int c = ((p & 0xf000) << 12 | (p & 0xf00) << 8 | (p & 0xf0) << 4 | p & 0xf) * 17;
                        argb[row * w + col] = transparency ? c : c | 0xff000000;
                    }
                }
                g.drawRGB(argb, 0, w, left, top, w, h, true);
            }

            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform = manipulation == 90 ? Sprite.TRANS_ROT270
                        : manipulation == 270 ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }
}
