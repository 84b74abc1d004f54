/*
 * Encodes bytes as standard padded Base64 and decodes such text back into bytes. Encoding turns
 * whole 3-byte groups into 4 characters, then fills the final quad by hand for a 1- or 2-byte
 * tail. Decoding strips every byte outside the alphabet and turns each 4-character group into 1 to
 * 3 bytes. DECODE_TABLE is built in a static block from the same alphabet as ENCODE_TABLE. The
 * byte-array decoder gathers its output in a shared static buffer that it resets at the start of
 * each call.
 */
package com.netease.protecteyes.util;

import java.io.ByteArrayOutputStream;

public class Base64Coder {
	
	/**
	 * Created on the first decode and reset at the start of every decode; toByteArray copies the
	 * result out of it.
	 */
	static ByteArrayOutputStream decodeBuffer;

	/**
	 * Indexes 0 to 63 turn a 6-bit value into its character; index 64 is the '=' pad that the
	 * encoders append and the decoder tests for.
	 */
	private static final byte[] ENCODE_TABLE = {
	    (byte)'A', (byte)'B', (byte)'C', (byte)'D', (byte)'E', (byte)'F', (byte)'G',
	    (byte)'H', (byte)'I', (byte)'J', (byte)'K', (byte)'L', (byte)'M', (byte)'N',
	    (byte)'O', (byte)'P', (byte)'Q', (byte)'R', (byte)'S', (byte)'T', (byte)'U',
	    (byte)'V', (byte)'W', (byte)'X', (byte)'Y', (byte)'Z',
	    (byte)'a', (byte)'b', (byte)'c', (byte)'d', (byte)'e', (byte)'f', (byte)'g',
	    (byte)'h', (byte)'i', (byte)'j', (byte)'k', (byte)'l', (byte)'m', (byte)'n',
	    (byte)'o', (byte)'p', (byte)'q', (byte)'r', (byte)'s', (byte)'t', (byte)'u',
	    (byte)'v', (byte)'w', (byte)'x', (byte)'y', (byte)'z',
	    (byte)'0', (byte)'1', (byte)'2', (byte)'3', (byte)'4', (byte)'5',
	    (byte)'6', (byte)'7', (byte)'8', (byte)'9',
	    (byte)'+', (byte)'/', (byte)'='
	};

	/**
	 * Reverse of ENCODE_TABLE for ASCII bytes: bytes outside the alphabet stay -1, letters and
	 * digits get their 6-bit value (for example 'a' is 26 and '9' is 61), and '=' gets 64.
	 */
	private static final byte[] DECODE_TABLE = new byte[128]; 
	static {
		for (int i = 0; i < 128; i++) {
			DECODE_TABLE[i] = -1;
		}
		for (int i = 'A'; i <= 'Z'; i++) {
		    DECODE_TABLE[i] = (byte) (i - 'A');
		}
		for (int i = 'a'; i <= 'z'; i++) {
		    DECODE_TABLE[i] = (byte) (i - 'a' + 26);
		}
		for (int i = '0'; i <= '9'; i++) {
		    DECODE_TABLE[i] = (byte) (i - '0' + 52);
		}
		DECODE_TABLE['+'] = 62;
		DECODE_TABLE['/'] = 63;
		DECODE_TABLE['='] = 64;
	}

	/**
	 * Negative (non-ASCII) bytes are rejected before indexing, so the 128-entry table is never
	 * read out of range.
	 */
	private static boolean isBase64Char(byte input) {
		if (input == '=') {
			return true;
		}
		if (input >= 0 && input < 128) {
			if (DECODE_TABLE[input] != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null or empty text gives an empty array; any other text is decoded from its bytes in the
	 * platform default charset.
	 */
	public static byte[] decodeBase64(String input) {
		if (input == null || input.length() == 0) {
			return new byte[0];
		}
		return decodeBase64(input.getBytes());
	}
	
	/**
	 * The output holds 4 * ceil(n / 3) characters, e.g. 8 for 4 input bytes. A 1-byte tail gives
	 * two characters and "==", so "M" becomes "TQ==". A 2-byte tail gives three characters and
	 * "=". Empty input gives an empty array.
	 */
	public static byte[] encodeBase64(byte[] input) {
		int padding = input.length % 3;
        byte[] base64;
        if (padding == 0) {
        	base64 = new byte[input.length * 4 / 3];
        } else {
        	base64 = new byte[(input.length / 3 + 1) * 4];
        }
        
        int max = input.length - padding;
        int i = 0;
        int j = 0;
        while (i < max) {
        	int b1 = input[i++] & 0xff;
        	int b2 = input[i++] & 0xff;
        	int b3 = input[i++] & 0xff;
        	
        	base64[j++] = ENCODE_TABLE[(b1 >>> 2) & 0x3f];
        	base64[j++] = ENCODE_TABLE[(b1 << 4 | b2 >>> 4) & 0x3f];
        	base64[j++] = ENCODE_TABLE[(b2 << 2 | b3 >>> 6) & 0x3f];
        	base64[j++] = ENCODE_TABLE[b3 & 0x3f];
        }
        
        switch (padding) {
		case 1:
			i = input[input.length - 1] & 0xff;
			base64[base64.length - 4] = ENCODE_TABLE[(i >>> 2) & 0x3f];
			base64[base64.length - 3] = ENCODE_TABLE[(i << 4) & 0x3f];
			base64[base64.length - 2] = ENCODE_TABLE[64];
			base64[base64.length - 1] = ENCODE_TABLE[64];
			break;
		case 2:
			i = input[input.length - 2] & 0xff;
			int k = input[input.length - 1] & 0xff;
			base64[base64.length - 4] = ENCODE_TABLE[(i >>> 2) & 0x3f];
			base64[base64.length - 3] = ENCODE_TABLE[(i << 4 | k >>> 4) & 0x3f];
			base64[base64.length - 2] = ENCODE_TABLE[(k << 2) & 0x3f];
			base64[base64.length - 1] = ENCODE_TABLE[64];
			break;
		default:
			break;
		}
		
        return base64;
	}
	
	/**
	 * Encodes only the first realLength bytes in the same way, so input must hold at least that
	 * many; anything after them is ignored.
	 */
	public static byte[] encodeBase64(byte[] input, int realLength) {
		int padding = realLength % 3;
        byte[] base64;
        if (padding == 0) {
        	base64 = new byte[realLength * 4 / 3];
        } else {
        	base64 = new byte[(realLength / 3 + 1) * 4];
        }
        
        int max = realLength - padding;
        int i = 0;
        int j = 0;
        while (i < max) {
        	int b1 = input[i++] & 0xff;
        	int b2 = input[i++] & 0xff;
        	int b3 = input[i++] & 0xff;
        	
        	base64[j++] = ENCODE_TABLE[(b1 >>> 2) & 0x3f];
        	base64[j++] = ENCODE_TABLE[(b1 << 4 | b2 >>> 4) & 0x3f];
        	base64[j++] = ENCODE_TABLE[(b2 << 2 | b3 >>> 6) & 0x3f];
        	base64[j++] = ENCODE_TABLE[b3 & 0x3f];
        }
        
        switch (padding) {
		case 1:
			i = input[realLength - 1] & 0xff;
			base64[base64.length - 4] = ENCODE_TABLE[(i >>> 2) & 0x3f];
			base64[base64.length - 3] = ENCODE_TABLE[(i << 4) & 0x3f];
			base64[base64.length - 2] = ENCODE_TABLE[64];
			base64[base64.length - 1] = ENCODE_TABLE[64];
			break;
		case 2:
			i = input[realLength - 2] & 0xff;
			int k = input[realLength - 1] & 0xff;
			base64[base64.length - 4] = ENCODE_TABLE[(i >>> 2) & 0x3f];
			base64[base64.length - 3] = ENCODE_TABLE[(i << 4 | k >>> 4) & 0x3f];
			base64[base64.length - 2] = ENCODE_TABLE[(k << 2) & 0x3f];
			base64[base64.length - 1] = ENCODE_TABLE[64];
			break;
		default:
			break;
		}
		
        return base64;
	}
	
	/**
	 * After filtering, the length must be a multiple of 4, so every group read below is complete.
	 * A bad length, '=' in the first or second place of a group, or a third '=' without a fourth
	 * all return an empty array, the same result as empty input.
	 */
	public static byte[] decodeBase64(byte[] base64) {
		if (decodeBuffer == null) {
			decodeBuffer = new ByteArrayOutputStream();
		}
		decodeBuffer.reset();

		if (base64 == null || base64.length == 0) {
			return new byte[0];
		}
		base64 = filterBase64(base64);
		if (base64.length % 4 != 0) {
			return new byte[0];
		}
		byte b1 = 0;
		byte b2 = 0;
		byte b3 = 0;
		byte b4 = 0;
		int i = 0;
		while (i < base64.length) {
			if (i < base64.length) {
				b1 = base64[i++];
				if (!isBase64Char(b1)) {
					return new byte[0];
				}
			}
			if (i < base64.length) {
				b2 = base64[i++];
				if (!isBase64Char(b2)) {
					return new byte[0];
				}
			}
			if (i < base64.length) {
				b3 = base64[i++];
				if (!isBase64Char(b3)) {
					return new byte[0];
				}
			}
			if (i < base64.length) {
				b4 = base64[i++];
				if (!isBase64Char(b4)) {
					return new byte[0];
				}
			}
			if (b1 == ENCODE_TABLE[64] || b2 == ENCODE_TABLE[64]
					|| (b3 == ENCODE_TABLE[64] && b4 != ENCODE_TABLE[64])) {
				return new byte[0];
			}

			// Two pads decode to one byte and one pad to two. For "TWFu" the values 19, 22, 5 and
			// 46 give 77, 353 and 366, and write keeps only the low 8 bits: 'M', 'a', 'n'.
			if (b3 == ENCODE_TABLE[64]) {
				byte n1 = DECODE_TABLE[b1];
				byte n2 = DECODE_TABLE[b2];
				decodeBuffer.write((byte) (n1 << 2 | n2 >> 4));
			} else if (b4 == ENCODE_TABLE[64]) {
				byte n1 = DECODE_TABLE[b1];
				byte n2 = DECODE_TABLE[b2];
				byte n3 = DECODE_TABLE[b3];
				decodeBuffer.write((byte) (n1 << 2 | n2 >> 4));
				decodeBuffer.write((byte) (n2 << 4 | n3 >> 2));
			} else {
				byte n1 = DECODE_TABLE[b1];
				byte n2 = DECODE_TABLE[b2];
				byte n3 = DECODE_TABLE[b3];
				byte n4 = DECODE_TABLE[b4];
				decodeBuffer.write((byte) (n1 << 2 | n2 >> 4));
				decodeBuffer.write((byte) (n2 << 4 | n3 >> 2));
				decodeBuffer.write((byte) (n3 << 6 | n4));
			}
		}
		
		return decodeBuffer.toByteArray();
	}

	/**
	 * Copies alphabet bytes and '=' in their original order into an exactly sized array, dropping
	 * whitespace and any other byte.
	 */
	private static byte[] filterBase64(byte[] base64) {
		byte[] temp = new byte[base64.length];
		int index = 0;
		for (int i = 0; i < base64.length; i++) {
			if (isBase64Char(base64[i])) {
				temp[index++] = base64[i];
			}
		}
		byte[] ret = new byte[index];
		System.arraycopy(temp, 0, ret, 0, index);
		return ret;
	}
}
