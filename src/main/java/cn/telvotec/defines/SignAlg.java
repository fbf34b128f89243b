package cn.telvotec.defines;

/** Signature algorithms; the value is the JCA name the app reports to the server as eid_sign_algorithm. */
public enum SignAlg {
    TEID_ALG_AUTO("AUTO"), TEID_ALG_SHA1_WITH_RSA("SHA1withRSA"), TEID_ALG_SHA256_WITH_RSA("SHA256withRSA"),
    TEID_ALG_SM3_WITH_SM2("SM3withSM2");

    private final String value;

    SignAlg(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
