/*
 * Loads PNG resources from /res/img into public image fields and draws single frames out of
 * horizontal image strips. Several loaders set a flag field on the given TileMap to 1; the
 * matching release methods set it back to 0, drop the references and call System.gc. Recoloured
 * variants come from a single PngImage read, with colour pairs swapped between successive getImage
 * calls. Both static draw helpers narrow the clip to one tile, shift the strip so the wanted frame
 * lands on it, then reset the clip to the display size minus cX and cY.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBank {
    /**
     * Nulled only after a successful load; a failed load leaves the last path in place.
     */
    public StringBuffer pathBuffer = null;
    /**
     * Returned by loadImage when a load fails.
     */
    public Image lastImage = null;
    public Image mapImage;
    public Image[] mapTiles;
    public Image[] solidWallTiles;
    public Image logo1;
    public Image logo2;
    public Image bomb0Image;
    public Image bomb1Image;
    public Image explore0Image;
    public Image explore1Image;
    public Image die0Image;
    public Image die1Image;
    public Image fmImage;
    /**
     * Rows 0 to 2 hold the Ren0, Ren1 and Ren2 frames; row 3 holds recoloured Ren2 frames.
     */
    public Image[][] renImages = new Image[4][2];
    public Image sbgImage;
    private PngImage tmpPng;

    /**
     * Frame 0 is the file as loaded. Each later frame swaps wallColors[i] for wallColors[i+1] on
     * the same PngImage, so four tiles need one file read. A failure leaves the remaining slots
     * null.
     */
    public final void loadMapTiles(TileMap state) {
        mapImage = loadImage("map0");
        mapTiles = new Image[4];
        try {
            tmpPng = PngImage.load("/res/img/map1.png");
            mapTiles[0] = tmpPng.getImage();
            for (int i = 0; i < 3; i++) {
                tmpPng.replaceColors(state.wallColors[i], state.wallColors[i +
                                    1]);
                mapTiles[i + 1] = tmpPng.getImage();
            }
            tmpPng = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        sbgImage = loadImage("sbg");
        // Map loading also loads the Ren0 frames, which sets ren0Loaded.
        loadRen0Images(state);
    }

    /**
     * logosLoaded is 1 while the logos are held and 0 after release. The other loaders set their own
     * TileMap field the same way.
     */
    public final void showLogos(TileMap state) {
        state.logosLoaded = 1;
        logo1 = loadImage("logo1");
        logo2 = loadImage("logo2");
    }
    public final void hideLogos(TileMap state) {
        state.logosLoaded = 0;
        logo1 = null;
        logo2 = null;
        System.gc();
    }
    public final void loadFm(TileMap state) {
        state.fmLoaded = 1;
        fmImage = loadImage("fm");
    }
    public final void unloadFm(TileMap state){
        state.fmLoaded = 0;
        fmImage = null;
        System.gc();
    }

    public static void enableMainMenuFlag(TileMap state) {
        state.mainMenuFlag = 1;
    }

    public static void disableMainMenuFlag(TileMap state) {
        state.mainMenuFlag = 0;
    }

    public static void enableResultFlag(TileMap state) {
        state.resultFlag = 1;
    }

    public final void loadBombAndDieImages(TileMap state) {
        state.bombImagesLoaded = 1;
        solidWallTiles = new Image[2];
        try {
            tmpPng = PngImage.load("/res/img/map2.png");
            solidWallTiles[0] = tmpPng.getImage();
            // Frame 1 is frame 0 with solidWallColors[0] replaced by solidWallColors[1].
            tmpPng.replaceColors(state.solidWallColors[0], state.solidWallColors[1]);
            solidWallTiles[1] = tmpPng.getImage();
            tmpPng = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        bomb0Image = loadImage("bomb0");
        bomb1Image = loadImage("bomb1");
        explore0Image = loadImage("explore0");
        explore1Image = loadImage("explore1");
        die0Image = loadImage("die0");
        die1Image = loadImage("die1");
    }

    public final void loadRen0Images(TileMap state) {
        state.ren0Loaded = 1;
        for (int i = 0; i < 2; i++) {
            renImages[0][i] = loadImage("Ren0" + i);
        }
    }
    public final void loadRen1Images(TileMap state) {
        state.ren1Loaded = 1;
        for (int i = 0; i < 2; i++) {
            renImages[1][i] = loadImage("Ren1" + i);
        }
    }
    public final void loadRen2Images(TileMap state) {
        state.ren2Loaded = 1;
        for (int i = 0; i < 2; i++) {
            renImages[2][i] = loadImage("Ren2" + i);
        }
        for (int i = 0; i < 2; i++) {
            try {
                // The same file is read again through PngImage so that row 3 can be recoloured
                // while row 2 keeps its original colours; each frame's failure is caught on its
                // own.
                tmpPng = PngImage.load("/res/img/Ren2" + i + ".png");
                tmpPng.replaceColors(state.soldierColors[0], state.soldierColors[1]);
                renImages[3][i] = tmpPng.getImage();
                tmpPng = null;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads /res/img/<path>.png. On IOException it logs and returns whatever lastImage
     * last held, so a failed load yields the previous image, or null before any success. Other
     * exceptions propagate.
     */
    private Image loadImage(final String path) {
        pathBuffer = new StringBuffer("/res/img/");
        pathBuffer.append(path);
        pathBuffer.append(".png");
        try {
            lastImage = Image.createImage(pathBuffer.toString());
            pathBuffer = null;
        }
        catch (IOException ex) {
            System.out.println("s:" + path + "  e:" + ex.toString());
        }
        return lastImage;
    }

    public static void drawTiled(final Graphics g, final Image p, final int c,
                          final int x, final int y, final int tileWidth, final int tileHeight,
                          final int cX, final int cY,
                          final int displayWidth, final int displayHeight,
                          final int flip){
        // Frame c of a strip of tileWidth-wide frames is placed at x by drawing the strip at x -
        // c*tileWidth; tileWidth 16 and c 2 draw at x-32.
        g.setClip(x, y, tileWidth, tileHeight);
        switch(flip) {
          case 0:
          g.drawImage(p, x - (c * tileWidth), y, Graphics.LEFT | Graphics.TOP);
          break;
        case 1:
            // mirrored strip: count frames from the other end
            int mirrored = p.getWidth() / tileWidth - c;
            DirectUtils.getDirectGraphics(g).drawImage(p,
                x - (mirrored * tileWidth) + tileWidth, y, Graphics.LEFT |
                Graphics.TOP, 8192);
            break;
        default:
            break;
        }
        g.setClip(0, 0, displayWidth - cX, displayHeight - cY);
    }
    public static void drawClippedFrame(final Graphics g, final Image p, final int c,
                    final int x, final int y,
                    final int tileWidth, final int tileHeight, final int anchor,
                    final int cX, final int cY,
                    final int displayWidth, final int displayHeight, final int flip) {
        if(flip == 0) {
          // The frame index is c minus 65, floored at 0, so c 67 selects frame 2.
          int sc = c - 65;
          if(sc < 0)sc = 0;
          g.setClip(x, y, tileWidth, tileHeight);
          g.drawImage(p, x - (sc * tileWidth), y, anchor);
          g.setClip(0, 0, displayWidth - cX, displayHeight - cY);
          return;
      }
      else {
            // This branch clips to the tile rectangle that ends at y and uses c without the 65
            // shift.
            g.setClip(x, y - tileHeight, tileWidth,  tileHeight);
              DirectUtils.getDirectGraphics(g).drawImage(p, x - (c * tileWidth), y, anchor, 16384);
        }
        g.setClip(0, 0, displayWidth - cX, displayHeight - cY);
    }
}
