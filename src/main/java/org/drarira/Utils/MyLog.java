/*
 * Thin wrapper over android.util.Log: each of the five methods logs at its own level under the
 * single tag held in Tag. The message is built as class name, a colon, then the content, e.g.
 * d("Main", "start") logs "Main:start".
 */
package org.drarira.Utils;

import android.util.Log;

/**
 * Log工具类
 * 
 * 
 */
public class MyLog {

	private static String Tag = "ceshi";

	public static void d(String ClassName, String Content) {

		Log.d(Tag, ClassName + ":" + Content);
	}
	public static void v(String ClassName, String Content) {

		Log.v(Tag, ClassName + ":" + Content);
	}
	public static void i(String ClassName, String Content) {

		Log.i(Tag, ClassName + ":" + Content);
	}

	public static void e(String ClassName, String Content) {

		Log.e(Tag, ClassName + ":" + Content);
	}

	public static void w(String ClassName, String Content) {

		Log.w(Tag, ClassName + ":" + Content);
	}
}
