/*
 * A length-prefixed message.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * PrefixedPacket.wrap(data, 3, 4).encode() puts the data's length, 10, as two little-endian bytes
 * in front of the unchanged data; 3 and 4 don't appear in the output.
 */
public class PrefixedPacketTest {

    @Test
    public void tenBytesEncodeBehindTheirLittleEndianLength() {
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        assertArrayEquals(new byte[] {10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, PrefixedPacket.wrap(data, 3, 4).encode());
    }
}
