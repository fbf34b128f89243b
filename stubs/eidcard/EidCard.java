package eidcard;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the eID smart card the user holds to the phone (the device behind IsoDep). It answers
 * command APDUs from its own state, as the cn.telvotec SDK sends them.
 *
 * PIN: 123456. Three tries: a wrong PIN answers 63C2, 63C1, then 63C0, after which VERIFY answers 6983.
 * Key and certificate: stubs/eidcard/card-key.pem (RSA-1024, PKCS#8) and card-cert.pem, read relative to the
 * working directory (the project root).
 *
 * Applications: eID (A000000003454944; applet 2.0, APA 00: the PIN goes 3DES-encrypted under a challenge),
 * the contactless payment directory (2PAY.SYS.DDF01) and a credit application (A000000333010102) whose
 * record 1 of SFI 1 carries card number 6217000012345678 (records: a test may give other ones).
 * eID files: 4000 ability, 4001 card info, 4002 key count, 4003 key bitmap, 4004 key table (file system
 * 1.01), 5001 signing certificate, 5003 signing public key; 5002 is the signing private key's reference.
 * Power-up (IsoDep connect) deselects everything and drops the PIN state.
 */
public class EidCard {
    public static final String PIN = "123456";
    public static final String CARD_NUMBER = "6217000012345678";
    static final int TRIES = 3, CERT = 0x5001, PRIVATE_KEY = 0x5002, PUBLIC_KEY = 0x5003;
    static final String EID = "A000000003454944", PPSE = "325041592E5359532E4444463031", CREDIT = "A000000333010102";
    /** FCI: 6F { 84 AID, 73 { 92 version 2.0, 90 APA 00, 91 developer, 94 COS, 95 applet, 96 RSA } } */
    static final String FCI = "6F228408A00000000345494473169202020090010091040A010000940110950120960101";
    /** 70 { 57 track 2: card number, D, expiry 2912, service code 220, discretionary data } */
    static final String RECORD = "7010570E" + CARD_NUMBER + "D29122201234";
    static final String CONTAINER = "{4A7A26B1-ABA5-48ef-8B6A-24A4BA42E787}";
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    /** Records of the credit application by READ RECORD's P2: 0C is record 1 of SFI 1, 1C of SFI 3. */
    public final Map<Integer, String> records = new HashMap<>(Map.of(0x0C, RECORD));
    private final RSAPrivateCrtKey key;
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private String pin = PIN;
    private int tries = TRIES;
    private String app;
    private byte[] file;
    private boolean verified;
    private byte[] challenge;
    private MessageDigest hash;
    private int hashAlg;

    public EidCard() {
        this(0);
    }

    /** A card whose signing key sits in key-table slot keySlot (0..15), the slots before it empty. */
    public EidCard(int keySlot) {
        try {
            key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pem("card-key.pem")));
            files.put(CERT, pem("card-cert.pem"));
        } catch (Exception e) {
            throw new IllegalStateException("card key or certificate", e);
        }
        byte[] ability = new byte[64];
        ability[3] = 1;                // one asymmetric algorithm
        ability[5] = 7;                // hashes: SHA-1, SHA-256, SM3
        System.arraycopy("DRAR0001".getBytes(), 0, ability, 8, 8);
        ability[24] = ability[25] = 1; // file system 1.01
        ability[26] = 1;               // user key: RSA
        files.put(0x4000, ability);
        files.put(0x4001, Arrays.copyOf("EID CARD STAND-IN".getBytes(), 24));
        files.put(0x4002, new byte[] {(byte) (keySlot + 1)});
        files.put(0x4003, new byte[] {(byte) (1 << keySlot), (byte) (1 << keySlot >> 8)});
        byte[] table = new byte[(keySlot + 1) * 60];
        int entry = keySlot * 60;
        System.arraycopy(CONTAINER.getBytes(), 0, table, entry, CONTAINER.length());
        table[entry + 41] = 1;             // signing key RSA-1024; no exchange key
        int[] refs = {CERT, PRIVATE_KEY, PUBLIC_KEY};
        for (int i = 0; i < 3; i++) {
            table[entry + 48 + 2 * i] = (byte) refs[i];
            table[entry + 49 + 2 * i] = (byte) (refs[i] >> 8);
        }
        files.put(0x4004, table);
        byte[] pub = new byte[134];
        pub[1] = (byte) 132;
        System.arraycopy(unsigned(key.getModulus(), 128), 0, pub, 2, 128);
        System.arraycopy(unsigned(key.getPublicExponent(), 4), 0, pub, 130, 4);
        files.put(PUBLIC_KEY, pub);
    }

    /** The card enters the field. */
    void powerUp() {
        app = null;
        file = null;
        verified = false;
        challenge = null;
        hash = null;
    }

    /** One command APDU in, data and status word out. */
    public byte[] transceive(byte[] apdu) {
        try {
            return process(apdu);
        } catch (Exception e) {
            return sw(0x6F00);
        }
    }

    private byte[] process(byte[] c) throws GeneralSecurityException {
        int ins = c[1] & 0xFF, p1 = c[2] & 0xFF, p2 = c[3] & 0xFF;
        byte[] data = c.length > 5 ? Arrays.copyOfRange(c, 5, 5 + (c[4] & 0xFF)) : new byte[0];
        int le = c.length == 5 ? c[4] & 0xFF : 0;
        switch (ins) {
            case 0xA4:
                return p1 == 4 ? selectApplication(HEX.formatHex(data)) : selectFile((data[0] & 0xFF) << 8 | data[1] & 0xFF);
            case 0xB0:
                return readBinary(p1 << 8 | p2, le);
            case 0xB2:
                return CREDIT.equals(app) && p1 == 1 && records.containsKey(p2) ? ok(HEX.parseHex(records.get(p2))) : sw(0x6A83);
            case 0x84:
                challenge = new byte[le];
                random.nextBytes(challenge);
                return ok(challenge);
            case 0x20:
                return verify(p1, data);
            case 0x5E:
                return changePin(c, data);
            case 0x48:
                return !verified ? sw(0x6982) : keyOperation(data, PRIVATE_KEY, key.getPrivateExponent());
            case 0x46:
                return keyOperation(data, PUBLIC_KEY, key.getPublicExponent());
            case 0xC4:
                return hash(p1, p2, data);
            default:
                return sw(0x6D00);
        }
    }

    private byte[] selectApplication(String aid) {
        if (!aid.equals(EID) && !aid.equals(PPSE) && !aid.equals(CREDIT))
            return sw(0x6A82);
        powerUp();
        app = aid;
        return ok(aid.equals(EID) ? HEX.parseHex(FCI) : new byte[0]);
    }

    private byte[] selectFile(int fid) {
        file = EID.equals(app) ? files.get(fid) : null;
        return sw(file == null ? 0x6A82 : 0x9000);
    }

    private byte[] readBinary(int offset, int le) {
        if (file == null)
            return sw(0x6986);
        if (offset > file.length)
            return sw(0x6B00);
        int n = le == 0 ? Math.min(256, file.length - offset) : le;
        return offset + n > file.length ? sw(0x6C00 | file.length - offset) : ok(Arrays.copyOfRange(file, offset, offset + n));
    }

    /** VERIFY with P1 01: the last challenge, 3DES-ECB encrypted under the PIN key. */
    private byte[] verify(int p1, byte[] data) throws GeneralSecurityException {
        if (p1 != 1)
            return sw(0x6A86);
        byte[] rnd = challenge;
        challenge = null;
        if (tries == 0 || rnd == null)
            return sw(tries == 0 ? 0x6983 : 0x6985);
        return pinChecked(MessageDigest.isEqual(data, des3(Cipher.ENCRYPT_MODE, pinKey(), rnd)));
    }

    /** CHANGE PIN, CLA 84: the new PIN block 3DES-encrypted under the old PIN key, then a retail MAC over the command with the last challenge as IV. */
    private byte[] changePin(byte[] c, byte[] data) throws GeneralSecurityException {
        if ((c[0] & 0xFF) != 0x84)
            return sw(0x6982);
        byte[] iv = challenge;
        challenge = null;
        if (tries == 0 || iv == null)
            return sw(tries == 0 ? 0x6983 : 0x6985);
        int n = data.length - 4;
        byte[] k = pinKey();
        byte[] mac = Arrays.copyOfRange(c, 0, 5 + n + 1);
        mac[5 + n] = (byte) 0x80;
        mac = Arrays.copyOf(mac, (mac.length + 7) / 8 * 8);
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 8, "DES"), new IvParameterSpec(iv));
        byte[] last = Arrays.copyOfRange(des.doFinal(mac), mac.length - 8, mac.length);
        des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, 8, 8, "DES"));
        last = des.doFinal(last);
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 8, "DES"));
        if (!MessageDigest.isEqual(Arrays.copyOf(des.doFinal(last), 4), Arrays.copyOfRange(data, n, n + 4)))
            return pinChecked(false);
        byte[] block = des3(Cipher.DECRYPT_MODE, k, Arrays.copyOf(data, n));
        pin = HEX.formatHex(block, 1, 1 + block[0]).replace("F", "");
        return pinChecked(true);
    }

    private byte[] pinChecked(boolean right) {
        tries = right ? TRIES : tries - 1;
        verified = right;
        return sw(right ? 0x9000 : 0x63C0 | tries);
    }

    /** C2|C0 02 reference, C1 81 80 block: the raw RSA operation with the private or public exponent. */
    private byte[] keyOperation(byte[] data, int reference, BigInteger exponent) {
        if (((data[2] & 0xFF) << 8 | data[3] & 0xFF) != reference)
            return sw(0x6A88);
        if (data.length != 7 + 128)
            return sw(0x6700);
        BigInteger m = new BigInteger(1, Arrays.copyOfRange(data, 7, data.length));
        return ok(unsigned(m.modPow(exponent, key.getModulus()), 128));
    }

    /** 80 C4: P1 40 starts a digest (P2 1 SHA-1, 2 SHA-256, 3 SM3), 02 adds C1-tagged data, 03 adds the last and answers the digest. */
    private byte[] hash(int p1, int p2, byte[] data) throws GeneralSecurityException {
        if (p1 == 0x40) {
            if (p2 < 1 || p2 > 3)
                return sw(0x6A86);
            hash = MessageDigest.getInstance(p2 == 1 ? "SHA-1" : p2 == 2 ? "SHA-256" : "SM3");
            hashAlg = p2;
            return sw(0x9000);
        }
        if (hash == null || p2 != hashAlg)
            return sw(0x6985);
        hash.update(data, 2, data[1] & 0xFF);
        if (p1 != 3)
            return sw(0x9000);
        byte[] digest = hash.digest();
        hash = null;
        return ok(digest);
    }

    /** First 16 bytes of SHA-1 over the PIN's BCD digits (padded with F), used as 3DES key K1K2K1. */
    private byte[] pinKey() throws GeneralSecurityException {
        String bcd = pin.length() % 2 == 0 ? pin : pin + "F";
        return Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(HEX.parseHex(bcd)), 16);
    }

    private static byte[] des3(int mode, byte[] k16, byte[] data) throws GeneralSecurityException {
        byte[] k = Arrays.copyOf(k16, 24);
        System.arraycopy(k16, 0, k, 16, 8);
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(k, "DESede"));
        return c.doFinal(data);
    }

    private static byte[] unsigned(BigInteger v, int len) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[len];
        int n = Math.min(len, b.length);
        System.arraycopy(b, b.length - n, out, len - n, n);
        return out;
    }

    private static byte[] pem(String name) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("stubs", "eidcard", name)));
        return Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
    }

    private static byte[] ok(byte[] data) {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) 0x90;
        return r;
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }
}
