package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: drawImage mirrors the
 * image for 8192 (flip horizontal) and 16384 (flip vertical) through MIDP 2.0's drawRegion.
 */
public final class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        if ((manipulation & 8192) != 0) {
            transform ^= Sprite.TRANS_MIRROR;
        }
        // Both flips together give TRANS_MIRROR ^ TRANS_MIRROR_ROT180, a half turn.
        if ((manipulation & 16384) != 0) {
            transform ^= Sprite.TRANS_MIRROR_ROT180;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
