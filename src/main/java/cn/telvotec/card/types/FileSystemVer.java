package cn.telvotec.card.types;

/** File-system version, bytes 24-25 of the ability file (big-endian). */
public enum FileSystemVer {
    TEID_FS_101(0x0101), TEID_FS_103(0x0103);

    private final int value;

    FileSystemVer(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
