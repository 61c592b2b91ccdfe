/*
 * Converts between bytes and Base64 text using the standard alphabet and '=' padding, and offers
 * String wrappers that go through UTF-8. A static block builds a 64-entry encode table and a
 * 128-entry reverse table once, when the class loads. The byte-level methods read only these
 * tables, and the String methods only convert charsets around those methods.
 */
package net.melsafen.util;

import java.io.UnsupportedEncodingException;

/**
 * Base64 encoder and decoder using the standard alphabet with '=' padding.
 */

public class Base64Codec {

	private static char[] encodeMap = new char[64];
	/**
	 * Indexed by 7-bit char code; -1 marks every char outside the alphabet, and decode rejects any
	 * char that maps to -1.
	 */
	private static byte[] decodeMap;

	static {
		int i = 0;
		for (char c = 'A'; c <= 'Z'; c++)
			encodeMap[i++] = c;
		for (char c = 'a'; c <= 'z'; c++)
			encodeMap[i++] = c;
		for (char c = '0'; c <= '9'; c++)
			encodeMap[i++] = c;
		encodeMap[i++] = '+';
		encodeMap[i++] = '/';

		decodeMap = new byte[128];

		for (i = 0; i < decodeMap.length; i++)
			decodeMap[i] = -1;

		for (i = 0; i < 64; i++)
			decodeMap[encodeMap[i]] = (byte) i;
	}

	public static String decode(String s) {
		try {
			// Returns null only if UTF-8 were unsupported; malformed input instead surfaces as
			// IllegalArgumentException from the char[] overload.
			return new String(decode(s.toCharArray()), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public static String encode(String s) {
		try {
			return new String(encode(s.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] decode(char[] in) {
		int iLen = in.length;
		if (iLen % 4 != 0) {
			throw new IllegalArgumentException(
					"Length of Base64 encoded input string is not a multiple of 4.");
		}
		// Trailing '=' are dropped before sizing, so "TWE=" gives iLen 3 and oLen (3*3)/4 = 2
		// bytes.
		while (iLen > 0 && in[iLen - 1] == '=') {
			iLen--;
		}
		int oLen = (iLen * 3) / 4;
		byte[] out = new byte[oLen];

		int ip = 0;
		int op = 0;
		while (ip < iLen) {
			int i0 = in[ip++];
			int i1 = in[ip++];
			// A missing third or fourth symbol is read as 'A', which is value 0, so the bit math
			// stays the same; the op < oLen checks below then discard the bytes it would produce.
			int i2 = ip < iLen ? in[ip++] : 'A';
			int i3 = ip < iLen ? in[ip++] : 'A';
			// Chars above 127 are rejected before indexing, because decodeMap has only 128 slots.
			if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127) {
				throw new IllegalArgumentException(
						"Illegal character in Base64 encoded data.");
			}
			int b0 = decodeMap[i0];
			int b1 = decodeMap[i1];
			int b2 = decodeMap[i2];
			int b3 = decodeMap[i3];
			if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
				throw new IllegalArgumentException(
						"Illegal character in Base64 encoded data.");
			}
			// Four 6-bit values are joined into three 8-bit bytes.
			int o0 = (b0 << 2) | (b1 >>> 4);
			int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
			int o2 = ((b2 & 3) << 6) | b3;
			out[op++] = (byte) o0;
			if (op < oLen) {
				out[op++] = (byte) o1;
			}
			if (op < oLen) {
				out[op++] = (byte) o2;
			}
		}
		return out;
	}

	public static char[] encode(byte[] in) {
		int iLen = in.length;
		// For 1 input byte, oDataLen = (4+2)/3 = 2 and oLen = 4, so the last two slots become '=';
		// for 3 bytes both are 4 and no padding is written.
		int oDataLen = (iLen * 4 + 2) / 3; // output length without padding
		int oLen = ((iLen + 2) / 3) * 4; // output length including padding
		char[] out = new char[oLen];
		int ip = 0;
		int op = 0;
		while (ip < iLen) {
			int i0 = in[ip++] & 0xff;
			int i1 = ip < iLen ? in[ip++] & 0xff : 0;
			int i2 = ip < iLen ? in[ip++] & 0xff : 0;
			int o0 = i0 >>> 2;
			int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
			int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
			int o3 = i2 & 0x3F;
			out[op++] = encodeMap[o0];
			out[op++] = encodeMap[o1];
			out[op] = op < oDataLen ? encodeMap[o2] : '=';
			op++;
			out[op] = op < oDataLen ? encodeMap[o3] : '=';
			op++;
		}
		return out;
	}

}
