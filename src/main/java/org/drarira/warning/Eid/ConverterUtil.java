/*
 * Converts bytes to single-line Base64 with the platform encoder; padding is kept because only
 * NO_WRAP is set.
 */
package org.drarira.warning.Eid;

import android.util.Base64;

/**
 * 数据格式转换
 */
public class ConverterUtil {

	/** BASE64编码 (不换行) */
	public static String getBASE64(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
