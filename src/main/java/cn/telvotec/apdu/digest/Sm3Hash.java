package cn.telvotec.apdu.digest;

/** SM3 of the given bytes: the SM2 user hash Z over ENTL, ID, curve parameters and public key. */
public final class Sm3Hash {

    public static byte[] digest(byte[] data) throws Exception {
        Sm3Digest sm3 = new Sm3Digest();
        sm3.init();
        sm3.update(data);
        byte[] z = new byte[32];
        sm3.doFinal(z);
        return z;
    }
}
