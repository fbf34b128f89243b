package cn.telvotec.card;

/**
 * File ids of the key files for one file-system version of the card (ability file bytes 24-25). The card
 * does not name them; the ids in the subclasses are this project's, shared with the card stand-in.
 */
abstract class FileLayout {
    final FileRef cardInfoFile, keyCountFile, keyBitmapFile, keyTableFile;
    /** Slots in the key table, read from the key-count file; -1 until read. */
    int slotCount = -1;

    FileLayout(int cardInfo, int keyCount, int keyBitmap, int keyTable) {
        cardInfoFile = new FileRef(cardInfo);
        keyCountFile = new FileRef(keyCount);
        keyBitmapFile = new FileRef(keyBitmap);
        keyTableFile = new FileRef(keyTable);
    }

    static final class FileRef {
        final int fileId;

        FileRef(int fileId) {
            this.fileId = fileId;
        }
    }
}
