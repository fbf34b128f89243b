/*
 * Routes NFC tags to whichever subclass screen is resumed, using foreground dispatch that onResume
 * enables and onPause disables; each tag returns to this same activity as a new intent.
 * onNewIntent extracts an IsoDep connection and, unless isNfcBusy is set, marks the screen busy
 * before calling execute, so a subclass must clear isNfcBusy again to accept the next card.
 */
package org.drarira.warning.Eid;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import cn.telvotec.api.DeviceReader;

import org.drarira.Utils.ToastShow;
import org.drarira.warning.Eid.test.SignTest;

/**
 * 贴卡界面的基类: 界面在前台时NFC标签都交给它 (前台分发), 空闲时把贴上的卡交给 execute(IsoDep)
 */
public abstract class BaseNfcActivity extends BaseActivity {

	/** 正在读卡或还不能读卡 (如未输入PIN码) 时为true, 此时贴卡不处理 */
	protected boolean isNfcBusy;
	protected DeviceReader reader;
	private NfcAdapter nfcAdapter;
	private PendingIntent nfcIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// 系统把标签填入这个Intent再交回本界面 (onNewIntent), 故须可变
		nfcIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
				Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A null adapter means the device has no NFC, and a disabled one dispatches nothing, so
		// both cases skip registration.
		if (nfcAdapter != null && nfcAdapter.isEnabled()) {
			// The tech list limits dispatch to tags that offer IsoDep.
			nfcAdapter.enableForegroundDispatch(this, nfcIntent, null, new String[][] { { IsoDep.class.getName() } });
		}
	}

	@Override
	protected void onPause() {
		if (nfcAdapter != null && nfcAdapter.isEnabled()) {
			// Foreground dispatch must be disabled before the pause completes, so this comes
			// before super.onPause.
			nfcAdapter.disableForegroundDispatch(this);
		}
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// Intents without a tag, and tags without IsoDep, give null and are ignored without
		// touching isNfcBusy.
		IsoDep isoDep = tag == null ? null : IsoDep.get(tag);
		if (isoDep != null && !isNfcBusy) {
			isNfcBusy = true;
			execute(isoDep);
		}
	}

	/** 贴卡: 用这张卡读卡 */
	protected abstract void execute(IsoDep isoDep);

	/** 在当前读卡器上执行读卡操作; 目前只有签名 ("sign") */
	protected BaseApiTest.ResultData runTests(String apiName, String pin, String time) {
		return new SignTest(this, reader, pin, time).perform();
	}

	protected void showToast(int textId) {
		ToastShow.getInstance(this).toastShow(res.getString(textId));
	}

	/** 打开系统的NFC设置 */
	protected void openNFCSettings() {
		startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
	}
}
