package cn.telvotec.card.types;

/** Key algorithms; key-table codes RSA1024 1, RSA2048 2, SM2 4, RSA1280 32. */
public enum AlgorithmId {
    TEID_ALG_AUTO, TEID_ALG_RSA1024, TEID_ALG_RSA1280, TEID_ALG_RSA2048, TEID_ALG_SM2
}
