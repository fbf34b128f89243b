package eidcard;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

/**
 * Stands in for the NFC radio under Robolectric: every IsoDep talks to the EidCard held to the phone.
 * Registered for all tests in src/test/resources/robolectric.properties (shadows=eidcard.CardIsoDep).
 */
@Implements(IsoDep.class)
public class CardIsoDep extends ShadowIsoDep {
    private static EidCard card;

    /** Holds the card to the phone (a test holds a fresh one); without this a new EidCard is used. */
    public static EidCard hold(EidCard held) {
        card = held;
        return held;
    }

    /** A tag with IsoDep, as NFC dispatch hands it to an activity (EXTRA_TAG). */
    public static Tag tag() {
        return Tag.createMockTag(new byte[] {4, 1, 2, 3}, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0);
    }

    private static EidCard card() {
        return card != null ? card : hold(new EidCard());
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (!isConnected())
            card().powerUp();
        super.connect();
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) throws IOException {
        if (!isConnected())
            throw new IllegalStateException("Call connect() first!");
        return card().transceive(apdu);
    }
}
