package cn.telvotec.defines;

/** Where data is hashed: on the host (DEFAULT, EXTERNAL) or by the card (EXTERNAL_AND_CARD). */
public enum HashDataFrom {
    DEFAULT, EXTERNAL, EXTERNAL_AND_CARD
}
