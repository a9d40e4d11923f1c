/*
 * Converts between byte arrays and lowercase hex strings. byteToHexString can prepend "0x", and
 * hexStringToByteArray strips one leading "0x", so stored values round-trip. Securekeystore relies
 * on both to keep binary data as preference strings.
 */
package nccu.securekeystore;

public class Web3Helper {
    public static String byteToHexString(byte[] in) {
        return byteToHexString(in, 0, in.length, true);
    }

    public static String byteToHexString(byte[] in, int offset, int length, boolean prefix) {
        StringBuilder stringBuilder = new StringBuilder();
        if(prefix) {
            stringBuilder.append("0x");
        }

        for(int i = offset; i < offset + length; ++i) {
            // Masking with 255 maps negative bytes to 0..255, so (byte) -1 prints as "ff".
            stringBuilder.append(String.format("%02x", in[i] & 255));
        }

        return stringBuilder.toString();
    }

    public static byte[] hexStringToByteArray(String s) {
        String cleanS = cleanHexPrefix(s);
        int len = cleanS.length();
        // An empty string, or just "0x", yields an empty array.
        if(len == 0) {
            return new byte[0];
        } else {
            byte[] data;
            if(len % 2 != 0) {
                // Odd length: the first digit alone forms the leading byte
                data = new byte[len / 2 + 1];
                // For "abc", len is 3 and the array has two bytes: data[0] = 0x0a, then i = 1
                // fills data[1] = 0xbc.
                data[0] = (byte)Character.digit(cleanS.charAt(0), 16);

                for(int i = 1; i < len; i += 2) {
                    data[(i + 1) / 2] = (byte)((Character.digit(cleanS.charAt(i), 16) << 4) + Character.digit(cleanS.charAt(i + 1), 16));
                }
            } else {
                data = new byte[len / 2];

                for(int i = 0; i < len; i += 2) {
                    data[i / 2] = (byte)((Character.digit(cleanS.charAt(i), 16) << 4) + Character.digit(cleanS.charAt(i + 1), 16));
                }
            }

            return data;
        }
    }

    public static String cleanHexPrefix(String input) {
        return containsHexPrefix(input)?input.substring(2):input;
    }

    public static boolean containsHexPrefix(String input) {
        // Only a lowercase "0x" at the very start counts as a prefix.
        return input.length() > 1 && input.charAt(0) == '0' && input.charAt(1) == 'x';
    }
}
