package cn.telvotec;

import android.nfc.tech.IsoDep;

import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import eidcard.CardIsoDep;
import eidcard.EidCard;

/** Holds a card stand-in to the phone and hands out its IsoDep, as NFC dispatch would. */
public final class CardTap {

    public static IsoDep tap(EidCard card) {
        CardIsoDep.hold(card);
        return IsoDep.get(CardIsoDep.tag());
    }

    public static X509Certificate certificate() throws Exception {
        try (FileInputStream in = new FileInputStream("stubs/eidcard/card-cert.pem")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
