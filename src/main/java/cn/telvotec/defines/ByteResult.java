package cn.telvotec.defines;

/** Output holder for bytes returned by the card or the SDK. */
public class ByteResult {
    public byte[] data;
}
