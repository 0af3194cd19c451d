/*
 * Checks Crc32.crc32 against the well-known CRC-32 check value of the ASCII digits 1 to 9.
 */
package com.alipay.checksum;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Crc32Test {
    @Test
    public void givesStandardCheckValueAtAnyOffset() {
        assertEquals(0xCBF43926, Crc32.crc32("123456789".getBytes(US_ASCII), 0, 9));
        // The two bytes of padding on each side must not enter the sum, so offset and length alone
        // select the input.
        assertEquals(0xCBF43926, Crc32.crc32("xx123456789yy".getBytes(US_ASCII), 2, 9));
    }
}
