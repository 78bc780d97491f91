/*
 * Turns a hex string into bytes, reading each pair of characters as one base-16 value.
 */
package util;

public final class HexUtils {

	public static byte[] hexToBytes(String hexString) {
		// Integer halving drops an odd trailing character.
		byte[] result = new byte[hexString.length() / 2];

		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * (i + 1)), 16);
		}

		return result;
	}
}
