package cn.telvotec.apdu;

import java.util.ArrayList;
import java.util.Locale;

public final class ByteUtil {
  private static final byte[] HEX_CHARS = {
          48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70
  };

  public static String toHex(byte[] paramArrayOfByte) {
    return paramArrayOfByte != null && paramArrayOfByte.length > 0 ? toHex(paramArrayOfByte, paramArrayOfByte.length) : "";
  }

  /**
   * Each byte becomes two hex characters, high nibble first. The result is always 2 * paramInt
   * characters long.
   */
  public static String toHex(byte[] paramArrayOfByte, int paramInt) {
    int i = 0;

    if ((paramArrayOfByte == null) || (paramArrayOfByte.length <= 0)) return "";

    byte[] arrayOfByte = new byte[paramInt * 2];

    int j = 0;
    int k = paramArrayOfByte.length;
    int m = 0;

    for (; j < k; j++) {
      byte b = paramArrayOfByte[j];

      if (i >= paramInt) break;

      i++;

      // Masking keeps negative bytes within table indexes 0..15.
      int n = b & 0xFF;
      arrayOfByte[(m++)] = HEX_CHARS[(n >>> 4)];
      arrayOfByte[(m++)] = HEX_CHARS[(n & 0xF)];
    }

    return new String(arrayOfByte);
  }

  // Big-endian bytes of the low paramInt2 bytes of paramInt1
  public static ArrayList<Byte> intToByteList(int paramInt1, int paramInt2) {
    ArrayList<Byte> localObject = new ArrayList();

    for (int i = 0; i < paramInt2; i++) {
      // For example, intToByteList(0x1234, 2) gives [0x12, 0x34].
      byte b = (byte) (paramInt1 >> 8 * (paramInt2 - i - 1));
      localObject.add(b);
    }

    return (ArrayList<Byte>) localObject;
  }

  public static boolean equalsPrefix(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, int paramInt) {
    // Compares only up to the shorter length, so an array that matches the start of a longer one
    // counts as equal. A paramInt of 0 or less returns true.
    int i = paramArrayOfByte1.length < paramArrayOfByte2.length ? paramArrayOfByte1.length : paramArrayOfByte2.length;

    if (paramInt >= i) {
      paramInt = i;
    }

    for (int j = 0; j < paramInt; j++) {
      if (paramArrayOfByte1[j] != paramArrayOfByte2[j]) return false;
    }

    return true;
  }

  // Little-endian 4-byte encoding
  public static byte[] intToBytes(int paramInt) {
    byte[] localObject = new byte[4];

    for (int i = 0; i < localObject.length; i++) {
      // For example, 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
      localObject[i] = new Integer(paramInt & 0xFF).byteValue();
      paramInt >>= 8;
    }

    return localObject;
  }

  public static byte[] hexToBytes(String paramString) {
    // An odd trailing character is dropped. A non-hex character makes indexOf return -1, which
    // yields a wrong byte with no error.
    paramString = paramString.toUpperCase(Locale.US);

    char[] arrayOfChar = paramString.toCharArray();

    byte[] arrayOfByte = new byte[paramString.length() / 2];

    for (int i = 0; i < arrayOfByte.length; i++) {
      arrayOfByte[i] = (byte) ("0123456789ABCDEF".indexOf(arrayOfChar[(i * 2)]) * 16 + "0123456789ABCDEF".indexOf(arrayOfChar[(i * 2 + 1)]));
    }

    return arrayOfByte;
  }

  public static byte[] listToBytes(ArrayList<Byte> paramArrayList) {
    int i = paramArrayList.size();

    byte[] localObject = new byte[i];

    for (int j = 0; j < i; j++) {
      Byte localByte = (Byte) paramArrayList.get(j);

      // A null element leaves 0 at its position.
      if (localByte != null) {
        localObject[j] = localByte.byteValue();
      }
    }

    return localObject;
  }

  public static int bytesToIntLe(byte[] paramArrayOfByte) {
    int i = 0;
    if (paramArrayOfByte == null) {
      throw new IllegalArgumentException("parameter b is null");
    }

    for (int j = 0; j < paramArrayOfByte.length; j++) {
      // For example, {0x01, 0x02} gives 0x0201. Int shifts use the distance mod 32, so a fifth
      // byte folds back into bits 0..7.
      i |= (paramArrayOfByte[j] & 0xFF) << (j << 3);
    }

    return i;
  }

  // Swaps the first two bytes into a list
  public static ArrayList<Byte> reverseToByteList(byte[] paramArrayOfByte, int paramInt) {
    ArrayList<Byte> localObject = new ArrayList();
    byte[] arrayOfByte = new byte[2];

    // Needs at least 2 bytes. For example, {0x12, 0x34} gives [0x34, 0x12].
    for (int i = 0; i < 2; i++) {
      arrayOfByte[(1 - i)] = paramArrayOfByte[i];
    }

    for (int i = 0; i < 2; i++) {
      localObject.add(new Byte(arrayOfByte[i]));
    }

    return (ArrayList<Byte>) localObject;
  }

  public static boolean isDigits(String paramString) {
    // An empty string returns true. Character.isDigit also accepts non-ASCII digits.
    for (int i = 0; i < paramString.length(); i++) {
      if (!Character.isDigit(paramString.charAt(i))) return false;

    }

    return true;
  }

  // Big-endian unsigned value of the first two bytes
  public static int bytesToUnsignedShort(byte[] paramArrayOfByte) {
    int i = 0;

    for (int j = 1; j >= 0; j--) {
      // For example, {0x01, 0xFF} gives 511.
      int k = paramArrayOfByte[j] < 0 ? paramArrayOfByte[j] + 256 : paramArrayOfByte[j];

      i += (k << (1 - j) * 8);
    }

    return i;
  }

  public static short bytesToShort(byte[] paramArrayOfByte) {
    // The result is signed, so {0xFF, 0xFE} gives -2.
    return (short) (0xFF & paramArrayOfByte[1] | (0xFF & paramArrayOfByte[0]) << 8);
  }

  public static ArrayList<Byte> toByteList(byte[] paramArrayOfByte) {
    ArrayList<Byte> localObject = null;

    // Null input returns null, not an empty list.
    if (paramArrayOfByte == null) {
      localObject = null;
    } else {
      localObject = new ArrayList();

      for (int i = 0; i < paramArrayOfByte.length; i++) {
        localObject.add(paramArrayOfByte[i]);
      }
    }

    return (ArrayList<Byte>) localObject;
  }
}
