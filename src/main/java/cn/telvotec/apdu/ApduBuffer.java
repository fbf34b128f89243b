/*
 * Builds a smart-card command (class, instruction, P1, P2, then Lc, data and an optional Le) in a
 * zero-filled array, starting at offset 0 or 2 depending on the card type. The list and header
 * overloads unbox their ArrayList<Byte> arguments and pass them to writeApduBytes or
 * writeApduBytesListLe. Those methods write the fields in order and then trim the array to exactly
 * the written length. Because of that trim, a later write longer than the previous one no longer
 * fits unless setBuffer first supplies a larger array.
 */
package cn.telvotec.apdu;

import java.util.ArrayList;
import java.util.Arrays;

public final class ApduBuffer {
  /**
   * Read only when sizing the first array; it is not updated when later writes trim the array.
   */
  private long size;
  private byte[] buffer;
  /**
   * Index of the class byte; bytes before it stay zero unless setBuffer replaces the array.
   */
  private int offset;

  public ApduBuffer(long size) {
    this(size, CardType.EID_SMART_CARD);
  }

  public ApduBuffer(long size, CardType cardType) {
    this.size = size;
    // TF cards keep two leading bytes before the APDU header
    switch (cardType) {
      case EID_TF:
        offset = 2;
        break;
      case EID_SMART_CARD:
        offset = 0;
    }

    // The array must hold offset + 4 + Lc + data bytes, or the writes throw
    // ArrayIndexOutOfBoundsException.
    buffer = new byte[(int) size];
    Arrays.fill(buffer, (byte) 0);
  }

  /**
   * Null elements in lc or data throw when unboxed.
   */
  public final void writeApduLists(byte cla, byte ins, byte p1, byte p2, ArrayList<Byte> lc, ArrayList<Byte> data) {
    byte[] lcBytes = new byte[lc.size()];
    for (int i = 0; i < lc.size(); i++) {
      lcBytes[i] = lc.get(i).byteValue();
    }

    writeApduBytesList(cla, ins, p1, p2, lcBytes, data);
  }

  public final void writeApduListsLe(byte cla, byte ins, byte p1, byte p2, ArrayList<Byte> lc, ArrayList<Byte> data, byte le) {
    byte[] lcBytes = new byte[lc.size()];
    for (int i = 0; i < lc.size(); i++) {
      lcBytes[i] = lc.get(i).byteValue();
    }

    writeApduBytesListLe(cla, ins, p1, p2, lcBytes, data, le);
  }

  /**
   * body is copied as given, so the caller supplies Lc, data and Le already encoded. For example,
   * offset 2 with 5 body bytes leaves an 11-byte array.
   */
  public final void writeApdu(byte cla, byte ins, byte p1, byte p2, byte[] body) {
    buffer[offset] = cla;
    buffer[offset + 1] = ins;
    buffer[offset + 2] = p1;
    buffer[offset + 3] = p2;

    for (int i = 0; i < body.length; i++) {
      buffer[offset + 4 + i] = body[i];
    }

    buffer = Arrays.copyOf(buffer, offset + 4 + body.length);
  }

  public final void writeApduBytesList(byte cla, byte ins, byte p1, byte p2, byte[] lc, ArrayList<Byte> data) {
    byte[] dataBytes = new byte[data.size()];

    for (int i = 0; i < data.size(); i++) {
      dataBytes[i] = data.get(i).byteValue();
    }

    writeApduBytes(cla, ins, p1, p2, lc, dataBytes);
  }

  /**
   * The Le byte needs no spare capacity: copyOf grows the array by one zero byte when it ends
   * right after the data.
   */
  public final void writeApduBytesListLe(byte cla, byte ins, byte p1, byte p2, byte[] lc, ArrayList<Byte> data, byte le) {
    int i = 0;
    buffer[offset] = cla;
    buffer[(offset + 1)] = ins;
    buffer[(offset + 2)] = p1;
    buffer[(offset + 3)] = p2;

    for (int k = 0; k < lc.length; k++) {
      buffer[(offset + 4 + k)] = lc[k];
    }

    for (; i < data.size(); i++) {
      buffer[(offset + 4 + lc.length + i)] = data.get(i).byteValue();
    }

    int length;
    // The Le byte comes after the header, lc and data. For example, offset 0, 3 lc bytes and 2
    // data bytes give length = 10, with Le at index 9.
    length = offset + 4 + lc.length + data.size() + 1;
    buffer = Arrays.copyOf(buffer, length);
    buffer[(length - 1)] = le;
  }

  public final void writeApduBytes(byte cla, byte ins, byte p1, byte p2, byte[] lc, byte[] data) {
    int i = 0;

    buffer[offset] = cla;
    buffer[offset + 1] = ins;
    buffer[offset + 2] = p1;
    buffer[offset + 3] = p2;

    for (int k = 0; k < lc.length; k++) {
      buffer[offset + 4 + k] = lc[k];
    }

    for (; i < data.length; i++) {
      buffer[offset + 4 + lc.length + i] = data[i];
    }

    buffer = Arrays.copyOf(buffer, offset + 4 + lc.length + data.length);
  }

  public final void setBufferFromList(ArrayList<Byte> list) {
    byte[] bytes = new byte[list.size()];

    for (int i = 0; i < list.size(); i++) {
      bytes[i] = list.get(i);
    }

    setBuffer(bytes);
  }

  /**
   * Copies the input, so later changes to the caller's array don't reach this buffer; offset is
   * not applied to it.
   */
  public final void setBuffer(byte[] bytes) {
    buffer = Arrays.copyOf(bytes, bytes.length);
  }

  /**
   * Reads only header[0] to header[3], so the header needs at least four bytes.
   */
  public final void writeHeaderApdu(byte[] header, ArrayList<Byte> lc, ArrayList<Byte> data) {
    writeApduLists(header[0], header[1], header[2], header[3], lc, data);
  }

  public final void writeHeaderApduLe(byte[] header, ArrayList<Byte> lc, ArrayList<Byte> data, byte le) {
    writeApduListsLe(header[0], header[1], header[2], header[3], lc, data, le);
  }

  /**
   * Returns the live array, so changes made by the caller change this buffer.
   */
  public final byte[] getBuffer() {
    return buffer;
  }

  public static enum CardType {
    EID_TF, EID_SMART_CARD;

    public static CardType[] getAll() {
      return values().clone();
    }
  }
}
