/*
 * Wraps one CardReader and a CardSigner for the app; each method hands its work straight to the
 * signer and returns the signer's status unchanged. openDevice attaches the reader and then
 * initializes the signer, so it comes before the other calls. A signature is built by signInit,
 * then signUpdate with the data, then signFinal.
 */
package cn.telvotec.api;

import cn.telvotec.card.CardSigner;
import cn.telvotec.defines.CertInfo;
import cn.telvotec.defines.HashDataFrom;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.SignAlg;
import cn.telvotec.defines.SignAlgList;
import cn.telvotec.defines.SignResult;
import cn.telvotec.reader.CardReader;

/** The eID card behind one reader, for the app: open, PIN, sign, certificate, close. Calls return 0 or an error code. */
public class DeviceReader {
    private final CardReader reader;
    private final CardSigner signer = new CardSigner();

    public DeviceReader(CardReader reader) {
        this.reader = reader;
    }

    public long openDevice() {
        long status = signer.setCardReader(reader);
        // A non-zero status from attaching the reader is returned as is, and initialize is
        // skipped.
        return status != 0 ? status : signer.initialize();
    }

    public long login(String pin, PinResult result) {
        return signer.verifyUserPin(pin, result);
    }

    public long signInit(SignAlg alg, HashDataFrom from) {
        return signer.initSign(alg, from);
    }

    public long signUpdate(byte[] data) {
        return signer.updateSign(data);
    }

    public long signFinal(SignResult result) {
        return signer.signFinal(result);
    }

    /** Selects the application again, which ends the PIN session. */
    public long logout() {
        return signer.release();
    }

    public long getCert(CertInfo info) {
        return signer.parseCertificate(info);
    }

    public long getSignAlgs(SignAlgList list) {
        return signer.getSignAlgs(list);
    }

    public long closeDevice() {
        return signer.closeCard();
    }
}
