/*
 * Converts between byte arrays, boxed byte lists, hex strings and integers, for building and
 * reading command fields. All helpers are static and keep no state. Hex encoding looks up each
 * nibble in HEX_CHARS, and hexToBytes accepts either letter case. Byte order differs between the
 * helpers: intToByteList, bytesToUnsignedShort and bytesToShort are big-endian, while intToBytes
 * and bytesToIntLe are little-endian.
 */
package cn.telvotec.apdu;

import java.util.ArrayList;
import java.util.Locale;

public final class ByteUtil {
  /**
   * Indexed by a nibble value from 0 to 15, so it needs exactly 16 entries.
   */
  private static final byte[] HEX_CHARS = {
          48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70
  };

  public static String toHex(byte[] data) {
    // Null or empty input gives an empty string instead of throwing.
    return data != null && data.length > 0 ? toHex(data, data.length) : "";
  }

  /**
   * Each byte becomes two hex characters, high nibble first. The result is always 2 * length
   * characters long.
   */
  public static String toHex(byte[] data, int length) {
    int count = 0;

    if ((data == null) || (data.length <= 0)) return "";

    byte[] hex = new byte[length * 2];

    int j = 0;
    int dataLength = data.length;
    int pos = 0;

    for (; j < dataLength; j++) {
      byte b = data[j];

      // A length below data.length converts only a prefix. For example, three bytes with length 2
      // give four characters.
      if (count >= length) break;

      count++;

      // Masking maps negative bytes to 0..255, so both nibble indexes stay within the table. For
      // example, -1 becomes 255, with nibbles 15 and 15.
      int value = b & 0xFF;
      hex[(pos++)] = HEX_CHARS[(value >>> 4)];
      hex[(pos++)] = HEX_CHARS[(value & 0xF)];
    }

    return new String(hex);
  }

  // Big-endian bytes of the low byteCount bytes of value
  public static ArrayList<Byte> intToByteList(int value, int byteCount) {
    ArrayList<Byte> list = new ArrayList();

    for (int i = 0; i < byteCount; i++) {
      // For example, value 0x1234 with byteCount 3 shifts by 16, 8 and 0, giving 0x00, 0x12, 0x34.
      byte b = (byte) (value >> 8 * (byteCount - i - 1));
      list.add(b);
    }

    return list;
  }

  public static boolean equalsPrefix(byte[] first, byte[] second, int length) {
    // Compares only up to the shorter length, so an array that matches the start of a longer one
    // counts as equal. A length of 0 or less returns true.
    int shorter = first.length < second.length ? first.length : second.length;

    if (length >= shorter) {
      length = shorter;
    }

    for (int j = 0; j < length; j++) {
      if (first[j] != second[j]) return false;
    }

    return true;
  }

  // Little-endian 4-byte encoding
  public static byte[] intToBytes(int value) {
    byte[] bytes = new byte[4];

    for (int i = 0; i < bytes.length; i++) {
      // For example, 0x01020304 gives 04 03 02 01; each step keeps only the low 8 bits.
      bytes[i] = new Integer(value & 0xFF).byteValue();
      value >>= 8;
    }

    return bytes;
  }

  public static byte[] hexToBytes(String hex) {
    // An odd length drops the last character, because the length is halved with integer division.
    // For example, "0aF" gives the single byte 0x0A.
    hex = hex.toUpperCase(Locale.US);

    char[] chars = hex.toCharArray();

    byte[] bytes = new byte[hex.length() / 2];

    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) ("0123456789ABCDEF".indexOf(chars[(i * 2)]) * 16 + "0123456789ABCDEF".indexOf(chars[(i * 2 + 1)]));
    }

    return bytes;
  }

  public static byte[] listToBytes(ArrayList<Byte> list) {
    int size = list.size();

    byte[] bytes = new byte[size];

    for (int j = 0; j < size; j++) {
      Byte element = list.get(j);

      // A null element leaves 0 at that index instead of throwing.
      if (element != null) {
        bytes[j] = element.byteValue();
      }
    }

    return bytes;
  }

  public static int bytesToIntLe(byte[] data) {
    int value = 0;
    if (data == null) {
      throw new IllegalArgumentException("parameter b is null");
    }

    for (int j = 0; j < data.length; j++) {
      // The first byte is the least significant; for example, {0x34, 0x12} gives 0x1234.
      value |= (data[j] & 0xFF) << (j << 3);
    }

    return value;
  }

  // Swaps the first two bytes into a list
  public static ArrayList<Byte> reverseToByteList(byte[] data, int length) {
    ArrayList<Byte> list = new ArrayList();
    byte[] swapped = new byte[2];

    // data needs at least two bytes; for example, {0x12, 0x34} gives [0x34, 0x12].
    for (int i = 0; i < 2; i++) {
      swapped[(1 - i)] = data[i];
    }

    for (int i = 0; i < 2; i++) {
      list.add(new Byte(swapped[i]));
    }

    return list;
  }

  public static boolean isDigits(String text) {
    // An empty string returns true, and Character.isDigit also accepts non-ASCII Unicode digits.
    for (int i = 0; i < text.length(); i++) {
      if (!Character.isDigit(text.charAt(i))) return false;

    }

    return true;
  }

  // Big-endian unsigned value of the first two bytes
  public static int bytesToUnsignedShort(byte[] data) {
    int value = 0;

    for (int j = 1; j >= 0; j--) {
      // For example, {0x01, 0xFF} gives 255 from index 1 plus 1 << 8 from index 0, which is 511.
      int unsigned = data[j] < 0 ? data[j] + 256 : data[j];

      value += (unsigned << (1 - j) * 8);
    }

    return value;
  }

  public static short bytesToShort(byte[] data) {
    // This is the signed counterpart: {0xFF, 0xFE} gives -2, where bytesToUnsignedShort gives
    // 65534.
    return (short) (0xFF & data[1] | (0xFF & data[0]) << 8);
  }

  public static ArrayList<Byte> toByteList(byte[] data) {
    ArrayList<Byte> list = null;

    // Null input gives null rather than an empty list, so callers must check.
    if (data == null) {
      list = null;
    } else {
      list = new ArrayList();

      for (int i = 0; i < data.length; i++) {
        list.add(data[i]);
      }
    }

    return list;
  }
}
