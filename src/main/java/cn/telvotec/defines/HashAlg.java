package cn.telvotec.defines;

/** Digest algorithms; on the card SHA-1 is 1, SHA-256 2 and SM3 3. AUTO lets the SDK pick from the card's abilities. */
public enum HashAlg {
    TEID_ALG_AUTO, TEID_ALG_SHA1, TEID_ALG_SHA256, TEID_ALG_SM3
}
