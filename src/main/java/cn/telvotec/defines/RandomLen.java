package cn.telvotec.defines;

/** Length of a card challenge in bytes (the GET CHALLENGE Le). */
public enum RandomLen {
    TEID_LENGTH_8(8), TEID_LENGTH_16(16);

    private final int value;

    RandomLen(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
