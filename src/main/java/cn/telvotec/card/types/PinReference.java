/*
 * PIN roles a card command can name; only the user PIN.
 */
package cn.telvotec.card.types;

public enum PinReference {
    TEID_ROLE_USER
}
