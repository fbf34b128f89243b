package cn.telvotec.apdu;

import android.util.Log;

/**
 * Messages go to android.util.Log at debug level, tagged with this class name, only while enabled
 * is true.
 */
public class Logger {
  private static String TAG = Logger.class.getName();
  private static boolean enabled = false;

  public static void log(String paramString) {
    if (enabled) Log.d(TAG, paramString);
  }

  public static void logLong(String paramString, long paramLong) {
    // The value is printed as hex without leading zeros, e.g. 255 becomes "ff".
    if (enabled) Log.d(TAG, paramString + ", ret = " + Long.toHexString(paramLong));
  }

  public static void logBytes(String paramString, byte[] paramArrayOfByte) {
    if (enabled) Log.d(TAG, paramString + " : " + ByteUtil.toHex(paramArrayOfByte));
  }

  // Logging always stays off, whatever is passed
  public static void setEnabled(boolean paramBoolean) {
    enabled = false;
  }
}
