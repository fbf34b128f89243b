/*
 * Sends APDUs to a contactless card through Android's IsoDep and maps its exceptions to the card
 * layer's error codes. openDevice connects and closeDevice closes the tag, and reset is a close
 * followed by a connect. A single ReentrantLock guards every transceive and also backs lock and
 * unlock. A thread that called lock can therefore send many APDUs while other threads wait in
 * sendApdu. Because the lock is reentrant, the holder's own sendApdu calls still get through.
 */
package cn.telvotec.reader.impl;

import android.nfc.tech.IsoDep;

import cn.telvotec.defines.ByteResult;
import cn.telvotec.reader.CardReader;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

/** A card held to the phone's NFC antenna, reached through the tag's IsoDep. */
public class NFCReader implements CardReader {
    /** Card device layer codes: card gone, not open, open failed, answer too short. */
    private static final long ERR_NO_DEV = 0xE0130019L, ERR_DEV_NOT_OPEN = 0xE0130036L, ERR_OPEN_FAILED = 0xE0130037L,
            ERR_BAD_LEN = 0xE0130006L;

    private final IsoDep isoDep;
    private final ReentrantLock lock = new ReentrantLock();

    public NFCReader(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    @Override
    public long sendApdu(byte[] apdu, ByteResult resp, ByteResult sw) {
        byte[] answer;
        lock.lock();
        try {
            // transceive throws IOException when the tag is lost and IllegalStateException when
            // IsoDep is not connected, and each maps to its own code.
            answer = isoDep.transceive(apdu);
        } catch (IOException e) {
            return ERR_NO_DEV;
        } catch (IllegalStateException e) {
            return ERR_DEV_NOT_OPEN;
        } finally {
            lock.unlock();
        }
        // Every answer must end in a two-byte status word; a shorter answer fails with ERR_BAD_LEN
        // and leaves resp and sw untouched.
        if (answer == null || answer.length < 2)
            return ERR_BAD_LEN;
        // Example: the answer 01 02 03 04 90 00 gives resp 01 02 03 04 and sw 90 00, while a bare
        // 90 00 gives an empty resp.
        resp.data = Arrays.copyOf(answer, answer.length - 2);
        sw.data = Arrays.copyOfRange(answer, answer.length - 2, answer.length);
        return 0;
    }

    @Override
    public long getDeviceState() {
        return isoDep.isConnected() ? 0 : ERR_DEV_NOT_OPEN;
    }

    @Override
    public long openDevice() {
        try {
            isoDep.connect();
            return 0;
        } catch (IOException e) {
            return ERR_OPEN_FAILED;
        }
    }

    @Override
    public byte[] getSelectResponse() {
        // No application is selected while opening, so callers select it themselves.
        return null;
    }

    @Override
    public long closeDevice() {
        try {
            isoDep.close();
            return 0;
        } catch (IOException e) {
            return ERR_NO_DEV;
        }
    }

    @Override
    public long reset() {
        long status = closeDevice();
        // If closing fails, its code is returned and no reconnect is tried.
        return status != 0 ? status : openDevice();
    }

    @Override
    public long lock() {
        lock.lock();
        return 0;
    }

    @Override
    public long unlock() {
        // An unlock from a thread that does not hold the lock is ignored instead of throwing
        // IllegalMonitorStateException. Holds are counted, so each lock call needs its own unlock.
        if (lock.isHeldByCurrentThread())
            lock.unlock();
        return 0;
    }
}
