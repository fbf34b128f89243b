/*
 * Byte order of multi-byte values: big-endian or little-endian.
 */
package cn.telvotec.card.types;

public enum ByteOrder {
    TEID_BIG_ORDER, TEID_LITTLE_ORDER
}
