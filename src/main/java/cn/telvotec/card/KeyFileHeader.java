package cn.telvotec.card;

/** The 24-byte card-info header read before the key table; the SDK keeps nothing of it. */
final class KeyFileHeader {
}
