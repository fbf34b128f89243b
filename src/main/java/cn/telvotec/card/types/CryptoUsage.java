package cn.telvotec.card.types;

/** Which key of a container: the key-exchange key or the signing key. */
public enum CryptoUsage {
    TEID_KEY_EXCHANGE, TEID_SIGN
}
