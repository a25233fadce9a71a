/*
 * Emptiness checks that accept null. A string of spaces counts as not empty.
 */
package org.quademex.core.util;

public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean notEmpty(String str) {
		return !isEmpty(str);
	}

}
