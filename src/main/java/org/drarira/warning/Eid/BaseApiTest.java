/*
 * Base for device-reader test steps: a subclass implements perform() and records outcomes in a
 * shared string map keyed by step name, which getMap exposes and ResultData.getResulData attaches
 * to a result. The constructor loads the localized failure text that failAdd writes. Static
 * helpers give SHA-1 digests, random byte buffers and the formatted current time.
 */
package org.drarira.warning.Eid;

import android.content.Context;
import android.content.res.Resources;

import cn.telvotec.api.DeviceReader;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.CertInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.drarira.Utils.MyLog;
import org.drarira.warning.Eid.test.MyErrorCode;
import org.drarira.warning.R;

public abstract class BaseApiTest {
	private static final String TAG = BaseApiTest.class.getName();

	private static String RESULT_SUCCESS = "";
	private static String RESULT_FAILED = "";

	protected DeviceReader deviceReader = null; // 读写器接口
	protected Context context;
	protected Resources res;
	protected Map<String, String> map = new HashMap<String, String>();

	public BaseApiTest(Context context) {
		this.context = context;
		map.clear();
		res = context.getResources();
// These are static, so each construction reloads them for every instance.
RESULT_SUCCESS = res.getString(R.string.resultOK);
RESULT_FAILED = res.getString(R.string.resultFailed);
	}

	public BaseApiTest(Context context, DeviceReader deviceReader) {
		this(context);
		this.deviceReader = deviceReader;
	}

	protected void closeDevice() {
		// Needs deviceReader from the two-argument constructor or a subclass; any non-zero return
		// is treated as failure.
		long ret = deviceReader.closeDevice();
		if (0 != ret) {
			failAdd("closeDevice", ret);
		}
	}

	/**
	 * 记录错误描述，并将该步骤标记为失败
	 */
	public void failAdd(String more, long ret) {
		MyLog.w(TAG, MyErrorCode.getErrorDescription(ret));
		// A single "error" key holds only the most recent failure description, while the step name
		// gets the failed marker.
		map.put("error", MyErrorCode.getErrorDescription(ret));
		map.put(more, RESULT_FAILED);
		
	}

	public Map getMap() {
		return map;
	}

	protected abstract ResultData perform();

	public static class ResultData {
		public boolean isOK;
		public String more;
		public Map<String, String> map = null;

		public ResultData() {
			isOK = false;
			more = "";
		}

		/**
		 * Stores the given map reference rather than copying it, so later puts through that map
		 * still show up here.
		 */
		public ResultData getResulData(Map map) {
			this.map = map;
			return this;
		}
	};

	protected static byte[] SHA1(byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(data);
			byte[] digest = md.digest();
			return digest;

		} catch (NoSuchAlgorithmException e) {
			MyLog.e(TAG, e.toString());
			// Returns null if SHA-1 is unavailable, so callers must check before use.
			return null;
		}
	}

	/**
	 * 产生给定长度的随机值
	 * 
	 * @param len
	 *            产生随机值的长度
	 * @param random
	 *            输出的随机值
	 */
	public static boolean generateRandom(int len, ByteResult random) {
		if (len <= 0 || random == null) {
			return false;
		}

		Random r = new Random();
		random.data = new byte[len];

		for (int i = 0; i < len; ++i) {
			// Each byte is drawn from 0 to 15, so a len of 4 might give {3, 15, 0, 9}.
			int val = r.nextInt(16);
			random.data[i] = (byte) val;
		}

		return true;
	}

	/**
	 * 产生一个长度为2048的随机值
	 * 
	 * @param random
	 *            输出的随机值
	 */
	public static boolean generateRandom(ByteResult random) {
		Random r = new Random();
		int len = 2048;
		return generateRandom(len, random);
	}

	/**
	 * 显示证书信息
	 */
	protected void printCertInfo(CertInfo certInfo) {
		// Repeated calls overwrite the earlier certificate's entries.
		map.put("eid_issuer", certInfo.getIssuer());
		map.put("eid_issuer_sn", certInfo.getIssuerSN());
		map.put("eid_sn", certInfo.getSN());
	}

	/**
	 * 格式化时间
	 */
	public static String formatDate(String TimeFormat) {
		// Locale.US keeps month and day names in English whatever the device locale.
		SimpleDateFormat sdf = new SimpleDateFormat(TimeFormat, Locale.US);
		return sdf.format(new Date());
	}

}
