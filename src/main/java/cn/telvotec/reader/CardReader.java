package cn.telvotec.reader;

import cn.telvotec.defines.ByteResult;

/** The channel to a card. Every call returns 0 on success, else an error code. */
public interface CardReader {

    /** Sends one command APDU; the answer's data go to resp (never null, empty if none), its 2-byte status word to sw. */
    long sendApdu(byte[] apdu, ByteResult resp, ByteResult sw);

    /** 0 when the card is already open. */
    long getDeviceState();

    long openDevice();

    /** The FCI of the application the reader selected while opening, or null if it selected none. */
    byte[] getSelectResponse();

    long closeDevice();

    /** Powers the card off and on again, which drops its selection and PIN state. */
    long reset();

    /** Keeps the card to the calling thread until unlock: APDUs of other threads wait. */
    long lock();

    long unlock();
}
