/*
 * Key file ids 0x4101 to 0x4104 for card file system 1.03.
 */
package cn.telvotec.card;

/** File system 1.03. */
final class FileLayout103 extends FileLayout {
    FileLayout103() {
        super(0x4101, 0x4102, 0x4103, 0x4104);
    }
}
