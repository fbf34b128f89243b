package cn.telvotec.card.types;

/** PKCS#1 v1.5 block types: 1 (00 01 FF..FF 00 data) and 2 (00 02 non-zero random bytes 00 data). */
public enum PaddingType {
    TEID_PADDING_TYPE_1, TEID_PADDING_TYPE_2
}
