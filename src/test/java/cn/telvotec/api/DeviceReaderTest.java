/*
 * Drives DeviceReader through NFCReader over the IsoDep that CardTap returns after holding a new
 * EidCard. The reader and IsoDep are rebuilt before each test, and the IsoDep is kept in a field
 * so a test can see open and close connect and disconnect it. Every reader call returns a numeric
 * status where 0 means success, so each step asserts 0 before its result object is used. One test
 * checks the card's signature off-card with the JCA. The other spends the PIN attempts until the
 * card refuses even the right PIN.
 */
package cn.telvotec.api;

import android.app.Application;
import android.nfc.tech.IsoDep;

import cn.telvotec.CardTap;
import cn.telvotec.defines.CertInfo;
import cn.telvotec.defines.HashDataFrom;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.SignAlg;
import cn.telvotec.defines.SignAlgList;
import cn.telvotec.defines.SignResult;
import cn.telvotec.reader.impl.NFCReader;

import eidcard.EidCard;

import org.drarira.warning.Eid.test.MyErrorCode;

import java.security.Signature;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

/** The NFC job as the app runs it (SignTest): open, PIN, sign a nonce, logout, certificate, algorithms, close. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceReaderTest {
    private IsoDep isoDep;
    private DeviceReader reader;

    /**
     * Runs before each test, so every test starts with an untouched PIN counter and cannot be
     * affected by the lock the second test causes.
     */
    @Before
    public void tapCard() {
        isoDep = CardTap.tap(new EidCard());
        reader = new DeviceReader(new NFCReader(isoDep));
    }

    @Test
    public void signsANonceThatTheCertificateVerifies() throws Exception {
        assertEquals(0, reader.openDevice());
        assertTrue(isoDep.isConnected());
        assertEquals(0, reader.login(EidCard.PIN, new PinResult()));
        byte[] nonce = "1766000000:4711:aB3dE9".getBytes();
        // AUTO leaves the algorithm to the reader; the verifier below is SHA1withRSA, so the test
        // expects AUTO to sign with SHA-1 over RSA on this card.
        assertEquals(0, reader.signInit(SignAlg.TEID_ALG_AUTO, HashDataFrom.DEFAULT));
        assertEquals(0, reader.signUpdate(nonce));
        SignResult sign = new SignResult();
        assertEquals(0, reader.signFinal(sign));
        // Checks the signature with the public key from CardTap's PEM certificate, so signFinal
        // must have signed exactly the nonce bytes given to signUpdate.
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(CardTap.certificate());
        verifier.update(nonce);
        assertTrue(verifier.verify(sign.data));
        assertEquals(0, reader.logout());

        CertInfo cert = new CertInfo();
        assertEquals(0, reader.getCert(cert));
        assertEquals("eID Test CA", cert.getIssuer());
        assertEquals("20261217", cert.getIssuerSN());
        assertEquals("1a2b3c4d5e6f", cert.getSN());
        assertEquals("eID Test CA", cert.getSubject());
        assertEquals("v3", cert.getVersion());
        SignAlgList algs = new SignAlgList();
        assertEquals(0, reader.getSignAlgs(algs));
        assertEquals(Arrays.asList(SignAlg.TEID_ALG_SHA1_WITH_RSA, SignAlg.TEID_ALG_SHA256_WITH_RSA), algs.algList);
        assertEquals(0, reader.closeDevice());
        assertFalse(isoDep.isConnected());
    }

    @Test
    public void wrongPinCountsDownThenTheCardIsBlocked() {
        assertEquals(0, reader.openDevice());
        PinResult pin = new PinResult();
        // Each wrong PIN returns a different code; after the first one, retryNum reports 2 and the
        // card is not yet locked.
        assertEquals(0xE01063C2L, reader.login("111111", pin));
        assertEquals(2, pin.retryNum);
        assertFalse(pin.isLock);
        assertEquals(0xE01063C1L, reader.login("111111", pin));
        // The third wrong PIN locks the card, and MyErrorCode turns that code into a non-empty
        // message.
        long blocked = reader.login("111111", pin);
        assertEquals(0xE01063C0L, blocked);
        assertTrue(pin.isLock);
        // the app shows this text and uploads nothing when it is not empty
        assertEquals("eID卡已被锁定", MyErrorCode.getErrorDescription(blocked));
        // Once locked, even the correct PIN is refused with yet another code and isLock stays
        // true, so logging in cannot clear the lock.
        assertEquals(0xE0106983L, reader.login(EidCard.PIN, pin));
        assertTrue(pin.isLock);
    }
}
