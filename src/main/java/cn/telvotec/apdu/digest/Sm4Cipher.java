/*
 * Implements the SM4 block cipher over 16-byte blocks with a 16-byte key. init expands the key
 * into 32 round keys held by the instance, so it must run before encrypt or mac. Both then pass
 * each 16-byte block through the same 32-round block routine. encrypt treats blocks independently,
 * while mac chains each block with the previous ciphertext. tau substitutes bytes through the
 * S-box and word reads big-endian 32-bit words; neither keeps state.
 */
package cn.telvotec.apdu.digest;

import cn.telvotec.apdu.ByteUtil;

/** The SM4 block cipher (GB/T 32907-2016), for the PIN protection of APA "01": ECB encryption and CBC for the MAC. */
public final class Sm4Cipher {
    private static final byte[] SBOX = ByteUtil.hexToBytes(
            "d690e9fecce13db716b614c228fb2c052b679a762abe04c3aa441326498606999c4250f491ef987a33540b43edcfac62"
            + "e4b31ca9c908e89580df94fa758f3fa64707a7fcf37317ba83593c19e6854fa8686b81b27164da8bf8eb0f4b70569d35"
            + "1e240e5e6358d1a225227c3b01217887d40046579fd327524c3602e7a0c4c89eeabf8ad240c738b5a3f7f2cef96115a1"
            + "e0ae5da49b341a55ad933230f58cb1e31df6e22e8266ca60c02923ab0d534e6fd5db3745defd8e2f03ff6a726d6c5b51"
            + "8d1baf92bbddbc7f11d95c411f105ad80ac13188a5cd7bbd2d74d012b8e5b4b08969974a0c96777e65b9f109c56ec684"
            + "18f07dec3adc4d2079ee5f3ed7cb3948");
    private static final int[] FK = {0xa3b1bac6, 0x56aa3350, 0x677d9197, 0xb27022dc};
    /**
     * Round keys written by init and read in order 0 to 31 by block; each instance carries its own
     * schedule.
     */
    private final int[] rk = new int[32];

    public static Sm4Cipher getInstance() {
        return new Sm4Cipher();
    }

    /**
     * Only the first 16 key bytes are read, so a shorter key throws. Each derived word comes from
     * the four words before it and a round constant, so k holds 4 start words plus 32 derived
     * ones.
     */
    public void init(byte[] key) {
        int[] k = new int[36];
        for (int i = 0; i < 4; i++)
            k[i] = word(key, 4 * i) ^ FK[i];
        for (int i = 0; i < 32; i++) {
            int ck = 0;
            for (int j = 0; j < 4; j++)
                ck = ck << 8 | ((4 * i + j) * 7 & 0xFF);
            int b = tau(k[i + 1] ^ k[i + 2] ^ k[i + 3] ^ ck);
            k[i + 4] = k[i] ^ b ^ Integer.rotateLeft(b, 13) ^ Integer.rotateLeft(b, 23);
            rk[i] = k[i + 4];
        }
    }

    /** ECB; the length must be a multiple of 16. */
    public byte[] encrypt(byte[] data) {
        byte[] out = new byte[data.length];
        for (int off = 0; off < data.length; off += 16)
            block(data, off, out);
        return out;
    }

    /** CBC from iv over data (a multiple of 16), returning every ciphertext block. */
    public byte[] mac(byte[] iv, byte[] data) {
        byte[] out = new byte[data.length];
        byte[] in = new byte[16];
        for (int off = 0; off < data.length; off += 16) {
            for (int i = 0; i < 16; i++)
                in[i] = (byte) (data[off + i] ^ (off == 0 ? iv[i] : out[off - 16 + i]));
            byte[] c = new byte[16];
            block(in, 0, c);
            System.arraycopy(c, 0, out, off, 16);
        }
        return out;
    }

    private void block(byte[] in, int off, byte[] out) {
        int[] x = new int[36];
        for (int i = 0; i < 4; i++)
            x[i] = word(in, off + 4 * i);
        for (int i = 0; i < 32; i++) {
            int b = tau(x[i + 1] ^ x[i + 2] ^ x[i + 3] ^ rk[i]);
            x[i + 4] = x[i] ^ b ^ Integer.rotateLeft(b, 2) ^ Integer.rotateLeft(b, 10)
                    ^ Integer.rotateLeft(b, 18) ^ Integer.rotateLeft(b, 24);
        }
        // The output is the last four words in reverse order, x[35] first, each written
        // big-endian.
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                out[off + 4 * i + j] = (byte) (x[35 - i] >>> (24 - 8 * j));
    }

    private static int tau(int a) {
        int r = 0;
        for (int s = 24; s >= 0; s -= 8)
            r |= (SBOX[a >>> s & 0xFF] & 0xFF) << s;
        return r;
    }

    private static int word(byte[] b, int off) {
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
    }
}
