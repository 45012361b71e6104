package com.draratro.snei.np.android.sso.share.util;

/**
 * Utility class of convenience methods related to byte type.
 */
public class ByteUtils {
	
	/**
	 * Index is a nibble value 0 to 15, so 0xab maps to "ab".
	 */
	private static final char[] HEX_DIGITS = {
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};
	
	/**
	 * Converts a byte array to lower-case Hexadecimal string.
	 * 
	 * @param bytes the byte array.
	 * @return The Hexadecimal string.
	 */
	public static String byteArrayToHexString(byte[] bytes) {
		// Converts the whole array with lower-case digits; a null array throws
		// NullPointerException here.
		return byteArrayToHexString(bytes, 0, bytes.length, HEX_DIGITS);
	}
	
	/**
	 * Converts a part of byte array to Hexadecimal string.
	 * 
	 * @param bytes the byte array.
	 * @param start the starting index(inclusive), where 0 <= start and start <= end.
	 * @param end the ending index(exclusive), whre start <= end.
	 * @param table the character table to convert. The size of the table must be 16.
	 * @return The Hexadecimal string.
	 */
	public static String byteArrayToHexString(byte[] bytes, int start, int end, char[] table) {
		// Checks run in this order, so start > end reports IllegalArgumentException even when
		// start is also out of range.
		if (start > end) {
			throw new IllegalArgumentException();
		}
		
		final int length = bytes.length;
		if (start < 0 || start > length) {
			throw new ArrayIndexOutOfBoundsException();
		}
		
		// Exactly 16 entries, one per nibble value.
		if (table.length != 0xf + 1) {
			throw new IllegalArgumentException();
		}
		
		// An end past the array is clamped rather than rejected, so (0, 100) on a 3-byte array
		// yields 6 characters.
		end = (end > length) ? length : end;
		StringBuilder builder = new StringBuilder((end - start) * 2);
		
		for (int i = start; i < end; i++) {
			// Masking undoes sign extension: byte -1 becomes 255, giving "ff".
			final int bit = 0xff & bytes[i];
			builder.append(table[bit >>> 4]);
			builder.append(table[bit & 0xf]);
		}
		
		return builder.toString();
	}
}
