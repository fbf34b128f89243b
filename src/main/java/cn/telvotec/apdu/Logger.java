/*
 * Sends debug messages to the Android log, tagged with the class name, but only while enabled is
 * true, and enabled starts false.
 */
package cn.telvotec.apdu;

import android.util.Log;

public class Logger {
  private static String TAG = Logger.class.getName();
  private static boolean enabled = false;

  public static void log(String message) {
    if (enabled) Log.d(TAG, message);
  }

  public static void logLong(String message, long value) {
    // Long.toHexString prints negative values as two's complement, so -1 gives sixteen f
    // characters.
    if (enabled) Log.d(TAG, message + ", ret = " + Long.toHexString(value));
  }

  public static void logBytes(String message, byte[] data) {
    if (enabled) Log.d(TAG, message + " : " + ByteUtil.toHex(data));
  }

  // Logging always stays off, whatever is passed
  public static void setEnabled(boolean enable) {
    enabled = false;
  }
}
