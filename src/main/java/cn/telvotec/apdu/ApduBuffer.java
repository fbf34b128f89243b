package cn.telvotec.apdu;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds one command APDU: four header bytes at offset, then data, then any trailing bytes. Each
 * write trims the array to exactly what it wrote.
 */
public final class ApduBuffer {
  private long size;
  private byte[] buffer;
  private int offset;

  public ApduBuffer(long paramLong) {
    this(paramLong, CardType.EID_SMART_CARD);
  }

  /**
   * A null card type makes the switch throw NullPointerException.
   */
  public ApduBuffer(long paramLong, CardType paramCardType) {
    size = paramLong;
    // TF cards keep two leading bytes before the APDU header
    switch (paramCardType) {
      case EID_TF:
        // Nothing here writes the two prefix bytes, so they stay 0 unless setBuffer replaces the
        // array.
        offset = 2;
        break;
      case EID_SMART_CARD:
        offset = 0;
    }

    // The size is cast to int. It must cover offset + 4 + every payload byte of the next write, or
    // that write throws ArrayIndexOutOfBoundsException.
    buffer = new byte[(int) size];
    Arrays.fill(buffer, (byte) 0);
  }

  public final void writeApduLists(byte paramByte1, byte paramByte2, byte paramByte3, byte paramByte4, ArrayList<Byte> paramArrayList1, ArrayList<Byte> paramArrayList2) {
    byte[] arrayOfByte = new byte[paramArrayList1.size()];
    for (int i = 0; i < paramArrayList1.size(); i++) {
      arrayOfByte[i] = ((Byte) paramArrayList1.get(i)).byteValue();
    }

    writeApduBytesList(paramByte1, paramByte2, paramByte3, paramByte4, arrayOfByte, paramArrayList2);
  }

  public final void writeApduListsLe(byte paramByte1, byte paramByte2, byte paramByte3, byte paramByte4, ArrayList<Byte> paramArrayList1, ArrayList<Byte> paramArrayList2, byte paramByte5) {
    byte[] arrayOfByte = new byte[paramArrayList1.size()];
    for (int i = 0; i < paramArrayList1.size(); i++) {
      arrayOfByte[i] = ((Byte) paramArrayList1.get(i)).byteValue();
    }

    writeApduBytesListLe(paramByte1, paramByte2, paramByte3, paramByte4, arrayOfByte, paramArrayList2, paramByte5);
  }

  public final void writeApdu(byte paramByte1, byte paramByte2, byte paramByte3, byte paramByte4, byte[] paramArrayOfByte) {
    buffer[offset] = paramByte1;
    buffer[offset + 1] = paramByte2;
    buffer[offset + 2] = paramByte3;
    buffer[offset + 3] = paramByte4;

    for (int i = 0; i < paramArrayOfByte.length; i++) {
      buffer[offset + 4 + i] = paramArrayOfByte[i];
    }

    // Trimming also shrinks the capacity. A later write on the same instance fits only if it is no
    // longer than this one.
    buffer = Arrays.copyOf(buffer, offset + 4 + paramArrayOfByte.length);
  }

  public final void writeApduBytesList(byte paramByte1, byte paramByte2, byte paramByte3, byte paramByte4, byte[] paramArrayOfByte, ArrayList<Byte> paramArrayList) {
    byte[] arrayOfByte = new byte[paramArrayList.size()];

    for (int i = 0; i < paramArrayList.size(); i++) {
      arrayOfByte[i] = ((Byte) paramArrayList.get(i)).byteValue();
    }

    writeApduBytes(paramByte1, paramByte2, paramByte3, paramByte4, paramArrayOfByte, arrayOfByte);
  }

  public final void writeApduBytesListLe(byte paramByte1, byte paramByte2, byte paramByte3, byte paramByte4, byte[] paramArrayOfByte, ArrayList<Byte> paramArrayList, byte paramByte5) {
    int i = 0;
    buffer[offset] = paramByte1;
    buffer[(offset + 1)] = paramByte2;
    buffer[(offset + 2)] = paramByte3;
    buffer[(offset + 3)] = paramByte4;

    for (int k = 0; k < paramArrayOfByte.length; k++) {
      buffer[(offset + 4 + k)] = paramArrayOfByte[k];
    }

    for (; i < paramArrayList.size(); i++) {
      buffer[(offset + 4 + paramArrayOfByte.length + i)] = ((Byte) paramArrayList.get(i)).byteValue();
    }

    int j;
    // The Le byte comes after the header, the data and the list. For example, offset 0, 3 data
    // bytes and 2 list bytes give j = 10, with Le at index 9.
    j = offset + 4 + paramArrayOfByte.length + paramArrayList.size() + 1;
    buffer = Arrays.copyOf(buffer, j);
    // Le is stored after the resize, so it always lands in the last byte.
    buffer[(j - 1)] = paramByte5;
  }

  public final void writeApduBytes(byte paramByte1, byte paramByte2, byte paramByte3, byte paramByte4, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2) {
    int i = 0;

    buffer[offset] = paramByte1;
    buffer[offset + 1] = paramByte2;
    buffer[offset + 2] = paramByte3;
    buffer[offset + 3] = paramByte4;

    for (int k = 0; k < paramArrayOfByte1.length; k++) {
      buffer[offset + 4 + k] = paramArrayOfByte1[k];
    }

    for (; i < paramArrayOfByte2.length; i++) {
      buffer[offset + 4 + paramArrayOfByte1.length + i] = paramArrayOfByte2[i];
    }

    buffer = Arrays.copyOf(buffer, offset + 4 + paramArrayOfByte1.length + paramArrayOfByte2.length);
  }

  public final void setBufferFromList(ArrayList<Byte> paramArrayList) {
    byte[] arrayOfByte = new byte[paramArrayList.size()];

    for (int i = 0; i < paramArrayList.size(); i++) {
      arrayOfByte[i] = ((Byte) paramArrayList.get(i));
    }

    setBuffer(arrayOfByte);
  }

  public final void setBuffer(byte[] paramArrayOfByte) {
    // Copies the input, so later changes to the caller's array do not reach this buffer. The
    // card-type offset no longer applies to the result.
    buffer = Arrays.copyOf(paramArrayOfByte, paramArrayOfByte.length);
  }

  public final void writeHeaderApdu(byte[] paramArrayOfByte, ArrayList<Byte> paramArrayList1, ArrayList<Byte> paramArrayList2) {
    // The header array needs at least 4 bytes.
    writeApduLists(paramArrayOfByte[0], paramArrayOfByte[1], paramArrayOfByte[2], paramArrayOfByte[3], paramArrayList1, paramArrayList2);
  }

  public final void writeHeaderApduLe(byte[] paramArrayOfByte, ArrayList<Byte> paramArrayList1, ArrayList<Byte> paramArrayList2, byte paramByte) {
    writeApduListsLe(paramArrayOfByte[0], paramArrayOfByte[1], paramArrayOfByte[2], paramArrayOfByte[3], paramArrayList1, paramArrayList2, paramByte);
  }

  public final byte[] getBuffer() {
    // Returns the internal array itself, not a copy.
    return buffer;
  }

  public static enum CardType {
    EID_TF, EID_SMART_CARD;

    public static CardType[] getAll() {
      return values().clone();
    }
  }
}
