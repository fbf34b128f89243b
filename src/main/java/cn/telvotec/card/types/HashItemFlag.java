package cn.telvotec.card.types;

/** Bits of the ability file's hash items (bytes 4-5) that name the digests the card supports. */
public enum HashItemFlag {
    TEID_SHA1(0x01), TEID_SHA256(0x02), TEID_SM3(0x04);

    private final int value;

    HashItemFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
