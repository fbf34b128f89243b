package cn.telvotec.card;

/** The card's key files as loaded: header, slot bitmap (bit i = slot i in use) and one entry per slot. */
final class KeyFileSet {
    final KeyFileHeader header = new KeyFileHeader();
    final KeyBitmap keyBitmap = new KeyBitmap();
    /** 16 slots, one per bitmap bit. */
    final PublicKeyInfo[] keys = new PublicKeyInfo[16];
    /** Slots in use. */
    int keyCount;

    KeyFileSet() {
        for (int i = 0; i < keys.length; ++i)
            keys[i] = new PublicKeyInfo();
    }

    static final class KeyBitmap {
        short bits;
    }
}
