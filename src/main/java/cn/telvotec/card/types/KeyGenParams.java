package cn.telvotec.card.types;

/** Key generation parameters; the card commands take none. */
public class KeyGenParams {
}
