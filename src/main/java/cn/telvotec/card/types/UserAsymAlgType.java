package cn.telvotec.card.types;

/** The user key's algorithm, byte 26 of the ability file. */
public enum UserAsymAlgType {
    TEID_USER_ASYM_ALG_DEFAULT(0), TEID_USER_ASYM_ALG_RSA(1), TEID_USER_ASYM_ALG_SM2(2);

    private final int value;

    UserAsymAlgType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
