/*
 * Encodes bytes as lowercase hex, two characters per byte, so {0x0f, (byte) 0xa0} gives "0fa0".
 */
package org.quademex.core.util;

import com.google.common.io.BaseEncoding;

public class Hex {

	public static String encodeHexString(byte[] data) {
		return BaseEncoding.base16().lowerCase().encode(data);
	}

}
