/*
 * Drives an eID smart card through a CardReader: each operation builds an APDU in an ApduBuffer,
 * sends it with reader.sendApdu, and turns the two-byte status word into a result code, 0 for
 * 0x9000 and otherwise the status ORed with 0xE0100000. Application selection goes through
 * sendFileCommand, and file reads select the file first and then issue READ BINARY in chunks of
 * readChunkSize. PIN verification and PIN change send either a plaintext or a challenge-based
 * encrypted form, chosen by the appInfo version and apa value, and retry in plaintext when the
 * card answers 0x6A86. Output data comes back through out-parameters (lists, IntResult, PinResult,
 * AbilityInfo, CertRef), while the return value carries the status.
 */
package cn.telvotec.card.impl;

import cn.telvotec.card.EidCardApi2;
import cn.telvotec.apdu.ApduBuffer;
import cn.telvotec.apdu.ByteUtil;
import cn.telvotec.apdu.Logger;
import cn.telvotec.apdu.digest.Des3Cipher;
import cn.telvotec.apdu.digest.Sha1Digest;
import cn.telvotec.apdu.digest.Sm3Digest;
import cn.telvotec.apdu.digest.Sm4Cipher;
import cn.telvotec.app.base.CardAppBase;
import cn.telvotec.card.types.AlgorithmId;
import cn.telvotec.card.types.ByteOrder;
import cn.telvotec.card.types.CertRef;
import cn.telvotec.card.types.CipherAlgorithm;
import cn.telvotec.card.types.KeyGenParams;
import cn.telvotec.card.types.PinReference;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.IntResult;
import cn.telvotec.defines.PinLenRange;
import cn.telvotec.defines.PinResult;
import cn.telvotec.reader.CardReader;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 智能卡方式的实现
 */
public final class EidSmartCard extends CardAppBase {

	/**
	 * Sets card-specific limits on inherited fields: getPinLenRange reports 4..12, lcByteCount
	 * makes every Lc built with intToByteList a single byte, and readChunkSize caps each READ
	 * BINARY at 240 bytes.
	 */
	public EidSmartCard(CardReader reader) {
		super(reader);
		this.pinLenRange.min = 4;
		this.pinLenRange.max = 12;
		maxFileSize = 0x7FFF;
		maxRecordSize = 0xFFFF;
		lcByteCount = 1;
		apduBufferSize = 0x1000;
		this.readChunkSize = 240;
	}

	//SELECT 命令，p1 为 0 时按文件标识选择，为 4 时按名称选择
	private long sendFileCommand(byte p1, int fileId, ArrayList<Byte> dfName) {
		byte lc = 0x02;
		// 0xE0130019 is the code every command method in this class returns when no reader is
		// attached.
		if (reader == null)
			return 0xE0130019L;

		ArrayList<Byte> lcData = new ArrayList<Byte>();
		ArrayList<Byte> data;
		switch (p1) {
		case 0x00:
			data = ByteUtil.intToByteList(fileId, 2);
			break;
		case 0x04:
			// The name length is cast to a single byte, so it is the whole Lc field.
			lc = (byte) dfName.size();
			data = new ArrayList<Byte>(dfName);
			break;
		default:
			return 0xE0100005L;
		}
		lcData.add(lc);

		ApduBuffer apdu = new ApduBuffer(this.apduBufferSize, ApduBuffer.CardType.EID_SMART_CARD);
		apdu.writeApduLists((byte) 0x00, (byte) 0xA4, p1, (byte) 0x00, lcData, data);
		ByteResult resp = new ByteResult();
		ByteResult status = new ByteResult();

		long ret = reader.sendApdu(apdu.getBuffer(), resp, status);
		if (0 != ret)
			return ret;

		// Any status other than 0x9000 is folded into the error range; for example, 0x6A82 becomes
		// 0xE0106A82.
		int sw = ByteUtil.bytesToUnsignedShort(status.data);
		if (0x9000 != sw)
			return sw | 0xE0100000L;
		return 0;
	}

	@Override
	public final long init() {
		return ensureAppSelected(true);
	}

	@Override
	public final long setSecureMode(boolean isSecure) {
		return ensureAppSelected(false);	//忽略参数，始终传入false
	}

	@Override
	public final long ensureAppSelected(boolean force) {
		byte[] aid = ByteUtil.hexToBytes("A000000003454944");
		boolean needSelect = force || this.selectFile(0x4000) != 0;
		if (needSelect && this.sendFileCommand((byte) 0x04, 0x0000, ByteUtil.toByteList(aid)) != 0) {
			//按AID选择失败时再试一次
			long ret = this.sendFileCommand((byte) 0x04, 0x0000, ByteUtil.toByteList(aid));
			if (ret != 0)
				return ret;
		}
		return 0;
	}

	@Override
	public final long rsaDecrypt(AlgorithmId algId, int containerNo,
			ArrayList<Byte> hash, ArrayList<Byte> signature) {
		long ret;
		if (reader == null)
			return 0xE0130019L;
		ApduBuffer apdu = new ApduBuffer(this.apduBufferSize, ApduBuffer.CardType.EID_SMART_CARD);
		ret = this.checkMaxRecordSize(containerNo);
		if (0 != ret)
			return ret;

		ArrayList<Byte> data = new ArrayList<Byte>();
		byte[] cmdData= {0x00, 0x00, 0x00, 0x00};	//CLA、INS、P1、P2
		switch(algId) {
		case TEID_ALG_RSA1024: {
			if (hash.size() != 128)
				return 0xE0100006L;
			cmdData[0] = (byte) 0x80; cmdData[1] = 0x48; cmdData[2] = 0x40; cmdData[3] = 0x00;
			data.add((byte) 0xC2);
			data.add((byte) 0x02);
			// The container number is written high byte first; for example, 0x0102 becomes 01 02.
			data.add((byte)((containerNo>>8) & 0x000000FF));
			data.add((byte)containerNo);

			data.add((byte) 0xC1);
			// 81 80 is a one-byte BER length of 128. The other cases use 81 A0 for 160, 82 01 00
			// for 256, and 82 00 20 for 32.
			data.add((byte) 0x81);
			data.add((byte) 0x80);

			break;
		}
		case TEID_ALG_RSA1280: {
			if (hash.size() != 160)
				return 0xE0100006L;
			cmdData[0] = (byte) 0x80; cmdData[1] = 0x48; cmdData[2] = 0x40; cmdData[3] = 0x01;

			data.add((byte) 0xC2);
			data.add((byte) 0x02);
			data.add((byte)((containerNo>>8) & 0x000000FF));
			data.add((byte)containerNo);

			data.add((byte) 0xC1);
			data.add((byte) 0x81);
			data.add((byte) 0xA0);

			break;
		}
		case TEID_ALG_RSA2048: {
			if (hash.size() != 256)
				return 0xE0100006L;
			cmdData[0] =(byte) 0x80; cmdData[1] = 0x48; cmdData[2] = 0x40; cmdData[3] = 0x02;

			data.add((byte) 0xC2);
			data.add((byte) 0x02);
			data.add((byte)((containerNo>>8) & 0x000000FF));
			data.add((byte)containerNo);

			data.add((byte) 0xC1);
			data.add((byte) 0x82);
			data.add((byte) 0x01);
			data.add((byte) 0x00);

			break;
		}
		case TEID_ALG_SM2: {
			if (hash.size() != 32)
				return 0xE0100006L;
			cmdData[0] = (byte) 0x80; cmdData[1] = 0x4E; cmdData[2] = 0x00; cmdData[3] = 0x00;
			data.add((byte) 0xC2);
			data.add((byte) 0x02);
			data.add((byte)((containerNo>>8) & 0x000000FF));
			data.add((byte)containerNo);

			data.add((byte) 0xC1);
			data.add((byte) 0x82);
			data.add((byte) 0x00);
			data.add((byte) 0x20);

			break;
		}
		default : {
			return 0xE0100007L;
		}
		}

		data.addAll(hash);

		// Lc covers the tags and the input together, and the trailing Le of 0 asks for the full
		// response.
		apdu.writeHeaderApduLe(cmdData, ByteUtil.intToByteList(data.size(), this.lcByteCount), data, (byte) 0);
		ByteResult resp = new ByteResult();
		ByteResult status = new ByteResult();

		ret = reader.sendApdu(apdu.getBuffer(), resp, status);
		if (0 !=  ret)
			return ret;

		int sw = ByteUtil.bytesToUnsignedShort(status.data);
		if (0x9000 != sw)
			return sw | 0xE0100000L;
		else {
			if (resp.data != null) {
				for (int i = 0; i < resp.data.length; i++)
					signature.add(resp.data[i]);
			}
		}
		return 0;
	}

	@Override
	public final long computeCipher(ArrayList<Byte> plain, CipherAlgorithm alg,
			int encrypt, ByteOrder bo, IntResult keyId, AlgorithmId keyUse) {
		if (reader == null)
			return 0xE0130019L;
		ApduBuffer apdu = new ApduBuffer(this.apduBufferSize, ApduBuffer.CardType.EID_SMART_CARD);
		ArrayList<Byte> data = new ArrayList<Byte>();
		byte ins = (byte)0x4A, p1 = 0x00, p2 = 0x00;
		int len = 0;
		switch(alg) {
		case TEID_ALG_0XFF:
			p1 = (byte) 0xFF;
			len = 0;
			break;
		case TEID_ALG_SSF33:
			p1 = 0x02;
			len = 16;
			break;
		case TEID_ALG_DES:
			p1 = 0x04;
			len = 8;
			break;
		case TEID_ALG_TDES:
			p1 = 0x05;
			len = 16;
			break;
		case TEID_ALG_TDES_192:
			p1 = 0x06;
			len = 24;
			break;

		default:
			return 0xE0100007L;
		}

		// A null or unlisted byte order returns 0xE0100005. Big-endian sets bit 0x10 of P2, and
		// little-endian leaves it clear.
		if (bo != null) {
			switch(bo) {
			case TEID_BIG_ORDER:
				p2 |= 0x10;				//字节顺序
				break;
			case TEID_LITTLE_ORDER:

				break;

			default:
				return 0xE0100005L;
			}
		} else {
			return 0xE0100005L;
		}

		switch(alg) {
		case TEID_ALG_0XFF: {
			// keyId is an in/out value: for FF its low three bits choose the key in P2, and it is
			// overwritten after the card answers.
			p2 |= keyId.result & 0x07;
			break;
		}
		default:
			p2 |= 0x01;
		}

		if (len != plain.size())
			return 0xE0100006L;

		int lc = 0;
		// Only the non-FF algorithms send a body, tag C1 followed by the length and then the plain
		// bytes. For DES this is C1 08 plus 8 bytes, so Lc is 10; FF sends Lc 0 with no data.
		if (alg != CipherAlgorithm.TEID_ALG_0XFF) {
			lc = 2;					//标签和长度
			data.add((byte) 0xC1);	//标签
			data.add((byte)len);	//长度
			lc += len;
			data.addAll(plain);
		}

		apdu.writeApduListsLe((byte) 0x80, ins, p1, p2,
				ByteUtil.intToByteList(lc, this.lcByteCount),
				data, (byte) 0);

		ByteResult resp = new ByteResult();
		ByteResult status = new ByteResult();
		long ret = reader.sendApdu(apdu.getBuffer(), resp, status);
		if (0 !=  ret)
			return ret;

		int sw = ByteUtil.bytesToUnsignedShort(status.data);
		if (0x9000 != sw) {
			if (alg.equals(CipherAlgorithm.TEID_ALG_0XFF)) {
				ApduBuffer retryApdu = new ApduBuffer(this.apduBufferSize, ApduBuffer.CardType.EID_SMART_CARD);
				// The FF retry is just the header plus a single Le byte of 00, and its status
				// replaces the first one.
				retryApdu.writeApdu((byte) 0x80, ins, p1, p2, new byte[] {(byte)0x00});	//注意Le为0

				ret = reader.sendApdu(retryApdu.getBuffer(), resp, status);
				if (0 !=  ret)
					return ret;

				sw = ByteUtil.bytesToUnsignedShort(status.data);
			}
			if (0x9000 != sw)
				return sw | 0xE0100000L;
		}

		// keyId is reset to 0 on every success, so the FF path always returns 0 in it.
		keyId.result = 0;
		if (alg != CipherAlgorithm.TEID_ALG_0XFF) {
			// ret is preset so that a parse failure returns 0xE010001F. If the response is empty,
			// keyId ends at 1. Otherwise it is the little-endian value plus one; for example, a
			// parsed 5 becomes 6.
			ret = 0xE010001FL;
			try {
				if (resp.data != null) {
					keyId.result = ByteUtil.bytesToIntLe(resp.data);
				}
			} catch (IllegalArgumentException e) {
				return ret;
			}
			keyId.result++;
		}
		return 0;
	}

	@Override
	public final long verifyPin(PinReference pinId, String strPin, PinResult result) {
		if (reader == null)
			return 0xE0130019L;

		if (null == pinId || null == strPin)
			return 0xE0130005L;

		long ret = this.checkPinLength(strPin.length());
		if (ret != 0)
			return ret;

		// result is reset before any card exchange, so a failure from getChallenge or the reader
		// leaves it unlocked with 0 retries.
		if (result != null) {
			result.isLock = false;
			result.retryNum = 0;
		}

		boolean isNewEncrypt = false;
		String strPlainPin = new String(strPin);
		// An odd-length PIN gets an F nibble so that it decodes into whole bytes; for example,
		// "12345" becomes "12345F", which is 12 34 5F. The hashes below are taken over these
		// padded bytes.
		if (0 != (strPlainPin.length() % 2))
			strPlainPin += "F";
		byte[] pin = ByteUtil.hexToBytes(strPlainPin);
		byte[] pinData = pin;

		if (appInfo.version.isVer2_0()) {
			byte[]  encryptBytes = null;
			isNewEncrypt = true;
			ArrayList<Byte> ranBytes = new ArrayList<Byte>();
			// When apa is "00", the first 16 bytes of the SHA-1 hash key a 3DES encryption of an
			// 8-byte challenge. When apa is "01", the first 16 bytes of the SM3 hash key an SM4
			// encryption of a 16-byte challenge. Any other apa value, or a 3DES exception, leaves
			// pinData null, and 0xE0100007 is returned.
			if (appInfo.apa.getValue().equals("00")) {
				Sha1Digest sha1 = new Sha1Digest();
				sha1.init();
				sha1.update(ByteUtil.hexToBytes(strPlainPin));
				byte[] hashData = sha1.doFinal();
				byte[] hashData16 = new byte[16];
				System.arraycopy(hashData, 0, hashData16, 0, 16);

				//3DES
				ret = this.getChallenge(8, ranBytes);
				if (0 != ret)
					return ret;
				byte[] ranDbytes = ByteUtil.listToBytes(ranBytes);
				byte[] encryptKey = null;
				if ((hashData16 != null) && (hashData16.length == 16)) {
					// The 24-byte key is the 16 hash bytes followed by their first 8 again, giving
					// the K1 K2 K1 layout.
					encryptKey = new byte[24];
					Arrays.fill(encryptKey, (byte) 0);
					System.arraycopy(hashData16, 0, encryptKey, 0, 16);
					System.arraycopy(hashData16, 0, encryptKey, 16, 8);
				}
				try {
					encryptBytes = Des3Cipher.encrypt(ranDbytes, encryptKey);
				} catch (Exception e) {
					Logger.log("encryptBytes: " + e.getMessage());
				}
			}
			else if (appInfo.apa.getValue().equals("01")) {
				//sm3
				Sm3Digest sm3 = new Sm3Digest();
				sm3.init();
				sm3.update(ByteUtil.hexToBytes(strPlainPin));
				byte[] hashData = new byte[32];
				sm3.doFinal(hashData);
				byte[] hashData16 = new byte[16];
				System.arraycopy(hashData, 0, hashData16, 0, 16);

				//sm4
				ret = this.getChallenge(16, ranBytes);
				if (0 != ret)
					return ret;

				byte[] ranDbytes = ByteUtil.listToBytes(ranBytes);

				Sm4Cipher cipher = Sm4Cipher.getInstance();
				cipher.init(hashData16);
				encryptBytes = cipher.encrypt(ranDbytes);
			}
			pinData = encryptBytes;
			if (pinData == null)
				return 0xE0100007L;
		}

		byte Lc = (byte)pinData.length;
		ApduBuffer apdu = new ApduBuffer(this.apduBufferSize, ApduBuffer.CardType.EID_SMART_CARD);
		apdu.writeApduBytes((byte)0x00, (byte)0x20, isNewEncrypt == true ? (byte)1 : (byte)0,
				(byte)0x00,
				new byte[] {Lc}, pinData);

		ByteResult resp = new ByteResult();
		ByteResult status = new ByteResult();
		ret = reader.sendApdu(apdu.getBuffer(), resp, status);
		if (0 !=  ret)
			return ret;
		int sw = ByteUtil.bytesToUnsignedShort(status.data);
		// On 0x6A86 the same buffer is rewritten with the plaintext PIN, P1 0 and P2 81, and the
		// status of this second exchange is the one evaluated below.
		if ((sw & 0x0000FFFF) == 0x6A86) {//P1、P2参数不正确时改用明文和P2=0x81重试
			apdu.writeApduBytes((byte)0x00, (byte)0x20, (byte)0, (byte)0x81,
					new byte[] {(byte) pin.length}, pin);

			ret = reader.sendApdu(apdu.getBuffer(), resp, status);
			if (0 !=  ret)
				return ret;

			sw = ByteUtil.bytesToUnsignedShort(status.data);
		}

		if ((sw & 0x0000FFFF) == 0x9000)
			return 0;
		if (result != null) {
			// 0x6983 and 0x6984 mark the PIN as locked. For 0x63Cx the low nibble is the number of
			// tries left; for example, 0x63C2 gives 2, and 0x63C0 also sets isLock.
			if ((sw & 0x0000FFFF) == 0x6983 || (sw & 0x0000FFFF) == 0x6984)	//验证方法锁死
				result.isLock = true;
			else if ((sw & 0x0000FFF0) == 0x63C0) {//密码错误
				result.retryNum = (sw & 0x0000000F);
				if (result.retryNum == 0)
					result.isLock = true;
			}
		}
		return sw | 0xE0100000L;
	}

	@Override
	public final long changePin(PinReference pinId, String strOldPin,
			String strNewPin, PinResult pinFlag) {
		if (reader == null)
			return 0xE0130019L;

		if (null == pinId || null == strOldPin || null == strNewPin)
			return 0xE0130005L;

		long ret = this.checkPinLength(strOldPin.length());
		if (ret != 0)
			return ret;

		ret = this.checkPinLength(strNewPin.length());
		if (ret != 0)
			return ret;

		if (pinFlag != null) {
			pinFlag.isLock = false;
			pinFlag.retryNum = 0;
		}

		String strPlainOld = new String(strOldPin);
		String strPlainNew = new String(strNewPin);

		if (0 != (strPlainOld.length() % 2))
			strPlainOld += "F";
		if (0 != (strPlainNew.length() % 2))
			strPlainNew += "F";

		byte[] oldbuf = ByteUtil.hexToBytes(strPlainOld);
		byte[] newbuf = ByteUtil.hexToBytes(strPlainNew);

		byte[] lc = null;
		ArrayList<Byte> data = new ArrayList<Byte>();

		int encryptFlag = 0x80;
		if (appInfo.version.isVer2_0()) {
			Logger.log("2.0");
			encryptFlag = 0x84;
			byte[]  newEncryptBytes = null;
			if (appInfo.apa.getValue().equals("00")) {
				Logger.log("3DES");
				//3DES
				Logger.log("对旧密码进行sha1");
				Sha1Digest sha1 = new Sha1Digest();
				sha1.init();
				sha1.update(ByteUtil.hexToBytes(strPlainOld));
				byte[] hashData = sha1.doFinal();
				byte[] hashData16 = new byte[16];
				System.arraycopy(hashData, 0, hashData16, 0, 16);
				Logger.log("对新密码加密 ECB");
				try {
					// The new PIN block is its byte count in hex followed by the PIN, padded to
					// the 8-byte block. For example, "123456" becomes 03 12 34 56 before padding.
					byte[] pid = EidCardApi2.padToBlockSize(ByteUtil.hexToBytes(
							String.format("%02X", strPlainNew.length()/2) + strPlainNew), 8, false);
					// ECB with the 16-byte hash used directly as the DESede key, unlike verifyPin,
					// which expands the key to 24 bytes.
					newEncryptBytes = Des3Cipher.encryptWithMode(hashData16, pid, "DESede", "/ECB/NoPadding");
					Logger.logBytes("after 3DES, pinNewEncrypted", newEncryptBytes);
				} catch (Exception e) {
					Logger.log("encryptBytes: " + e.getMessage());
					return 0xE0100007L;
				}
				// Lc counts the ciphertext plus the 4 MAC bytes appended later; for example, an
				// 8-byte ciphertext gives Lc 12.
				lc = new byte[] {(byte)(newEncryptBytes.length+4)};
				Logger.log("lc+4 = " + (newEncryptBytes.length+4));
				// The MAC input repeats the header with CLA 84, then Lc, then the ciphertext, in
				// the same order they are sent.
				ArrayList<Byte> toCalcMac = new ArrayList<Byte>();
				toCalcMac.add((byte) 0x84);
				toCalcMac.add((byte) 0x5E);
				toCalcMac.add((byte) 0x01);
				toCalcMac.add((byte) 0x00);
				toCalcMac.addAll(ByteUtil.toByteList(lc));
				toCalcMac.addAll(ByteUtil.toByteList(newEncryptBytes));
				Logger.log("计算mac");
				ArrayList<Byte> outMac = new ArrayList<Byte>();
				ArrayList<Byte> iv0 = new ArrayList<Byte>();
				// The MAC IV is a fresh 8-byte card challenge, fetched after the PIN block is
				// encrypted and before the command is sent.
				ret = this.getChallenge(8, iv0);
				if (0 != ret)
					return ret;
				Logger.logBytes("取8字节随机数（作初始化向量）", ByteUtil.listToBytes(iv0));
				
				Logger.logBytes("命令报文数据", ByteUtil.listToBytes(toCalcMac));

				// Padding for the MAC passes true, while the PIN block above passes false.
				byte[] pad = EidCardApi2.padToBlockSize(ByteUtil.listToBytes(toCalcMac), 8, true);
				EidCardApi2.computeMac(ByteUtil.listToBytes(iv0), pad, hashData16, outMac);
				Logger.logBytes("mac", ByteUtil.listToBytes(outMac));
				data.addAll(ByteUtil.toByteList(newEncryptBytes));
				data.addAll(outMac);
			}
			else if (appInfo.apa.getValue().equals("01")) {
				Logger.log("SM4");
				Sm3Digest sm3 = new Sm3Digest();
				sm3.init();
				sm3.update(ByteUtil.hexToBytes(strPlainOld));
				byte[] hashData = new byte[32];
				sm3.doFinal(hashData);
				byte[] hashData16 = new byte[16];
				System.arraycopy(hashData, 0, hashData16, 0, 16);

				Sm4Cipher cipher = Sm4Cipher.getInstance();
				cipher.init(hashData16);

				// Same PIN block as the 3DES branch, padded to the 16-byte SM4 block and encrypted
				// under the SM3-derived key.
				byte[] pid = EidCardApi2.padToBlockSize(ByteUtil.hexToBytes(
						String.format("%02X", strPlainNew.length()/2) + strPlainNew), 16, false);
				newEncryptBytes = cipher.encrypt(pid);	//加密
				Logger.logBytes("SM4 ECB -> new PIN after ENCRYPTED", newEncryptBytes);
				lc = new byte[] {(byte)(newEncryptBytes.length+4)};
				Logger.log("lc = " + (newEncryptBytes.length+4));

				ArrayList<Byte> toCalcMac = new ArrayList<Byte>();
				toCalcMac.add((byte) 0x84);
				toCalcMac.add((byte) 0x5E);
				toCalcMac.add((byte) 0x01);
				toCalcMac.add((byte) 0x00);
				toCalcMac.addAll(ByteUtil.toByteList(lc));
				toCalcMac.addAll(ByteUtil.toByteList(newEncryptBytes));

				ArrayList<Byte> iv0 = new ArrayList<Byte>();
				// The SM4 MAC uses a 16-byte challenge as its IV, and the cipher is re-initialised
				// with the same key before computing the MAC.
				ret = this.getChallenge(16, iv0);
				if (0 != ret)
					return ret;
				byte[] iv0Dbytes = ByteUtil.listToBytes(iv0);
				cipher.init(hashData16);

				byte[] dataIn = ByteUtil.listToBytes(toCalcMac);
				Logger.logBytes("SM4->MAC dataIn", dataIn);
				byte[] pad68 = EidCardApi2.padToBlockSize(dataIn, 16, true);
				Logger.logBytes("SM4->MAC iv", iv0Dbytes);
				Logger.logBytes("SM4->MAC dataIn after PADDING", pad68);
				byte[] macOut = cipher.mac(iv0Dbytes, pad68);	//计算mac
				Logger.logBytes("SM4->MAC macOut", macOut);
				byte[] macOut16 = new byte[16];
				// Copies the 16 bytes starting at offset 16, so the mac output must be at least 32
				// bytes or arraycopy throws. A 16-byte ciphertext gives 21 bytes of MAC input,
				// which pads to 32.
				System.arraycopy(macOut, 16, macOut16, 0, macOut16.length);	//取从第16字节起的16字节
				Logger.logBytes("SM4->MAC macOut last 16", macOut16);
				// The 16 bytes are folded into 4 by XORing four 4-byte words: w0 ^ w1 ^ w2 ^ w3.
				byte[] macOut1 = new byte[4];
				System.arraycopy(macOut16, 0, macOut1, 0, 4);
				byte[] macOut2 = new byte[4];
				System.arraycopy(macOut16, 4, macOut2, 0, 4);
				byte[] macOut12 = EidCardApi2.xorBytes(macOut1, macOut2);
				Logger.logBytes("macOut12", macOut12);
				byte[] macOut3 = new byte[4];
				System.arraycopy(macOut16, 8, macOut3, 0, 4);
				byte[] macOut123 = EidCardApi2.xorBytes(macOut12, macOut3);
				Logger.logBytes("macOut123", macOut123);
				byte[] macOut4 = new byte[4];
				System.arraycopy(macOut16, 12, macOut4, 0, 4);
				byte[] macOut1234 = EidCardApi2.xorBytes(macOut123, macOut4);
				Logger.logBytes("macOut1234", macOut1234);
				data.addAll(ByteUtil.toByteList(newEncryptBytes));
				data.addAll(ByteUtil.toByteList(macOut1234));
			}
		}
		else {
			encryptFlag = 0x80;
			lc = new byte[] {(byte) (oldbuf.length + 1 + newbuf.length)};

			data.addAll(ByteUtil.toByteList(oldbuf));
			data.add((byte) 0xFF);
			data.addAll(ByteUtil.toByteList(newbuf));
		}

		// lc stays null only on version 2.0 when apa is neither "00" nor "01".
		if (lc == null)
			return 0xE0100007L;
		ApduBuffer apdu = new ApduBuffer(this.apduBufferSize, ApduBuffer.CardType.EID_SMART_CARD);
		apdu.writeApduBytesList((byte) encryptFlag, (byte) 0x5E, (byte) 0x01,
				(byte) 0x00, lc, data);

		ByteResult resp = new ByteResult();
		ByteResult status = new ByteResult();

		ret = reader.sendApdu(apdu.getBuffer(), resp, status);

		if (0 !=  ret)
			return ret;
		int sw = ByteUtil.bytesToUnsignedShort(status.data);

		// The retry always sends the plaintext old, FF, new body with CLA 80 and P2 81, taking Lc
		// from the rebuilt data.
		if ((sw & 0x0000FFFF) == 0x6A86) {//P1、P2参数不正确时改用明文和P2=0x81重试
			data.clear();
			data.addAll(ByteUtil.toByteList(oldbuf));
			data.add((byte) 0xFF);
			data.addAll(ByteUtil.toByteList(newbuf));
			apdu = new ApduBuffer(this.apduBufferSize, ApduBuffer.CardType.EID_SMART_CARD);
			apdu.writeApduBytesList((byte) 0x80, (byte) 0x5E, (byte) 0x01,
					(byte) 0x81, new byte[] {(byte) data.size()}, data);

			ret = reader.sendApdu(apdu.getBuffer(), resp, status);
			if (0 !=  ret)
				return ret;

			sw = ByteUtil.bytesToUnsignedShort(status.data);
		}
		if ((sw & 0x0000FFFF) == 0x9000)
			return 0;

		// Same status mapping as verifyPin: 0x6983 or 0x6984 locks, and 0x63Cx gives x tries left.
		if (pinFlag != null) {
			if ((sw & 0x0000FFFF) == 0x6983 || (sw & 0x0000FFFF) == 0x6984)	//验证方法锁死
				pinFlag.isLock = true;
			else if ((sw & 0x0000FFF0) == 0x63C0) {//密码错误
				pinFlag.retryNum = (sw & 0x0000000F);
				if (pinFlag.retryNum == 0)
					pinFlag.isLock = true;
			}		
		}
		return sw | 0xE0100000L;
	}

	@Override
	public final long getPinLenRange(PinLenRange lenRange) {
		lenRange.max = this.pinLenRange.max;
		lenRange.min = this.pinLenRange.min;
		return 0;
	}

	@Override
	public final long queryAbility(AbilityInfo info) {
		ArrayList<Byte> data = new ArrayList<Byte>();
		int fileId = 0x4000;
		long ret = 0x00000000;

		ret = this.readFileData(fileId, 0x0000, 0x0040, data);//读取64字节的数据
		if (0x00000000 != ret)
			return ret;

		byte[] mfInfo = ByteUtil.listToBytes(data);
		//0-5字节：对称、非对称、哈希算法标志

		byte[] dllVer = new byte[1];	//动态库版本
		Arrays.fill(dllVer, (byte) 0);
		System.arraycopy(mfInfo, 16, dllVer, 0, 1);
		info.shDllVer = dllVer[0];

		byte[] chipVer = new byte[2];	//芯片版本
		Arrays.fill(chipVer, (byte) 0);
		System.arraycopy(mfInfo, 19, chipVer, 0, 2);
		// The chip, Java and COS versions are byte-reversed before bytesToShort, while the
		// file-system version is not, so these fields are read in opposite byte orders.
		info.shChipVer = ByteUtil.bytesToShort(
				ByteUtil.listToBytes(ByteUtil.reverseToByteList(chipVer, 2)));

		byte[] javaVer = new byte[2];	//java版本
		Arrays.fill(javaVer, (byte) 0);
		System.arraycopy(mfInfo, 21, javaVer, 0, 2);
		info.shJavaVer = ByteUtil.bytesToShort(
				ByteUtil.listToBytes(ByteUtil.reverseToByteList(javaVer, 2)));

		byte[] isOffline = new byte[1];	//脱机标志
		Arrays.fill(isOffline, (byte) 0);
		System.arraycopy(mfInfo, 23, isOffline, 0, 1);
		info.shOfflineFlag = isOffline[0];

		byte[] cosVer = new byte[2];
		Arrays.fill(cosVer, (byte) 0);
		System.arraycopy(mfInfo, 17, cosVer, 0, 2);
		info.shCosVer = ByteUtil.bytesToShort(
				ByteUtil.listToBytes(ByteUtil.reverseToByteList(cosVer, 2)));

		byte[] symm = new byte[2];
		Arrays.fill(symm, (byte) 0);
		System.arraycopy(mfInfo, 0, symm, 0, 2);
		info.symmetricItems = ByteUtil.bytesToUnsignedShort(symm);

		byte[] asymm = new byte[2];
		Arrays.fill(asymm, (byte) 0);
		System.arraycopy(mfInfo, 2, asymm, 0, 2);
		info.asymmetricItems = ByteUtil.bytesToUnsignedShort(asymm);

		byte[] hash = new byte[2];
		Arrays.fill(hash, (byte) 0);
		System.arraycopy(mfInfo, 4, hash, 0, 2);
		info.hashItems = ByteUtil.bytesToUnsignedShort(hash);

		byte[] FS = new byte[2];
		Arrays.fill(FS, (byte) 0);
		System.arraycopy(mfInfo, 24, FS, 0, 2);
		info.shFileSystemVer = ByteUtil.bytesToShort(FS);

		info.shUserAsymAlgType = mfInfo[26];

		// info.issuerOrg needs room for 2 bytes and info.idCarrier for 8.
		System.arraycopy(mfInfo, 6, info.issuerOrg, 0, 2);
		System.arraycopy(mfInfo, 8, info.idCarrier, 0, 8);

		return 0x00000000;
	}

	@Override
	public final long readPublicKey(AlgorithmId algId, int containerNo,
			CertRef rsaPublic, int secureCertNo, AlgorithmId secureAlg,
			KeyGenParams param, HashAlg hashAlg, ArrayList<Byte> backup) {
		if (reader == null)
			return 0xE0130019L;
		long ret;
		ArrayList<Byte> data = new ArrayList<Byte>();
		new ApduBuffer(this.apduBufferSize, ApduBuffer.CardType.EID_SMART_CARD);
		ret = this.checkMaxRecordSize(containerNo);
		if (0 != ret)
			return ret;

		int verlen = 0;
		switch(algId) {
		case TEID_ALG_RSA1024:
			verlen = 132;
			break;
		case TEID_ALG_RSA1280:
			verlen = 164;
			break;
		case TEID_ALG_RSA2048:
			verlen = 260;
			break;
		case TEID_ALG_SM2:
			verlen = 64;
			break;
		default:
			return 0xE0100007L;
		}

		ret = this.readFileData(containerNo, 2, verlen, data);
		if (0 != ret)
			return ret;

		switch(algId) {
		case TEID_ALG_RSA1024: 
		case TEID_ALG_RSA1280: 
		case TEID_ALG_RSA2048: {
			// For RSA2048, bytes 0..255 fill the modulus and bytes 256..259 become exponent[0..3].
			// The target arrays must be at least that long.
			for (int i = 0; i < verlen-4; i++)
				rsaPublic.modulus[i] = data.get(i);
			for (int i = verlen-4; i < verlen; i++)//最后4个字节
				rsaPublic.exponent[i+4-verlen] = data.get(i);
			break;
		}
		case TEID_ALG_SM2: {
			for (int i = 0; i < verlen; i++)
				rsaPublic.sm2Key[i] = data.get(i);
			break;
		}
		default:
			return 0xE0100007L;
		}

		return 0;
	}

	@Override
	public final long selectFile(int fileID) {
		return this.sendFileCommand((byte) 0x00, fileID, new ArrayList<Byte>());
	}

	@Override
	public final long readFileData(int fileId, int offset, int len, ArrayList<Byte> data) {
		if (reader == null)
			return 0xE0130019L;

		byte ins = (byte)0xB0;
		long ret = this.checkMaxFileSize(offset);
		if (ret != 0)
			return ret;

		ret = this.selectFile(fileId);
		if (ret != 0)
			return ret;

		if (len == 0)
			return this.readFileData(fileId, offset, data);

		// Each pass puts the offset in P1 (high byte) and P2 (low byte) and asks for at most
		// readChunkSize bytes. Offset and len advance by the requested count, not by the bytes
		// actually returned. For example, reading 500 bytes from offset 0 takes 240 at 0, 240 at
		// 240, then 20 at 480.
		while(len > 0) {
			byte p1 = (byte) ((offset >> 8) & 0xFF);
			byte p2 = (byte)(offset);
			int nPerLen;
			if (readChunkSize < len)
				nPerLen = readChunkSize;
			else
				nPerLen = len;

			byte Lc = (byte)nPerLen;
			byte[] Buff = new byte[1];
			Buff[0] = Lc;

			ApduBuffer apdu = new ApduBuffer(this.apduBufferSize, ApduBuffer.CardType.EID_SMART_CARD);
			// The single trailing byte acts as Le, and no body is sent.
			apdu.writeApdu((byte)0x00, ins, p1, p2, Buff);
			ByteResult resp = new ByteResult();
			ByteResult status = new ByteResult();

			ret = reader.sendApdu(apdu.getBuffer(), resp, status);
			if (0 !=  ret)
				return ret;

			int sw = ByteUtil.bytesToUnsignedShort(status.data);
			if (0x9000 != sw) {
				return sw | 0xE0100000L;
			}
			else {
				if (resp.data != null) {
					for (int i = 0; i < resp.data.length; i++)
						data.add(resp.data[i]);
				}
				// Masking with 0xFF keeps chunk sizes above 127 positive when the byte is widened
				// back to an int.
				offset += Lc & 0xFF;
				len -= Lc & 0xFF;
			}
		}
		return 0;
	}

	@Override
	public final long getChallenge(int len, ArrayList<Byte> data) {
		if (reader == null)
			return 0xE0130019L;
		ApduBuffer apdu = new ApduBuffer(this.apduBufferSize, ApduBuffer.CardType.EID_SMART_CARD);
		byte[] cmd = {
				(byte) 0x00,
				(byte) 0x84, 
				(byte) 0x00, 
				(byte) 0x00,
				(byte) 0x08
		};
		cmd[4] = (byte) len;
		apdu.setBuffer(cmd);

		ByteResult resp = new ByteResult();
		ByteResult status = new ByteResult();
		long ret = reader.sendApdu(apdu.getBuffer(), resp, status);
		if (0 !=  ret)
			return ret;
		int sw = ByteUtil.bytesToUnsignedShort(status.data);
		if (0x9000 != sw)
			return sw | 0xE0100000L;
		else {
			for (int i = 0; i < resp.data.length; i++)
				data.add(resp.data[i]);
		}
		return 0;
	}

	@Override
	public final long rsaEncrypt(AlgorithmId algId, int containerNo,
			ArrayList<Byte> hash, ArrayList<Byte> signature) {
		long ret;
		if (reader == null)
			return 0xE0130019L;
		ApduBuffer apdu = new ApduBuffer(this.apduBufferSize, ApduBuffer.CardType.EID_SMART_CARD);
		ret = this.checkMaxRecordSize(containerNo);
		if (0 != ret)
			return ret;

		ArrayList<Byte> data = new ArrayList<Byte>();
		boolean withLe = true;
		byte[] commandHead= {0x00, 0x00, 0x00, 0x00};	//CLA、INS、P1、P2
		switch(algId) {
		case TEID_ALG_RSA1024: {
			if (hash.size() != 128)
				return 0xE0100006L;
			commandHead[0] = (byte) 0x80; commandHead[1] = 0x46; commandHead[2] = 0x40; commandHead[3] = 0x00;
			data.add((byte) 0xC0);
			data.add((byte) 0x02);
			data.add((byte)((containerNo>>8) & 0x000000FF));
			data.add((byte)containerNo);

			data.add((byte) 0xC1);
			data.add((byte) 0x81);
			data.add((byte) 0x80);

			break;
		}
		case TEID_ALG_RSA1280: {
			if (hash.size() != 160)
				return 0xE0100006L;
			commandHead[0] = (byte) 0x80; commandHead[1] = 0x46; commandHead[2] = 0x40; commandHead[3] = 0x01;
			data.add((byte) 0xC0);
			data.add((byte) 0x02);
			data.add((byte)((containerNo>>8) & 0x000000FF));
			data.add((byte)containerNo);

			data.add((byte) 0xC1);
			data.add((byte) 0x81);
			data.add((byte) 0xA0);
			break;
		}
		case TEID_ALG_RSA2048: {
			if (hash.size() != 256)
				return 0xE0100006L;
			commandHead[0] = (byte) 0x80; commandHead[1] = 0x46; commandHead[2] = 0x40; commandHead[3] = 0x02;
			data.add((byte) 0xC0);
			data.add((byte) 0x02);
			data.add((byte)((containerNo>>8) & 0x000000FF));
			data.add((byte)containerNo);

			data.add((byte) 0xC1);
			data.add((byte) 0x82);
			data.add((byte) 0x01);
			data.add((byte) 0x00);

			break;
		}
		case TEID_ALG_SM2: {
			if (hash.size() != 96)
				return 0xE0100006L;
			commandHead[0] = (byte) 0x80; commandHead[1] = 0x4C; commandHead[2] = 0x00; commandHead[3] = 0x00;
			data.add((byte) 0xC0);
			data.add((byte) 0x02);
			data.add((byte)((containerNo>>8) & 0x000000FF));
			data.add((byte)containerNo);

			data.add((byte) 0xC1);
			data.add((byte) 0x82);
			data.add((byte) 0x00);
			data.add((byte) 0x60);
			// SM2 is the only case sent without a trailing Le byte.
			withLe = false;
			break;
		}
		default : {
			return 0xE0100007L;
		}
		}
		data.addAll(hash);

		if (withLe) {
			apdu.writeHeaderApduLe(commandHead, ByteUtil.intToByteList(data.size(), this.lcByteCount), data, (byte) 0);
		}
		else {
			apdu.writeHeaderApdu(commandHead, ByteUtil.intToByteList(data.size(), this.lcByteCount), data);
		}
		ByteResult resp = new ByteResult();
		ByteResult status = new ByteResult();

		ret = reader.sendApdu(apdu.getBuffer(), resp, status);
		if (0 !=  ret)
			return ret;

		int sw = ByteUtil.bytesToUnsignedShort(status.data);
		if (0x9000 != sw)
			return sw | 0xE0100000L;
		else {
			if (resp.data != null) {
				for (int i = 0; i < resp.data.length; i++) {
					signature.add(resp.data[i]);
				}
			}
		}
		return 0;
	}

}
