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

  private long p0(long x) {
    // Words are kept in longs masked to 32 bits, so sums and shifts behave as unsigned.
    long word = x & 0xFFFFFFFFL;

    long mixed = rotateLeft(word, 9) ^ word;

    long result = rotateLeft(word, 17) ^ mixed;

    return result & 0xFFFFFFFFL;
  }

  // 32-bit rotate left of the low word
  private long rotateLeft(long value, long distance) {
    value &= 4294967295L;
    distance &= 4294967295L;

    // Shifting by distance % 32 makes a rotation by 0 return the input unchanged. For example,
    // rotating 0x80000001 left by 1 gives 0x00000003.
    long rotated = value << (int) (distance % 32L) & 0xFFFFFFFFL;

    long word = value & 0xFFFFFFFFL;
    distance = 32L - distance & 0xFFFFFFFFL;

    if (word >= 0L) rotated |= (word >> (int) (distance % 32L) & 0xFFFFFFFFL);
    else {
      rotated |= ((word >> (int) distance) + (2L << (int) ~distance & 0xFFFFFFFFL) & 0xFFFFFFFFL);
    }

    return rotated;
  }

  private long ff0(long x, long y, long z) {
    return (x ^ y ^ z) & 0xFFFFFFFFL;
  }

  // Pads the remaining bytes and compresses them into the 32-byte result
  private boolean processBlock(byte[] tail, int tailLength, byte[] output) {
    if ((tail == null) && (tailLength != 0)) return false;

    int padLength = 0;
    // Total message length in bytes is the compressed blocks times 64 plus this tail. bitLength is
    // that length in bits.
    long messageLength = ((long) this.blockCount << 6) + tailLength;
    long[] chain = new long[8];

    long bitLength = messageLength << 3;

    byte[] lengthBytes = new byte[8];

    byte[] padding;
    // padding bytes so that the bit length reaches 448 mod 512
    if (bitLength < 448L) {
      int padBits = (int) (448L - bitLength);
      padLength = padBits >> 3;
    } else {
      // When the tail fills 448..512 bits, padding runs into the next block. For example, a
      // 60-byte message gives bitLength = 480, padLength = 60 and paddedLength = 128, which is two
      // blocks.
      if (bitLength <= 512L) {
        int padBits = (int) (512L - bitLength);
        padBits += 448;
        padLength = padBits >> 3;
      } else {
        // Whole blocks add nothing mod 512, so tailBits is just the tail's bit count.
        long tailBits = bitLength % 512L;
        if (tailBits < 448L) {
          int padBits = (int) (448L - tailBits);
          padLength = padBits >> 3;
        } else {
          int padBits = (int) (512L - tailBits);
          padBits += 448;
          padLength = padBits >> 3;
        }
      }
    }

    padding = new byte[padLength];
    int paddedLength = padLength + tailLength + 8;

    byte[] padded = new byte[paddedLength];

    // Padding starts with a single 1 bit (0x80); every other padding byte stays 0.
    padding[0] = Byte.MIN_VALUE;

    // The message length in bits closes the input as a 64-bit big-endian number. For example, 3
    // bytes give bitLength = 24, padLength = 53 and paddedLength = 64, one block.
    lengthBytes[0] = ((byte) (bitLength >> 56 & 0xFF));
    lengthBytes[1] = ((byte) (bitLength >> 48 & 0xFF));
    lengthBytes[2] = ((byte) (bitLength >> 40 & 0xFF));
    lengthBytes[3] = ((byte) (bitLength >> 32 & 0xFF));
    lengthBytes[4] = ((byte) (bitLength >> 24 & 0xFF));
    lengthBytes[5] = ((byte) (bitLength >> 16 & 0xFF));
    lengthBytes[6] = ((byte) (bitLength >> 8 & 0xFF));
    lengthBytes[7] = ((byte) (bitLength & 0xFF));

    if (tailLength != 0) System.arraycopy(tail, 0, padded, 0, tailLength);

    System.arraycopy(padding, 0, padded, tailLength, padLength);

    System.arraycopy(lengthBytes, 0, padded, tailLength + padLength, 8);
    // Continues from chainState when update has already compressed blocks. Otherwise it starts
    // from the initial values.
    if (this.blockCount != 0)
      for (int k = 0; k < 8; k++) {
        chain[k] = this.chainState[k];
      }
    else {
      for (int k = 0; k < 8; k++)
        chain[k] = this.state[k];
    }
    int offset = 0;
    while (offset < paddedLength) {
      long[] w = new long[68];

      long[] wPrime = new long[64];

      // Splits each 64-byte block into 16 big-endian words. paddedLength is always a multiple of
      // 64, so offset never reads past the array.
      for (int i = 0; i < 16; i++) {
        w[i] = (padded[offset] & 0xFFL) << 24 | (padded[(offset + 1)] & 0xFFL) << 16 | (padded[(offset + 2)] & 0xFFL) << 8 | padded[(offset + 3)] & 0xFFL;

        offset += 4;
      }

      // Expands the block to 68 words. Each new word depends on the five earlier ones shown.
      for (int i = 16; i < 68; i++) {
        w[i] = (p1(w[(i - 16)] ^ w[(i - 9)] ^ rotateLeft(w[(i - 3)], 15L)) ^ rotateLeft(w[(i - 13)], 7L) ^ w[(i - 6)]) & 0xFFFFFFFFL;
      }

      for (int i = 0; i < 64; i++) {
        // The second schedule W'[i] = W[i] ^ W[i+4] needs indexes up to 67, hence 68 words above.
        wPrime[i] = (w[i] ^ w[(i + 4)]);
      }

      long a = chain[0];
      long b = chain[1];
      long c = chain[2];
      long d = chain[3];
      long e = chain[4];
      long f = chain[5];
      long g = chain[6];
      long h = chain[7];

      // Rounds 0..15 use the XOR functions ff0 and gg0. Rounds 16..63 switch to ff1 and gg1.
      for (int i = 0; i < 16; i++) {
        long rotatedA = rotateLeft(a, 12L);

        // These sums can exceed 32 bits. rotateLeft masks its input first, so only the low word
        // counts.
        long ss1 = rotateLeft(rotatedA + e + rotateLeft(this.tConstLow, i), 7L);

        long tt1 = d + ff0(a, b, c);
        tt1 += (rotatedA ^ ss1);
        tt1 += wPrime[i];

        long tt2 = gg0(e, f, g);
        tt2 += h;
        tt2 += ss1;
        tt2 += w[i];

        h = g;
        g = rotateLeft(f, 19L);
        f = e;
        e = p0(tt2);
        d = c;
        c = rotateLeft(b, 9L);
        b = a;
        a = tt1;
      }

      for (int i = 16; i < 64; i++) {
        long rotatedA = rotateLeft(a, 12L);

        long ss1 = rotateLeft(rotatedA + e + rotateLeft(this.tConstHigh, i), 7L);

        long tt1 = d + ff1(a, b, c);
        tt1 += (rotatedA ^ ss1);
        tt1 += wPrime[i];

        long tt2 = gg1(e, f, g);
        tt2 += h;
        tt2 += ss1;
        tt2 += w[i];

        h = g;
        g = rotateLeft(f, 19L);
        f = e;
        e = p0(tt2);
        d = c;
        c = rotateLeft(b, 9L);
        b = a;
        a = tt1;
      }

      // Feed-forward: the new chaining value is the old one XORed with the round output.
      chain[0] ^= a;
      chain[1] ^= b;
      chain[2] ^= c;
      chain[3] ^= d;
      chain[4] ^= e;
      chain[5] ^= f;
      chain[6] ^= g;
      chain[7] ^= h;
    }

    // Writes 32 bytes in big-endian word order. output needs at least 32 bytes.
    for (int i = 0; i < 32; i += 4) {
      output[i] = ((byte) ((chain[(i / 4)] & 0xFF000000) >> 24));
      output[(i + 1)] = ((byte) ((chain[(i / 4)] & 0xFF0000) >> 16));
      output[(i + 2)] = ((byte) ((chain[(i / 4)] & 0xFF00) >> 8));
      output[(i + 3)] = ((byte) (chain[(i / 4)] & 0xFF));
    }

    return true;
  }

  private long p1(long x) {
    long word = x & 0xFFFFFFFFL;

    long mixed = rotateLeft(word, 15L) ^ word;

    long result = rotateLeft(word, 23L) ^ mixed;

    return result & 0xFFFFFFFFL;
  }

  private long ff1(long x, long y, long z) {
    x &= 4294967295L;
    y &= 4294967295L;
    z &= 4294967295L;

    return x & z | x & y | y & z;
  }

  private long gg0(long x, long y, long z) {
    return (x & 0xFFFFFFFFL ^ y & 0xFFFFFFFFL ^ z & 0xFFFFFFFFL) & 0xFFFFFFFFL;
  }

  private long gg1(long x, long y, long z) {
    x &= 4294967295L;
    y &= 4294967295L;
    z &= 4294967295L;

    return (x & y | ~x & z) & 0xFFFFFFFFL;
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

    byte[] zeros = new byte[64];
    // Copying a fresh zero array clears any stale tail bytes.
    System.arraycopy(zeros, 0, buffer, 0, zeros.length);

    this.bufferLength = 0;
  }

  // Compresses all complete 64-byte blocks and keeps the remainder buffered
  public final void update(byte[] data) {
    if (data == null) return;

    long[] chain = new long[8];

    int dataLength = data.length;
    int available = this.bufferLength + dataLength;
    if (available < 64) {
      System.arraycopy(data, 0, buffer, this.bufferLength, dataLength);
      this.bufferLength += dataLength;
    } else {
      // blockBytes is the number of bytes to compress, a whole multiple of 64. For example, 10
      // buffered bytes plus 100 new ones give blockBytes = 64, leaving 46 bytes buffered.
      int blockBytes = available / 64 << 6;

      byte[] blocks = new byte[blockBytes + 1];

      System.arraycopy(buffer, 0, blocks, 0, this.bufferLength);

      // The buffered tail goes first, followed by the first blockBytes - bufferLength new bytes.
      System.arraycopy(data, 0, blocks, this.bufferLength, blockBytes - this.bufferLength);

      byte[] zeros = new byte[64];
      System.arraycopy(zeros, 0, buffer, 0, zeros.length);
      // The remainder begins at new-input offset blockBytes - bufferLength. In the example above,
      // that is offset 54 for 46 bytes.
      System.arraycopy(data, blockBytes - this.bufferLength, buffer, 0, available % 64);

      this.bufferLength = (available % 64);

      if (this.blockCount != 0)
        for (int i = 0; i < 8; i++) {
          chain[i] = this.chainState[i];
        }
      else {
        for (int i = 0; i < 8; i++)
          chain[i] = this.state[i];
      }
      int offset = 0;
      while (offset < blockBytes) {
        long[] w = new long[68];

        long[] wPrime = new long[64];

        int j = 0;
        while (j < 16) {
          w[j] = (blocks[offset] & 0xFFL) << 24 | (blocks[(offset + 1)] & 0xFFL) << 16 | (blocks[(offset + 2)] & 0xFFL) << 8 | blocks[(offset + 3)] & 0xFFL;

          offset += 4;

          j++;
        }
        for (j = 16; j < 68; j++) {
          long xored = w[(j - 16)] ^ w[(j - 9)];

          long rotated = rotateLeft(w[(j - 3)], 15L);

          long p1Input = xored ^ rotated;

          long w13 = w[(j - 13)];

          xored = rotateLeft(w13, 7L) ^ w[(j - 6)];
          w[j] = ((p1(p1Input) ^ xored) & 0xFFFFFFFFL);
        }
        for (j = 0; j < 64; j++) {
          wPrime[j] = ((w[j] ^ w[(j + 4)]) & 0xFFFFFFFFL);
        }

        long a = chain[0];
        long b = chain[1];
        long c = chain[2];
        long d = chain[3];
        long e = chain[4];
        long f = chain[5];
        long g = chain[6];
        long h = chain[7];

        for (j = 0; j < 16; j++) {
          long rotatedA = rotateLeft(a, 12L);

          long ss1 = rotateLeft(rotatedA + e + rotateLeft(this.tConstLow, j), 7L);

          long tt1 = d + ff0(a, b, c);
          tt1 += ((rotatedA ^ ss1) & 0xFFFFFFFFL);
          tt1 += wPrime[j];

          long tt2 = gg0(e, f, g);
          tt2 += h;
          tt2 += ss1;
          tt2 += w[j];

          h = g;
          g = rotateLeft(f, 19L);
          f = e;
          e = p0(tt2);
          d = c;
          c = rotateLeft(b, 9L);
          b = a;
          a = tt1;
        }
        for (j = 16; j < 64; j++) {
          long rotatedA = rotateLeft(a, 12L);

          long ss1 = rotateLeft(rotatedA + e + rotateLeft(this.tConstHigh, j), 7L);

          long tt1 = d + ff1(a, b, c);
          tt1 += ((rotatedA ^ ss1) & 0xFFFFFFFFL);
          tt1 += wPrime[j];

          long tt2 = gg1(e, f, g);
          tt2 += h;
          tt2 += ss1;
          tt2 += w[j];

          h = g;
          g = rotateLeft(f, 19L);
          f = e;
          e = p0(tt2);
          d = c;
          c = rotateLeft(b, 9L);
          b = a;
          a = tt1;
        }
        chain[0] = (a ^ chain[0]) & 0xFFFFFFFFL;
        chain[1] ^= b;
        chain[2] ^= c;
        chain[3] ^= d;
        chain[4] ^= e;
        chain[5] ^= f;
        chain[6] ^= g;
        chain[7] ^= h;

        this.blockCount += 1;
      }

      // Saves the chaining value for the next update or for doFinal.
      for (int i = 0; i < 8; i++) {
        this.chainState[i] = chain[i];
      }
    }
  }

  /**
   * With no input since init, returns without writing anything. The hash reaches output only
   * when it holds at least 32 bytes. State is not reset; call init before hashing again.
   */
  public final void doFinal(byte[] output) {
    if ((this.blockCount == 0) && (this.bufferLength == 0)) return;

    byte[] fallback = new byte[32];

    if ((output == null) || (output.length < 32)) output = fallback;

    if ((this.blockCount == 0) && (this.bufferLength != 0)) {
      processBlock(this.buffer, this.bufferLength, output);
    } else if (this.bufferLength == 0) {
      // Input that was an exact multiple of 64 leaves no tail. The last block then holds only
      // padding and the length.
      processBlock(null, 0, output);
    } else
      processBlock(this.buffer, this.bufferLength, output);
  }
}
