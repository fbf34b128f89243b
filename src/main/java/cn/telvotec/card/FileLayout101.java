/*
 * Key file ids 0x4001 to 0x4004 for card file system 1.01.
 */
package cn.telvotec.card;

/** File system 1.01. */
final class FileLayout101 extends FileLayout {
    FileLayout101() {
        super(0x4001, 0x4002, 0x4003, 0x4004);
    }
}
