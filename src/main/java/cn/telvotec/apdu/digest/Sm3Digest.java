package cn.telvotec.apdu.digest;

/**
 * SM3 hash working on 32-bit words held in longs.
 */
public final class Sm3Digest {
  /**
   * Initial chaining values, set by init. They are read only while blockCount is 0; after that,
   * chainState carries the value.
   */
  private int[] state = new int[8];
  /**
   * tConstLow is used in rounds 0..15 and tConstHigh in rounds 16..63, each rotated left by the
   * round index.
   */
  private int tConstLow = 2043430169;
  private int tConstHigh = 2055708042;
  /**
   * Holds the fewer than 64 input bytes not yet compressed. bufferLength counts them.
   */
  private byte[] buffer = new byte[64];
  private int bufferLength = 0;
  private long[] chainState = new long[8];
  /**
   * Number of 64-byte blocks compressed so far. processBlock uses it to compute the total message
   * length.
   */
  private int blockCount = 0;

  private long p0(long paramLong) {
    // Words are kept in longs masked to 32 bits, so sums and shifts behave as unsigned.
    long l1 = paramLong & 0xFFFFFFFFL;

    long l2 = rotateLeft(l1, 9) ^ l1;

    long l3 = rotateLeft(l1, 17) ^ l2;

    return l3 & 0xFFFFFFFFL;
  }

  // 32-bit rotate left of the low word
  private long rotateLeft(long paramLong1, long paramLong2) {
    long l1 = paramLong1;
    long l2 = paramLong2;

    l1 &= 4294967295L;
    l2 &= 4294967295L;

    // Shifting by l2 % 32 makes a rotation by 0 return the input unchanged. For example, rotating
    // 0x80000001 left by 1 gives 0x00000003.
    long l4 = l1 << (int) (l2 % 32L) & 0xFFFFFFFFL;

    long l3 = l1 & 0xFFFFFFFFL;
    l2 = 32L - l2 & 0xFFFFFFFFL;

    if (l3 >= 0L) l4 |= (l3 >> (int) (l2 % 32L) & 0xFFFFFFFFL);
    else {
      l4 |= ((l3 >> (int) l2) + (2L << (int) ~l2 & 0xFFFFFFFFL) & 0xFFFFFFFFL);
    }

    return l4;
  }

  private long ff0(long paramLong1, long paramLong2, long paramLong3) {
    return (paramLong1 ^ paramLong2 ^ paramLong3) & 0xFFFFFFFFL;
  }

  // Pads the remaining bytes and compresses them into the 32-byte result
  private boolean processBlock(byte[] paramArrayOfByte, int paramInt, byte[] paramArrayOfByte1) {
    if ((paramArrayOfByte == null) && (paramInt != 0)) return false;

    int m = 0;
    // Total message length in bytes is the compressed blocks times 64 plus this tail. l1 is that
    // length in bits.
    long i = ((long) this.blockCount << 6) + paramInt;
    long[] arrayOfLong1 = new long[8];

    long l1 = i << 3;

    byte[] arrayOfByte1 = new byte[8];

    byte[] arrayOfByte2;
    // padding bytes so that the bit length reaches 448 mod 512
    if (l1 < 448L) {
      int n = (int) (448L - l1);
      m = n >> 3;
    } else {
      // When the tail fills 448..512 bits, padding runs into the next block. For example, a
      // 60-byte message gives l1 = 480, m = 60 and j = 128, which is two blocks.
      if (l1 <= 512L) {
        int n = (int) (512L - l1);
        n += 448;
        m = n >> 3;
      } else {
        // Whole blocks add nothing mod 512, so l2 is just the tail's bit count.
        long l2 = l1 % 512L;
        if (l2 < 448L) {
          int n = (int) (448L - l2);
          m = n >> 3;
        } else {
          int n = (int) (512L - l2);
          n += 448;
          m = n >> 3;
        }
      }
    }

    arrayOfByte2 = new byte[m];
    int j = m + paramInt + 8;

    byte[] arrayOfByte3 = new byte[j];

    // Padding starts with a single 1 bit (0x80); every other padding byte stays 0.
    arrayOfByte2[0] = (byte) Byte.MIN_VALUE;

    // The message length in bits closes the input as a 64-bit big-endian number. For example, 3
    // bytes give l1 = 24, m = 53 and j = 64, one block.
    arrayOfByte1[0] = ((byte) (int) (l1 >> 56 & 0xFF));
    arrayOfByte1[1] = ((byte) (int) (l1 >> 48 & 0xFF));
    arrayOfByte1[2] = ((byte) (int) (l1 >> 40 & 0xFF));
    arrayOfByte1[3] = ((byte) (int) (l1 >> 32 & 0xFF));
    arrayOfByte1[4] = ((byte) (int) (l1 >> 24 & 0xFF));
    arrayOfByte1[5] = ((byte) (int) (l1 >> 16 & 0xFF));
    arrayOfByte1[6] = ((byte) (int) (l1 >> 8 & 0xFF));
    arrayOfByte1[7] = ((byte) (int) (l1 & 0xFF));

    if (paramInt != 0) System.arraycopy(paramArrayOfByte, 0, arrayOfByte3, 0, paramInt);

    System.arraycopy(arrayOfByte2, 0, arrayOfByte3, paramInt, m);

    System.arraycopy(arrayOfByte1, 0, arrayOfByte3, paramInt + m, 8);
    // Continues from chainState when update has already compressed blocks. Otherwise it starts
    // from the initial values.
    if (this.blockCount != 0)
      for (int k = 0; k < 8; k++) {
        arrayOfLong1[k] = this.chainState[k];
      }
    else {
      for (int k = 0; k < 8; k++)
        arrayOfLong1[k] = this.state[k];
    }
    int k = 0;
    while (k < j) {
      long[] arrayOfLong2 = new long[68];

      long[] arrayOfLong3 = new long[64];

      // Splits each 64-byte block into 16 big-endian words. j is always a multiple of 64, so k
      // never reads past the array.
      for (int i1 = 0; i1 < 16; i1++) {
        arrayOfLong2[i1] = (arrayOfByte3[k] & 0xFFL) << 24 | (arrayOfByte3[(k + 1)] & 0xFFL) << 16 | (arrayOfByte3[(k + 2)] & 0xFFL) << 8 | arrayOfByte3[(k + 3)] & 0xFFL;

        k += 4;
      }

      // Expands the block to 68 words. Each new word depends on the five earlier ones shown.
      for (int i1 = 16; i1 < 68; i1++) {
        arrayOfLong2[i1] = (p1(arrayOfLong2[(i1 - 16)] ^ arrayOfLong2[(i1 - 9)] ^ rotateLeft(arrayOfLong2[(i1 - 3)], 15L)) ^ rotateLeft(arrayOfLong2[(i1 - 13)], 7L) ^ arrayOfLong2[(i1 - 6)]) & 0xFFFFFFFFL;
      }

      for (int i1 = 0; i1 < 64; i1++) {
        // The second schedule W'[i] = W[i] ^ W[i+4] needs indexes up to 67, hence 68 words above.
        arrayOfLong3[i1] = (arrayOfLong2[i1] ^ arrayOfLong2[(i1 + 4)]);
      }

      long l3 = arrayOfLong1[0];
      long l4 = arrayOfLong1[1];
      long l5 = arrayOfLong1[2];
      long l6 = arrayOfLong1[3];
      long l7 = arrayOfLong1[4];
      long l8 = arrayOfLong1[5];
      long l9 = arrayOfLong1[6];
      long l10 = arrayOfLong1[7];

      // Rounds 0..15 use the XOR functions ff0 and gg0. Rounds 16..63 switch to ff1 and gg1.
      for (int i1 = 0; i1 < 16; i1++) {
        long l11 = rotateLeft(l3, 12L);

        // These sums can exceed 32 bits. rotateLeft masks its input first, so only the low word
        // counts.
        long l12 = rotateLeft(l11 + l7 + rotateLeft(this.tConstLow, i1), 7L);

        long l13 = l6 + ff0(l3, l4, l5);
        l13 += (l11 ^ l12);
        l13 += arrayOfLong3[i1];

        long l14 = gg0(l7, l8, l9);
        l14 += l10;
        l14 += l12;
        l14 += arrayOfLong2[i1];

        l10 = l9;
        l9 = rotateLeft(l8, 19L);
        l8 = l7;
        l7 = p0(l14);
        l6 = l5;
        l5 = rotateLeft(l4, 9L);
        l4 = l3;
        l3 = l13;
      }

      for (int i1 = 16; i1 < 64; i1++) {
        long l11 = rotateLeft(l3, 12L);

        long l12 = rotateLeft(l11 + l7 + rotateLeft(this.tConstHigh, i1), 7L);

        long l13 = l6 + ff1(l3, l4, l5);
        l13 += (l11 ^ l12);
        l13 += arrayOfLong3[i1];

        long l14 = gg1(l7, l8, l9);
        l14 += l10;
        l14 += l12;
        l14 += arrayOfLong2[i1];

        l10 = l9;
        l9 = rotateLeft(l8, 19L);
        l8 = l7;
        l7 = p0(l14);
        l6 = l5;
        l5 = rotateLeft(l4, 9L);
        l4 = l3;
        l3 = l13;
      }

      // Feed-forward: the new chaining value is the old one XORed with the round output.
      arrayOfLong1[0] ^= l3;
      arrayOfLong1[1] ^= l4;
      arrayOfLong1[2] ^= l5;
      arrayOfLong1[3] ^= l6;
      arrayOfLong1[4] ^= l7;
      arrayOfLong1[5] ^= l8;
      arrayOfLong1[6] ^= l9;
      arrayOfLong1[7] ^= l10;
    }

    // Writes 32 bytes in big-endian word order. paramArrayOfByte1 needs at least 32 bytes.
    for (int i2 = 0; i2 < 32; i2 += 4) {
      paramArrayOfByte1[i2] = ((byte) (int) ((arrayOfLong1[(i2 / 4)] & 0xFF000000) >> 24));
      paramArrayOfByte1[(i2 + 1)] = ((byte) (int) ((arrayOfLong1[(i2 / 4)] & 0xFF0000) >> 16));
      paramArrayOfByte1[(i2 + 2)] = ((byte) (int) ((arrayOfLong1[(i2 / 4)] & 0xFF00) >> 8));
      paramArrayOfByte1[(i2 + 3)] = ((byte) (int) (arrayOfLong1[(i2 / 4)] & 0xFF));
    }

    return true;
  }

  private long p1(long paramLong) {
    long l1 = paramLong & 0xFFFFFFFFL;

    long l2 = rotateLeft(l1, 15L) ^ l1;

    long l3 = rotateLeft(l1, 23L) ^ l2;

    return l3 & 0xFFFFFFFFL;
  }

  private long ff1(long paramLong1, long paramLong2, long paramLong3) {
    paramLong1 &= 4294967295L;
    paramLong2 &= 4294967295L;
    paramLong3 &= 4294967295L;

    return paramLong1 & paramLong3 | paramLong1 & paramLong2 | paramLong2 & paramLong3;
  }

  private long gg0(long paramLong1, long paramLong2, long paramLong3) {
    return (paramLong1 & 0xFFFFFFFFL ^ paramLong2 & 0xFFFFFFFFL ^ paramLong3 & 0xFFFFFFFFL) & 0xFFFFFFFFL;
  }

  private long gg1(long paramLong1, long paramLong2, long paramLong3) {
    paramLong1 &= 4294967295L;
    paramLong2 &= 4294967295L;
    paramLong3 &= 4294967295L;

    return (paramLong1 & paramLong2 | ~paramLong1 & paramLong3) & 0xFFFFFFFFL;
  }

  /**
   * Must run before the first update. chainState is not cleared, but it is ignored while
   * blockCount is 0.
   */
  public final void init() {
    state[0] = 1937774191;
    state[1] = 1226093241;
    state[2] = 388252375;
    state[3] = -628488704;
    state[4] = -1452330820;
    state[5] = 372324522;
    state[6] = -477237683;
    state[7] = -1325724082;

    this.blockCount = 0;

    byte[] arrayOfByte = new byte[64];
    // Copying a fresh zero array clears any stale tail bytes.
    System.arraycopy(arrayOfByte, 0, buffer, 0, arrayOfByte.length);

    this.bufferLength = 0;
  }

  // Compresses all complete 64-byte blocks and keeps the remainder buffered
  public final void update(byte[] paramArrayOfByte) {
    if (paramArrayOfByte == null) return;

    long[] arrayOfLong1 = new long[8];
    int j = 0;

    j = paramArrayOfByte.length;
    int k = this.bufferLength + j;
    if (k < 64) {
      System.arraycopy(paramArrayOfByte, 0, buffer, this.bufferLength, j);
      this.bufferLength += j;
    } else {
      // i is the number of bytes to compress, a whole multiple of 64. For example, 10 buffered
      // bytes plus 100 new ones give i = 64, leaving 46 bytes buffered.
      int i = k / 64 << 6;

      byte[] arrayOfByte1 = new byte[i + 1];

      System.arraycopy(buffer, 0, arrayOfByte1, 0, this.bufferLength);

      // The buffered tail goes first, followed by the first i - bufferLength new bytes.
      System.arraycopy(paramArrayOfByte, 0, arrayOfByte1, this.bufferLength, i - this.bufferLength);

      byte[] arrayOfByte2 = new byte[64];
      System.arraycopy(arrayOfByte2, 0, buffer, 0, arrayOfByte2.length);
      // The remainder begins at new-input offset i - bufferLength. In the example above, that is
      // offset 54 for 46 bytes.
      System.arraycopy(paramArrayOfByte, i - this.bufferLength, buffer, 0, k % 64);

      this.bufferLength = (k % 64);

      if (this.blockCount != 0)
        for (int i1 = 0; i1 < 8; i1++) {
          arrayOfLong1[i1] = this.chainState[i1];
        }
      else {
        for (int i1 = 0; i1 < 8; i1++)
          arrayOfLong1[i1] = this.state[i1];
      }
      int i1 = 0;
      while (i1 < i) {
        long[] arrayOfLong2 = new long[68];

        long[] arrayOfLong3 = new long[64];

        int i2 = 0;
        while (i2 < 16) {
          arrayOfLong2[i2] = (arrayOfByte1[i1] & 0xFFL) << 24 | (arrayOfByte1[(i1 + 1)] & 0xFFL) << 16 | (arrayOfByte1[(i1 + 2)] & 0xFFL) << 8 | arrayOfByte1[(i1 + 3)] & 0xFFL;

          i1 += 4;

          i2++;
        }
        for (i2 = 16; i2 < 68; i2++) {
          long l1 = arrayOfLong2[(i2 - 16)] ^ arrayOfLong2[(i2 - 9)];

          long l2 = rotateLeft(arrayOfLong2[(i2 - 3)], 15L);

          long l4 = l1 ^ l2;

          long l3 = arrayOfLong2[(i2 - 13)];

          l1 = rotateLeft(l3, 7L) ^ arrayOfLong2[(i2 - 6)];
          arrayOfLong2[i2] = ((p1(l4) ^ l1) & 0xFFFFFFFFL);
        }
        for (i2 = 0; i2 < 64; i2++) {
          arrayOfLong3[i2] = ((arrayOfLong2[i2] ^ arrayOfLong2[(i2 + 4)]) & 0xFFFFFFFFL);
        }

        long l5 = arrayOfLong1[0];
        long l6 = arrayOfLong1[1];
        long l7 = arrayOfLong1[2];
        long l8 = arrayOfLong1[3];
        long l9 = arrayOfLong1[4];
        long l10 = arrayOfLong1[5];
        long l11 = arrayOfLong1[6];
        long l12 = arrayOfLong1[7];

        for (i2 = 0; i2 < 16; i2++) {
          long l13 = rotateLeft(l5, 12L);

          long l14 = rotateLeft(l13 + l9 + rotateLeft(this.tConstLow, i2), 7L);

          long l15 = l8 + ff0(l5, l6, l7);
          l15 += ((l13 ^ l14) & 0xFFFFFFFFL);
          l15 += arrayOfLong3[i2];

          long l16 = gg0(l9, l10, l11);
          l16 += l12;
          l16 += l14;
          l16 += arrayOfLong2[i2];

          l12 = l11;
          l11 = rotateLeft(l10, 19L);
          l10 = l9;
          l9 = p0(l16);
          l8 = l7;
          l7 = rotateLeft(l6, 9L);
          l6 = l5;
          l5 = l15;
        }
        for (i2 = 16; i2 < 64; i2++) {
          long l13 = rotateLeft(l5, 12L);

          long l14 = rotateLeft(l13 + l9 + rotateLeft(this.tConstHigh, i2), 7L);

          long l15 = l8 + ff1(l5, l6, l7);
          l15 += ((l13 ^ l14) & 0xFFFFFFFFL);
          l15 += arrayOfLong3[i2];

          long l16 = gg1(l9, l10, l11);
          l16 += l12;
          l16 += l14;
          l16 += arrayOfLong2[i2];

          l12 = l11;
          l11 = rotateLeft(l10, 19L);
          l10 = l9;
          l9 = p0(l16);
          l8 = l7;
          l7 = rotateLeft(l6, 9L);
          l6 = l5;
          l5 = l15;
        }
        arrayOfLong1[0] = (l5 ^ arrayOfLong1[0]) & 0xFFFFFFFFL;
        arrayOfLong1[1] ^= l6;
        arrayOfLong1[2] ^= l7;
        arrayOfLong1[3] ^= l8;
        arrayOfLong1[4] ^= l9;
        arrayOfLong1[5] ^= l10;
        arrayOfLong1[6] ^= l11;
        arrayOfLong1[7] ^= l12;

        this.blockCount += 1;
      }

      // Saves the chaining value for the next update or for doFinal.
      for (i1 = 0; i1 < 8; i1++) {
        this.chainState[i1] = arrayOfLong1[i1];
      }
    }
  }

  /**
   * With no input since init, returns without writing anything. The hash reaches paramArrayOfByte
   * only when it holds at least 32 bytes. State is not reset; call init before hashing again.
   */
  public final void doFinal(byte[] paramArrayOfByte) {
    if ((this.blockCount == 0) && (this.bufferLength == 0)) return;

    byte[] arrayOfByte = new byte[32];

    if ((paramArrayOfByte == null) || (paramArrayOfByte.length < 32)) paramArrayOfByte = arrayOfByte;

    if ((this.blockCount == 0) && (this.bufferLength != 0)) {
      processBlock(this.buffer, this.bufferLength, paramArrayOfByte);
    } else if (this.bufferLength == 0) {
      // Input that was an exact multiple of 64 leaves no tail. The last block then holds only
      // padding and the length.
      processBlock(null, 0, paramArrayOfByte);
    } else
      processBlock(this.buffer, this.bufferLength, paramArrayOfByte);
  }
}
