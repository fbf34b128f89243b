/*
 * Exercises CardSigner on a new EidCard in each test, reached through NFCReader over the IsoDep
 * that CardTap hands out. The helpers fix the call order the signer expects: open sets the reader
 * and then initializes; sign verifies the PIN, inits, feeds DATA and finalizes; verify inits with
 * a SignResult, feeds the data and reads a BoolResult. Each SDK call reports a numeric status
 * where 0 is success, and results come back through holder objects filled in place. One test works
 * a level lower, on the session from ReaderSessionFactory. The others cover hashing, PIN change,
 * random and info queries, APDU building, bank-card reads, locking, reset, reconnect and key-slot
 * search.
 */
package cn.telvotec.card;

import android.app.Application;

import cn.telvotec.CardTap;
import cn.telvotec.apdu.ApduBuffer;
import cn.telvotec.apdu.ByteUtil;
import cn.telvotec.app.base.CardAppBase;
import cn.telvotec.card.types.CryptoUsage;
import cn.telvotec.card.types.PinReference;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.AppInfo;
import cn.telvotec.defines.BoolResult;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.FinancialCardInfo;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.HashAlgList;
import cn.telvotec.defines.HashDataFrom;
import cn.telvotec.defines.HashResult;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.RandomLen;
import cn.telvotec.defines.SignAlg;
import cn.telvotec.defines.SignResult;
import cn.telvotec.defines.StringResult;
import cn.telvotec.reader.impl.NFCReader;

import eidcard.EidCard;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

/** The card jobs the SDK offers beyond the app's signing job, each on a fresh card stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardSignerTest {
    /**
     * Shared signing input; sign and verify both read this same array, so the default charset used
     * by getBytes cannot change the outcome.
     */
    private static final byte[] DATA = "实名认证 1766000000".getBytes();

    /**
     * Returns a signer that is already bound to the card and initialized; a non-zero code from
     * either step fails the test before any card job runs.
     */
    private CardSigner open(EidCard card) {
        CardSigner signer = new CardSigner();
        assertEquals(0, signer.setCardReader(new NFCReader(CardTap.tap(card))));
        assertEquals(0, signer.initialize());
        return signer;
    }

    /**
     * Verifies the PIN on every call, so one signer can sign again and again, as the loop over
     * algorithms needs.
     */
    private static SignResult sign(CardSigner signer, SignAlg alg) {
        assertEquals(0, signer.verifyUserPin(EidCard.PIN, new PinResult()));
        assertEquals(0, signer.initSign(alg, HashDataFrom.DEFAULT));
        assertEquals(0, signer.updateSign(DATA));
        SignResult result = new SignResult();
        assertEquals(0, signer.signFinal(result));
        return result;
    }

    /**
     * Returns the card's verdict instead of asserting it, so callers can check both the matching
     * and the altered data; init and update must still return 0 when the signature does not match.
     */
    private static boolean verify(CardSigner signer, SignResult sign, byte[] data) {
        assertEquals(0, signer.initVerify(sign, HashDataFrom.DEFAULT));
        assertEquals(0, signer.updateVerify(data));
        BoolResult ok = new BoolResult();
        assertEquals(0, signer.verifySign(ok));
        return ok.result;
    }

    @Test
    public void verifiesItsSignatureWithTheCardsPublicKey() {
        CardSigner signer = open(new EidCard());
        // AUTO signs with SHA-1 on a card listing both RSA variants: verify must use that digest too
        for (SignAlg alg : new SignAlg[] {SignAlg.TEID_ALG_AUTO, SignAlg.TEID_ALG_SHA1_WITH_RSA, SignAlg.TEID_ALG_SHA256_WITH_RSA}) {
            // Each algorithm signs DATA once, and the signature is checked twice: against DATA,
            // which must pass, and against text whose last digit differs, which must fail.
            SignResult sign = sign(signer, alg);
            assertTrue(alg.name(), verify(signer, sign, DATA));
            assertFalse(alg.name(), verify(signer, sign, "实名认证 1766000001".getBytes()));
        }
    }

    @Test
    public void hashesOnTheHostAndOnTheCard() throws Exception {
        CardSigner signer = open(new EidCard());
        HashAlgList algs = new HashAlgList();
        assertEquals(0, signer.getSupportedHashAlgs(algs));
        // The order of the list is part of the expectation, because assertEquals on lists compares
        // element by element.
        assertEquals(Arrays.asList(HashAlg.TEID_ALG_SHA1, HashAlg.TEID_ALG_SHA256, HashAlg.TEID_ALG_SM3), algs.algList);

        // EXTERNAL hashes on the host; the expected hex is the SM3 digest of the three bytes abc.
        assertEquals(0, signer.initHash(HashAlg.TEID_ALG_SM3, HashDataFrom.EXTERNAL));
        assertEquals(0, signer.updateHash("abc".getBytes()));
        HashResult host = new HashResult();
        assertEquals(0, signer.hashFinal(host));
        assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0", ByteUtil.toHex(host.data));

        byte[] first = new byte[100], last = new byte[30];
        Arrays.fill(first, (byte) 'a');
        Arrays.fill(last, (byte) 'z');
        // The input is split across two updates, 100 'a' bytes and then 30 'z' bytes. The
        // card-assisted result must equal one SHA-256 over all 130 bytes in that order.
        assertEquals(0, signer.initHash(HashAlg.TEID_ALG_SHA256, HashDataFrom.EXTERNAL_AND_CARD));
        assertEquals(0, signer.updateHash(first));
        assertEquals(0, signer.updateHash(last));
        HashResult card = new HashResult();
        assertEquals(0, signer.hashFinal(card));
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(first);
        assertArrayEquals(sha256.digest(last), card.data);
    }

    @Test
    public void changesThePin() {
        CardSigner signer = open(new EidCard());
        PinResult pin = new PinResult();
        // A wrong old PIN leaves the PIN as it was and uses up one attempt, so retryNum drops to 2
        // just as with a failed login.
        assertEquals(0xE01063C2L, signer.changeUserPin("999999", "654321", pin));
        assertEquals(2, pin.retryNum);
        assertEquals(0, signer.changeUserPin(EidCard.PIN, "654321", pin));
        assertEquals(0, signer.verifyUserPin("654321", pin));
        // After the change the old PIN fails, which shows the new value was stored, not merely
        // accepted.
        assertEquals(0xE01063C2L, signer.verifyUserPin(EidCard.PIN, pin));
    }

    @Test
    public void readsRandomAbilityAndApplication() {
        CardSigner signer = open(new EidCard());
        ByteResult r1 = new ByteResult(), r2 = new ByteResult();
        assertEquals(0, signer.generateRandom(RandomLen.TEID_LENGTH_8, r1));
        assertEquals(0, signer.generateRandom(RandomLen.TEID_LENGTH_8, r2));
        assertEquals(8, r1.data.length);
        // Two 8-byte draws in a row must differ, so the card cannot be returning a fixed
        // challenge.
        assertFalse(Arrays.equals(r1.data, r2.data));
        // APA 00 cards give 8-byte challenges only
        assertEquals(0xE0100052L, signer.generateRandom(RandomLen.TEID_LENGTH_16, r1));

        AbilityInfo ability = new AbilityInfo();
        // The expected values are the ones this EidCard reports about itself, read back field by
        // field from AbilityInfo.
        assertEquals(0, signer.getAbility(ability));
        assertEquals(7, ability.hashItems);
        assertEquals(0x0101, ability.shFileSystemVer);
        assertEquals(1, ability.shUserAsymAlgType);
        assertEquals("DRAR0001", new String(ability.idCarrier));
        AppInfo app = new AppInfo();
        assertEquals(0, signer.selectApp(app));
        assertTrue(app.version.isVer2_0());
        assertEquals("00", app.apa.getValue());
        assertEquals("0A01", app.developer);
        assertEquals("01", app.asymAlg.getValue());
        // a two-byte developer ID (the stand-in's has four) followed straight by the COS version tag
        CardAppBase.parseAppInfo(ByteUtil.hexToBytes("6F208408A00000000345494473149202020090010091020A01940110950120960101"), app);
        // parseAppInfo overwrites the same AppInfo in place, so these values come from the hex
        // string above and not from the application selected before.
        assertEquals("0A01", app.developer);
        assertEquals("10", app.cosVer);
        assertEquals("01", app.asymAlg.getValue());
    }

    @Test
    public void writesTheGivenLe() {
        ApduBuffer apdu = new ApduBuffer(16);
        apdu.writeHeaderApduLe(new byte[] {(byte) 0x80, 0x46, 0, 0}, ByteUtil.toByteList(new byte[] {2}), ByteUtil.toByteList(new byte[] {7, 9}), (byte) 0x80);
        // Worked trace: the header bytes 80 46 00 00 come first, then the single byte 02, then the
        // data 07 09, then the given Le 80, giving 8046000002070980 in a buffer sized to exactly
        // the bytes written.
        assertEquals("8046000002070980", ByteUtil.toHex(apdu.getBuffer()));
    }

    @Test
    public void encryptionPadsWithFreshRandomBytesAndDecryptsBack() {
        // Skips CardSigner: opens the session, checks the application and verifies the user PIN by
        // role before the RSA operations.
        EidCardApi2 session = new ReaderSessionFactory(new NFCReader(CardTap.tap(new EidCard()))).createSession();
        assertEquals(0, session.open());
        assertEquals(0, session.isAppValid(new BoolResult()));
        assertEquals(0, session.verifyPin(PinReference.TEID_ROLE_USER, EidCard.PIN, new PinResult()));
        byte[] id = "{4A7A26B1-ABA5-48ef-8B6A-24A4BA42E787}".getBytes();
        ArrayList<Byte> first = new ArrayList<>(), second = new ArrayList<>(), plain = new ArrayList<>();
        assertEquals(0, session.rsaEncrypt(id, true, CryptoUsage.TEID_SIGN, ByteUtil.toByteList(DATA), first));
        assertEquals(0, session.rsaEncrypt(id, true, CryptoUsage.TEID_SIGN, ByteUtil.toByteList(DATA), second));
        // The same plaintext under the same key gives two different ciphertexts, which shows the
        // padding changes on every call.
        assertNotEquals(first, second);
        // Decrypting the second ciphertext with the same id and usage, and with the boolean set to
        // false, must return DATA byte for byte.
        assertEquals(0, session.rsaDecrypt(id, false, CryptoUsage.TEID_SIGN, second, plain));
        assertArrayEquals(DATA, ByteUtil.listToBytes(plain));
    }

    @Test
    public void readsTheBankCardTypeAndNumber() {
        CardSigner signer = open(new EidCard());
        FinancialCardInfo bank = new FinancialCardInfo();
        assertEquals(0, signer.readFinancialCard(bank));
        // readFinancialCard fills its holder and reports the type through isOK and getCardType,
        // which this card answers as a credit card.
        assertTrue(bank.isOK());
        assertEquals(FinancialCardInfo.CardType.TYPE_CREDIT_CARD, bank.getCardType());
        StringResult number = new StringResult();
        assertEquals(0, signer.readCardNumber(number));
        assertEquals(EidCard.CARD_NUMBER, number.data);
    }

    @Test
    public void findsTheCardNumberPastOtherTagsAndInTheFallbackRecord() {
        EidCard card = new EidCard();
        // the name WANG/LI starts with 57 ('W') before the real track 2 tag
        card.records.put(0x0C, "701A5F200757414E472F4C49570E" + EidCard.CARD_NUMBER + "D29122201234");
        // The records are put on the card before the signer opens and replaced between reads
        // below, so each readCardNumber call has to fetch the records anew.
        CardSigner signer = open(card);
        StringResult number = new StringResult();
        assertEquals(0, signer.readCardNumber(number));
        assertEquals(EidCard.CARD_NUMBER, number.data);
        // no track 2 in SFI 1; SFI 3 holds the 16-digit number in tag 5A, with no F pad
        card.records.put(0x0C, "70055F2403291231");
        // The record under 0x1C is added only now, so the first read above had to find the number
        // using the 0x0C record alone.
        card.records.put(0x1C, "700A5A08" + EidCard.CARD_NUMBER);
        assertEquals(0, signer.readCardNumber(number));
        assertEquals(EidCard.CARD_NUMBER, number.data);
    }

    @Test
    public void lockKeepsOtherThreadsOutAndResetDropsThePin() throws Exception {
        CardSigner signer = open(new EidCard());
        assertEquals(0, signer.verifyUserPin(EidCard.PIN, new PinResult()));
        assertEquals(0, signer.lockCard());
        final ByteResult random = new ByteResult();
        // This call runs on another thread while the card is locked; after 300 ms it must still be
        // waiting, and it may finish only once unlockCard releases the card.
        Thread other = new Thread(() -> signer.generateRandom(RandomLen.TEID_LENGTH_8, random));
        other.start();
        other.join(300);
        assertTrue(other.isAlive());
        assertEquals(0, signer.unlockCard());
        // Waits with no time limit, because the call is expected to complete as soon as the lock
        // is gone.
        other.join();
        assertEquals(8, random.data.length);

        // resetCard keeps the signer usable, so init and update still return 0, but the verified
        // PIN state is dropped and only signFinal fails.
        assertEquals(0, signer.resetCard());
        assertEquals(0, signer.initSign(SignAlg.TEID_ALG_AUTO, HashDataFrom.DEFAULT));
        assertEquals(0, signer.updateSign(DATA));
        // security status not satisfied: the reset card wants the PIN again
        assertEquals(0xE0106982L, signer.signFinal(new SignResult()));
    }

    @Test
    public void aCallAfterDisconnectAnswersNotOpenAndTheCardOpensAgain() {
        CardSigner signer = open(new EidCard());
        assertEquals(0, signer.disconnect());
        // After disconnect, a call answers with a not-open code instead of throwing, and
        // initialize alone reopens the same signer without a new reader.
        assertEquals(0xE0130036L, signer.getAbility(new AbilityInfo()));
        assertEquals(0, signer.initialize());
        assertEquals(0, signer.getAbility(new AbilityInfo()));
    }

    @Test
    public void findsTheKeyInAHighSlotAfterEmptyOnes() throws Exception {
        // The card is built with 9, and the signer must still find the signing key and the
        // certificate; the 128-byte signature means a 1024-bit RSA modulus.
        CardSigner signer = open(new EidCard(9));
        assertEquals(128, sign(signer, SignAlg.TEID_ALG_AUTO).data.length);
        ByteResult cert = new ByteResult();
        assertEquals(0, signer.readCertificate(cert));
        // readCertificate must return DER bytes equal to the encoding of CardTap's PEM
        // certificate.
        assertArrayEquals(CardTap.certificate().getEncoded(), cert.data);
    }
}
