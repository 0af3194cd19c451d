/*
 * Computes the standard reflected CRC-32 (polynomial 0xEDB88320, initial and final XOR 0xFFFFFFFF)
 * of a byte range, using a 256-entry table filled once at class load.
 */
package com.alipay.checksum;

public final class Crc32 {

    private static final int[] crcTable = new int[256];

    static {
        for(int n = 0; n < 256; ++n) {
            int c = n;
            for(int k = 0; k < 8; ++k) {
                if((c & 1) != 0) {
                    c = 0xEDB88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            crcTable[n] = c;
        }
    }

    public static int crc32(byte[] data, int offset, int len) {
        int c = 0xFFFFFFFF;
        for(int i = 0; i < len; ++i) {
            // Each input byte is mixed into the low eight bits, looked up in the table, and
            // combined with the value shifted right by eight.
            c = crcTable[(c ^ data[offset + i]) & 0xFF] ^ (c >>> 8);
        }
        return c ^ 0xFFFFFFFF;
    }
}
