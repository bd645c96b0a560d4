/*
 * Checks palette swaps on PNG images, first as the game's image loading applies them and then on a
 * PNG built here byte by byte. The class-wide Emulator reaches the main menu once for both tests.
 * The first test loads image sets through the renderer and compares the top-left pixel of each
 * tile with the colour the game state lists for it. It allows a tolerance of 2 per channel. The
 * second test loads PngImage through the game's class loader and swaps palette entries. It checks
 * that the image is rebuilt only when something changed and that the PLTE chunk and its CRC are
 * rewritten in the caller's array.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Palette swaps, as ImageBank uses them for the wall, terrain and soldier variants. */
public class PngImageTest {
    private static Emulator game;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        game = Emulator.start();
        game.toMainMenu();
    }

    @AfterClass
    public static void stop() throws Exception {
        game.stop();
    }

    /**
     * Reads the top-left pixel and masks off the alpha byte, leaving 0xRRGGBB.
     */
    private static int colour(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Compares the three 8-bit channels separately; 0x102030 against 0x112231 differs by 1, 2 and
     * 1 and passes, while a difference of 3 in any channel fails.
     */
    private static boolean near(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) > 2) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void theGameBuildsItsVariantsBySwappingPaletteColours() throws Exception {
        Object images = Emulator.get(game.screen, "renderer");
        Emulator.call(images, "loadBombAndDieImages", new Object[] {game.state});
        Emulator.call(images, "loadRen2Images", new Object[] {game.state});
        Image[] walls = (Image[]) Emulator.get(images, "mapTiles");
        int[][] wallColors = (int[][]) Emulator.get(game.state, "wallColors");
        // Each of the four wall tiles should show the colour at index 3 of its wallColors row.
        for (int i = 0; i < 4; i++) {
            assertTrue(near(wallColors[i][3], colour(walls[i])));
        }
        Image[] solid = (Image[]) Emulator.get(images, "solidWallTiles");
        int[][] solidWallColors = (int[][]) Emulator.get(game.state, "solidWallColors");
        assertTrue(near(solidWallColors[0][0], colour(solid[0])));
        assertTrue(near(solidWallColors[1][0], colour(solid[1])));
        Image[][] soldiers = (Image[][]) Emulator.get(images, "renImages");
        int[][] soldierColors = (int[][]) Emulator.get(game.state, "soldierColors");
        // Soldier image sets 2 and 3 carry the first colours of the first and second soldierColors
        // rows.
        assertTrue(near(soldierColors[0][0], colour(soldiers[2][0])));
        assertTrue(near(soldierColors[1][0], colour(soldiers[3][0])));
    }

    /**
     * Builds a PNG chunk: big-endian length, four-byte type, data, then a CRC32 over type and data
     * only, which is why the CRC starts at offset 4 and spans data.length + 4 bytes.
     */
    private static byte[] chunk(String type, byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(bytes.toByteArray(), 4, data.length + 4);
        out.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }

    /** A 2x1 PNG of palette entries 0 and 1. */
    private static byte[] png(int[] palette) throws Exception {
        // The IHDR data gives width 2, height 1, bit depth 8 and colour type 3 (palette); the one
        // scanline is filter byte 0 followed by pixels 0 and 1, deflated into IDAT.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        bytes.write(chunk("IHDR", new byte[] {0, 0, 0, 2, 0, 0, 0, 1, 8, 3, 0, 0, 0}));
        byte[] plte = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            plte[3 * i] = (byte) (palette[i] >> 16);
            plte[3 * i + 1] = (byte) (palette[i] >> 8);
            plte[3 * i + 2] = (byte) palette[i];
        }
        bytes.write(chunk("PLTE", plte));
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(pixels);
        z.write(new byte[] {0, 0, 1});
        z.close();
        bytes.write(chunk("IDAT", pixels.toByteArray()));
        bytes.write(chunk("IEND", new byte[0]));
        return bytes.toByteArray();
    }

    @Test
    public void aSwapChangesTheFirstMatchInOrderAndRewritesTheChunkCrc() throws Exception {
        Class type = game.screen.getClass().getClassLoader().loadClass("PngImage");
        Method fromBytes = type.getDeclaredMethod("fromBytes", new Class[] {byte[].class});
        fromBytes.setAccessible(true);
        // Entries 0 and 1 hold the same colour, so a swap that changes only the first match can be
        // seen.
        byte[] data = png(new int[] {0x102030, 0x102030, 0x405060});
        Object png = fromBytes.invoke(null, new Object[] {data});
        Image before = (Image) Emulator.call(png, "getImage", new Object[0]);
        // A colour absent from the palette changes nothing, and getImage hands back the very same
        // Image object.
        Emulator.call(png, "replaceColors", new Object[] {new int[] {0x777777}, new int[] {0x111111}});
        assertSame(before, Emulator.call(png, "getImage", new Object[0]));

        // The pairs apply in order: 0x102030 becomes 0xA0B0C0, then that entry becomes 0xFF0000,
        // so pixel 0 ends red.
        Emulator.call(png, "replaceColors",
                new Object[] {new int[] {0x102030, 0xA0B0C0}, new int[] {0xA0B0C0, 0xFF0000}});
        Image after = (Image) Emulator.call(png, "getImage", new Object[0]);
        assertNotSame(before, after);
        assertEquals(0xFF0000, colour(after));
        // The second entry kept its colour; the chunk's CRC covers the new bytes.
        int plte = 8 + 25;
        assertEquals(0x10, data[plte + 8 + 3]);
        // The CRC is recomputed over the 4 type bytes and 9 data bytes, starting at plte + 4, and
        // must match what the swap wrote.
        CRC32 crc = new CRC32();
        crc.update(data, plte + 4, 4 + 9);
        int stored = (data[plte + 17] & 0xFF) << 24 | (data[plte + 18] & 0xFF) << 16
                | (data[plte + 19] & 0xFF) << 8 | data[plte + 20] & 0xFF;
        assertEquals((int) crc.getValue(), stored);
    }
}
