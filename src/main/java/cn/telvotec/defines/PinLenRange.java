package cn.telvotec.defines;

/** Shortest and longest PIN the card accepts, both inclusive. */
public class PinLenRange {
    public int min;
    public int max;

    public void reset() {
        min = 0;
        max = 0;
    }
}
