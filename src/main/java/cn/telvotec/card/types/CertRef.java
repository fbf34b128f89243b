package cn.telvotec.card.types;

/** A public key read from the card: RSA modulus and exponent, or the 64-byte SM2 point. */
public class CertRef {
    public byte[] publicKey;
    public byte[] modulus;
    public byte[] exponent;
    public byte[] sm2Key;

    public CertRef() {
        reset();
    }

    public void reset() {
        modulus = new byte[256];
        exponent = new byte[4];
        sm2Key = new byte[64];
    }
}
