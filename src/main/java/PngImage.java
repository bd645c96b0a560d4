/*
 * Keeps a palette PNG as raw bytes beside the Image decoded from them, so palette colors can be
 * swapped in memory. load reads a resource whole, and fromBytes finds the PLTE chunk before
 * decoding. replaceColors edits matching palette entries and marks the image dirty, and getImage
 * recomputes the PLTE chunk's CRC and decodes again only when an edit is pending.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngImage {
    private Image image;
    private byte[] data;
    /**
     * Offset of the first palette byte, past the chunk's length and type fields.
     */
    private int pixelOffset;
    private int crcOffset;
    private int paletteSize;
    private boolean dirty;

    private PngImage() {
    }

    private static PngImage fromBytes(byte[] bytes) {
        if (bytes == null) {
            throw new NullPointerException();
        }
        PngImage png;
        (png = new PngImage()).data = bytes;
        png.locatePalette();
        png.image = Image.createImage(png.data, 0, png.data.length);
        return png;
    }

    public static PngImage load(String path) throws IOException {
        if (path == null) {
            throw new NullPointerException();
        }
        InputStream stream = null;
        ByteArrayOutputStream out = null;
        try {
            // A missing resource is reported as IllegalArgumentException, not IOException.
            if ((stream = path.getClass().getResourceAsStream(path)) == null) {
                throw new IllegalArgumentException();
            }
            out = new ByteArrayOutputStream();
            int n;
            while ((n = stream.read()) != -1) {
                out.write(n);
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        return fromBytes(out.toByteArray());
    }

    public final Image getImage() {
        if (dirty) {
            rebuild();
        }
        return image;
    }

    private void replaceColor(int from, int to) {
        byte targetR = (byte) (from >> 16 & 0xFF);
        byte targetG = (byte) (from >> 8 & 0xFF);
        byte targetB = (byte) (from & 0xFF);
        int offset = pixelOffset;
        for (int i = 0; i < paletteSize; ++i) {
            // Only the first entry with the same RGB as from changes, and with no match nothing is
            // marked dirty. Example: from 0xFF8000 is compared as the bytes FF, 80, 00.
            if (targetR != data[offset] || targetG != data[offset + 1] || targetB != data[offset + 2]) {
                offset += 3;
                continue;
            }
            data[offset] = (byte) (to >> 16 & 0xFF);
            data[offset + 1] = (byte) (to >> 8 & 0xFF);
            data[offset + 2] = (byte) (to & 0xFF);
            dirty = true;
            return;
        }
    }

    public final void replaceColors(int[] from, int[] to) {
        int count = from.length;
        for (int i = 0; i < count; ++i) {
            replaceColor(from[i], to[i]);
        }
    }

    private void rebuild() {
        updateCrc();
        image = Image.createImage(data, 0, data.length);
        dirty = false;
        System.gc();
    }

    // Walks the PNG chunks until the "PLTE" chunk is found
    private void locatePalette() {
        // Starts past the 8-byte signature. Each chunk holds a 4-byte length, a 4-byte type, its
        // data and a 4-byte CRC, hence the step of 8 + length + 4.
        int offset = 8;
        while (true) {
            if (data[offset + 4] == 0x50 && data[offset + 5] == 0x4C && data[offset + 6] == 0x54 && data[offset + 7] == 0x45) {
                break;
            }
            offset += 8 + readInt(offset) + 4;
        }
        int paletteBytes = readInt(offset);
        // Example: a 48-byte PLTE chunk holds 16 RGB entries.
        paletteSize = paletteBytes / 3;
        pixelOffset = offset + 8;
        crcOffset = offset + 8 + paletteBytes;
    }

    private int readInt(int offset) {
        return (data[offset] & 0xFF) << 24
                | (data[offset + 1] & 0xFF) << 16
                | (data[offset + 2] & 0xFF) << 8
                | data[offset + 3] & 0xFF;
    }

    private void updateCrc() {
        // The chunk CRC covers type and data but not length, so it starts 4 bytes before the
        // palette; the result is written big-endian.
        int crc = Crc.crc32(data, pixelOffset - 4, paletteSize * 3 + 4);
        data[crcOffset] = (byte) (crc >> 24 & 0xFF);
        data[crcOffset + 1] = (byte) (crc >> 16 & 0xFF);
        data[crcOffset + 2] = (byte) (crc >> 8 & 0xFF);
        data[crcOffset + 3] = (byte) (crc & 0xFF);
    }
}
