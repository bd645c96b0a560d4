/**
 * Computes the standard reflected CRC-32 with polynomial 0xEDB88320, the checksum PNG uses for its
 * chunks, from a 256-entry lookup table built on the first call. crc32 inverts the running value
 * that crcRaw returns.
 */
public final class Crc {
    private static volatile int[] crcTable;

    private static void buildTable() {
        // The table is filled before it is published, so another thread sees it either unset or
        // whole.
        int[] table = new int[256];

        for (int i = 0; i < 256; ++i) {
            int crc = i;
            for (int bit = 0; bit < 8; ++bit) {
                if ((crc & 1) == 1) {
                    crc = (crc >>> 1) ^ 0xEDB88320;
                } else {
                    crc >>>= 1;
                }
            }
            table[i] = crc;
        }
        crcTable = table;

    }

    private static int crcRaw(byte[] data, int offset, int length) {
        int crc = -1;
        if (crcTable == null) {
            buildTable();
        }

        for (int i = offset; i < length + offset; ++i) {
            // The low eight bits of crc XOR the byte pick the table entry; the mask also drops the
            // sign extension of data[i].
            crc = crcTable[(crc ^ data[i]) & 0xFF] ^ crc >>> 8;
        }
        return crc;
    }

    public static int crc32(byte[] data, int offset, int length) {
        return ~crcRaw(data, offset, length);
    }

    private Crc() {
    }
}
