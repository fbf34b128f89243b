package cn.telvotec.card.types;

/** Symmetric algorithms of the card's key commands (P1 FF, 02, 04, 05, 06). */
public enum CipherAlgorithm {
    TEID_ALG_0XFF, TEID_ALG_SSF33, TEID_ALG_DES, TEID_ALG_TDES, TEID_ALG_TDES_192
}
