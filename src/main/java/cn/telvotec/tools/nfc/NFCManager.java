package cn.telvotec.tools.nfc;

import android.content.Context;
import android.nfc.NfcAdapter;

/** Whether the phone has NFC and whether it is switched on. */
public class NFCManager {
    private final NfcAdapter adapter;

    private NFCManager(Context context) {
        adapter = NfcAdapter.getDefaultAdapter(context);
    }

    public static NFCManager getInstance(Context context) {
        return new NFCManager(context);
    }

    public boolean isAvailable() {
        return adapter != null;
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }
}
