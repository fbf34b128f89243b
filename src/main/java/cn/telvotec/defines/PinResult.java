package cn.telvotec.defines;

/** Outcome of a PIN check: whether the PIN is now blocked, and the tries left after a wrong PIN. */
public class PinResult {
    public boolean isLock;
    public int retryNum;
}
