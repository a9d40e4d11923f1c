/*
 * Checks the hex helpers: the prefix is written on output and optional on input, upper case is
 * accepted, and an odd digit count still decodes.
 */
package nccu.securekeystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class Web3HelperTest {
    private static final byte[] BYTES = {0x01, (byte) 0xab, 0x7f};

    @Test
    public void bytesToHex() {
        assertEquals("0x01ab7f", Web3Helper.byteToHexString(BYTES));
    }

    @Test
    public void hexToBytes() {
        assertArrayEquals(BYTES, Web3Helper.hexStringToByteArray("0x01ab7f"));
        // No prefix, upper case and an odd count of five digits decode to the same three bytes as
        // the prefixed form.
        assertArrayEquals(BYTES, Web3Helper.hexStringToByteArray("1AB7F"));
        assertArrayEquals(new byte[0], Web3Helper.hexStringToByteArray("0x"));
        // A single character is too short to hold the "0x" prefix.
        assertFalse(Web3Helper.containsHexPrefix("0"));
    }
}
