/*
 * Base class for a smart-card application that talks to the card through a CardReader. Every
 * command is built in an ApduBuffer sized by apduBufferSize and sent with reader.sendApdu. A
 * status word of 0x9000 becomes status 0, and any other status word becomes 0xE0100000 OR-ed with
 * it. Subclasses supply init, PIN handling, file selection and key operations, while this class
 * holds the shared limits and implements application selection, FCI parsing, READ BINARY and
 * on-card hashing. Hashing is driven by setHashAlg, then hashData or hashDataWithResult, which
 * split input into blocks of at most 64 bytes.
 */
package cn.telvotec.app.base;

import cn.telvotec.card.types.AlgorithmId;
import cn.telvotec.card.types.ByteOrder;
import cn.telvotec.card.types.CertRef;
import cn.telvotec.card.types.CipherAlgorithm;
import cn.telvotec.card.types.KeyGenParams;
import cn.telvotec.card.types.PinReference;
import cn.telvotec.apdu.ApduBuffer;
import cn.telvotec.apdu.ApduBuffer.CardType;
import cn.telvotec.apdu.ByteUtil;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.ApaInfo;
import cn.telvotec.defines.AppInfo;
import cn.telvotec.defines.AppStandardVer;
import cn.telvotec.defines.AsymAlgTag;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.IntResult;
import cn.telvotec.defines.PinLenRange;
import cn.telvotec.defines.PinResult;
import cn.telvotec.reader.CardReader;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class CardAppBase {

	/**
	 * Inclusive bounds that checkPinLength tests a PIN length against.
	 */
	protected PinLenRange pinLenRange;
	/**
	 * Upper limits used by checkMaxFileSize and checkMaxRecordSize; while they stay at the
	 * constructor's zero, any positive size is rejected.
	 */
	protected long maxFileSize;
	protected long maxRecordSize;
	protected int lcByteCount;
	/**
	 * Passed to every ApduBuffer constructed in this class.
	 */
	protected long apduBufferSize;
	protected int readChunkSize;
	protected CardReader reader;
	protected AppInfo appInfo;
	
	/**
	 * Limits start at zero and appInfo stays null until setAppInfo is called.
	 */
	public CardAppBase(CardReader reader) {
		
		pinLenRange = new PinLenRange();
		maxFileSize = 0;
		maxRecordSize = 0;
		lcByteCount = 0;
		apduBufferSize = 0;
		readChunkSize = 0;
		this.reader = null;
		appInfo = null;
		this.reader = reader;
	}
	
	public abstract long init();
	
	/**
	 * Sends SELECT by name (CLA 00, INS A4, P1 04) with the fixed AID and, on 0x9000, parses the
	 * response into the caller's appInfo rather than the appInfo field. A nonzero reader status is
	 * returned unchanged.
	 */
	public final long selectAppInfo(AppInfo appInfo) {
		long status = 0;
		ApduBuffer apdu = new ApduBuffer(apduBufferSize);
		ByteResult data = new ByteResult();
		ByteResult swCode = new ByteResult();
		
		//select the application by its AID
		byte[] ADF = ByteUtil.hexToBytes("A000000003454944");
		ArrayList<Byte> command = new ArrayList<Byte>();
		// The Lc byte goes in as its own list ahead of the AID bytes, so Lc is 8 for this AID.
		command.add((byte) ADF.length);
		apdu.writeApduLists((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, command, ByteUtil.toByteList(ADF));
		
		status = reader.sendApdu(apdu.getBuffer(), data, swCode);
		if (status == 0) {
			int swNumber = ByteUtil.bytesToUnsignedShort(swCode.data);
			if (swNumber == 0x9000 ) {
				byte[] selectDate = data.data;
				status = parseAppInfo(selectDate, appInfo);
			} else {
				// For example, status word 0x6A82 yields 0xE0106A82.
				status = 0xE0100000L | swNumber;
			}
		}
	
		return status;
	}

	/**
	 * Walks the response as a hex string, with each tag search (apart from tag 90) starting in the
	 * text after the previous match. A value is read 4 characters past its tag, skipping the tag
	 * and one length byte. Every path returns 0; a missing tag, wrong AID or version other than
	 * 2.0 shows up only as appInfo.reset(), so callers must inspect appInfo, not the status.
	 */
	public static long parseAppInfo(byte[] selectDate, AppInfo appInfo) {
		//check data is empty or not
		if (null == selectDate || selectDate.length ==0) {
			appInfo.reset();
			return 0;
		}
		
		//check if there is tag 6F 
		String selectDataStr = ByteUtil.toHex(selectDate);
		int posTag1 = selectDataStr.indexOf("6F");
		if (-1 == posTag1) {
			appInfo.reset();
			return 0;
		}
		
		//check the tag 84 is it exists
		String appIdTagFail = selectDataStr.substring(posTag1 + 2);
		posTag1 = appIdTagFail.indexOf("84");
		if (-1 == posTag1) {
			appInfo.reset();
			return 0;
		}
		
		//check the tag 84 data is the expected AID or not
		posTag1 = posTag1 + 4;
		// 16 hex characters are the 8 AID bytes.
		String appID = appIdTagFail.substring(posTag1, posTag1 + 16);
		if (!appID.equals("A000000003454944")) {
			appInfo.reset();
			return 0;
		}

		//check the tag 73 is in it
		String appIdTag73Fail = appIdTagFail.substring(posTag1 + 16);
		int posTag73 = appIdTag73Fail.indexOf("73");
		if (-1 == posTag73) {
			appInfo.reset();
			return 0;
		}
		
		//check the tag 92 is in it and get APP version
		String appVerTagFail = appIdTag73Fail.substring(posTag73);
		posTag73 = appVerTagFail.indexOf("92");
		if (-1 == posTag73) {
			appInfo.reset();
			return 0;
		}
		
		// If 92 is found at index 6, the version is read from index 10 as 4 hex characters, i.e. 2
		// bytes.
		posTag73 = posTag73 + 4;
		String versionStr = appVerTagFail.substring(posTag73, posTag73 + 4);
		appInfo.version = new AppStandardVer(versionStr);
		
		//check the app standard version is 2.0 or not
		if (!appInfo.version.isVer2_0()) {
			appInfo.reset();
			return 0;
		}
		
		//check the 90 is in it and get apa
		int posTag90 = appVerTagFail.indexOf("90");
		if (-1 == posTag90) {
			appInfo.reset();
			return 0;
		}
		
		posTag90 = posTag90 + 4;
		String apaStr = appVerTagFail.substring(posTag90, posTag90 + 2);
		appInfo.apa = new ApaInfo(apaStr);
		
		//check the 91 is in it and get apa developer id
		String apaDevTagFail = appVerTagFail.substring(posTag90 + 2);
		int posTag91 = apaDevTagFail.indexOf("91");
		if (-1 == posTag91) {
			appInfo.reset();
			return 0;
		}
		
		posTag91 = posTag91 + 4;
		// The developer ID is read as a fixed 4 hex characters.
		appInfo.developer = apaDevTagFail.substring(posTag91, posTag91 + 4);
		
		//check the 94 is in it and get cos version, after the developer ID's own length
		String cosTagFail = apaDevTagFail.substring(posTag91 + 2 * Integer.parseInt(apaDevTagFail.substring(posTag91 - 2, posTag91), 16));
		int posTag94 = cosTagFail.indexOf("94");
		if (-1 == posTag94) {
			appInfo.reset();
			return 0;
		}
		
		posTag94 = posTag94 + 4;
		// The COS and applet versions and the algorithm tag are each one byte (2 hex characters).
		appInfo.cosVer = cosTagFail.substring(posTag94, posTag94 + 2);
		
		//check the 95 is in it and get applet version
		String appletTagFail = cosTagFail.substring(posTag94 + 2);
		int posTag95 = appletTagFail.indexOf("95");
		if (-1 == posTag95) {
			appInfo.reset();
			return 0;
		}
		
		posTag95 = posTag95 + 4;
		appInfo.appletVer = appletTagFail.substring(posTag95, posTag95 + 2);
		
		//check the 96 is in it and get the asymmetric algorithm tag
		String asymAlgTagFail = appletTagFail.substring(posTag95 + 2);
		int posTag96 = asymAlgTagFail.indexOf("96");
		if (-1 == posTag96) {
			appInfo.reset();
			return 0;
		}
		
		posTag96 = posTag96 + 4;
		String asymAlgTagStr = asymAlgTagFail.substring(posTag96, posTag96 + 2);
		appInfo.asymAlg = new AsymAlgTag(asymAlgTagStr);
		
		return 0;
	}
	
	public abstract long verifyPin(PinReference ref, String pin, PinResult result);
	public abstract long changePin(PinReference ref, String oldPin, String newPin, PinResult result);
	public abstract long queryAbility(AbilityInfo info);
	public abstract long ensureAppSelected(boolean force);
	public abstract long setSecureMode(boolean enable);
	
	public final CardReader getReader() {
		return reader;
	}
	
	/**
	 * Stores the reference as given; selectAppInfo does not read this field.
	 */
	public final void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}
	
	/**
	 * With min 6 and max 8, lengths 6 and 8 return 0 and 5 or 9 return 0xE010001D.
	 */
	protected final long checkPinLength(long length) {
		long status = 0;
		
		if (length < this.pinLenRange.min || length > this.pinLenRange.max) {
			status = 0xE010001DL;
		}
		
		return status;
	}
	
	protected final long checkMaxFileSize(long size) {
		long status = 0;
		
		if (size > this.maxFileSize) {
			status = 0xE010001EL;
		}
		
		return status;
	}
	
	protected final long checkMaxRecordSize(long size) {
		long status = 0;
		
		if (size > this.maxRecordSize) {
			status = 0xE010000DL;
		}
		
		return status;
	}

	public abstract long selectFile(int fileId);
	public abstract long getChallenge(int len, ArrayList<Byte> data);

	/*
	 *	private-key operation (sign) with the key referenced by containerNo
	 *	signature is the result
	 */
	public abstract long rsaDecrypt(AlgorithmId algId, int containerNo, ArrayList<Byte> hash, ArrayList<Byte> signature);
	/*
	 *	read file
	 *	fileId is selected first, outData receives the read data
	 */
	protected final long readFileData(int fileId, int offset, ArrayList<Byte> outData) {
		// READ BINARY of the whole response the card gives from offset. The offset is checked
		// against maxFileSize before selectFile runs, and nothing is sent if either step fails.
		long status = 0;
		
		// Only this method checks reader for null before sending.
		if (null == reader) {
			status = 0xE0130019L;
		} else {
			
			status = checkMaxFileSize(offset);
			if (0 == status) {
				status = selectFile(fileId);
				if (0 == status) {
					byte[] leData = {(byte)0x00};	
					ApduBuffer apdu = new ApduBuffer(apduBufferSize, CardType.EID_SMART_CARD);
					// offset is split into P1 (high byte) and P2 (low byte): 300 gives P1 0x01
					// and P2 0x2C. Le 0x00 asks for whatever the card returns.
					apdu.writeApdu((byte) 0x00, (byte) 0xB0, (byte) (offset >> 8 & 0xFF), (byte) (offset) , leData);
					ByteResult data = new ByteResult();
					ByteResult swCode = new ByteResult();
					status = reader.sendApdu(apdu.getBuffer(), data, swCode);
					if (status == 0) {
						int swNumber = ByteUtil.bytesToUnsignedShort(swCode.data);
						if (swNumber == 0x9000 ) {
							// Bytes are appended, so any existing content of outData is kept in
							// front.
							if (null != data.data) {
								for (int i = 0; i < data.data.length; ++i) {
									outData.add(data.data[i]);
								}
							}
						} else {
							status = 0xE0100000L | swNumber;
						}
					}
				}
			}
			
		}
		
		return status;
	}
	
	/*
	 *	read offset bytes of file fileId from offset into fileData
	 *	return status value
	 */
	public abstract long readFileData(int fileId, int offset, int dataLen, ArrayList<Byte> fileData);
	
	/*
	 *	get pin length range
	 */
	public abstract long getPinLenRange(PinLenRange pinLengthRange);
	
	/*
	 *	read the public key of key file containerNo into certRef
	 */
	public abstract long readPublicKey(AlgorithmId algId, int containerNo, CertRef certRef, int timeOut,
			AlgorithmId signAlg, KeyGenParams params, HashAlg keySplit, ArrayList<Byte> result);
	
	/*
	 *	public-key operation (verify) with the key referenced by containerNo
	 */
	public abstract long rsaEncrypt(AlgorithmId algId, int containerNo,
			ArrayList<Byte> inBuffer, ArrayList<Byte> outBuffer);
	
	/*
	 *	set hash alg type with a timeout
	 */
	public final long setHashAlg(HashAlg hashAlg, int timeout) {
		long status = 0L;
		
		int dataMode = 0;
		// Same mapping as in the send helpers below; an unsupported algorithm returns 0xE0100007
		// and no APDU is sent.
		switch (hashAlg) {
		case TEID_ALG_SHA1:
			dataMode = 0x01;
			break;
		case TEID_ALG_SHA256:
			dataMode = 0x02;
			break;
		case TEID_ALG_SM3:
			dataMode = 0x03;
			break;
		default:
			status = 0xE0100007L;
			break;
		}
		
		if (0 == status) {
			ArrayList<Byte> tlv = new ArrayList<Byte>();
			byte timeoutTag = (byte) 0xC0;
			byte timeoutLen = 0x02;
			tlv.add(timeoutTag);
			tlv.add(timeoutLen);
			// The timeout is packed into exactly 2 bytes, matching timeoutLen.
			tlv.addAll(ByteUtil.intToByteList(timeout, 2));
			
			// Lc covers tag, length and value: 2 + 2 = 4.
			byte cmdLen = (byte) (2 + timeoutLen);
			//header
			ApduBuffer apdu = new ApduBuffer(apduBufferSize, CardType.EID_SMART_CARD);
			apdu.writeApduBytesList((byte) 0x80, (byte) 0xC4, 
					(byte) 0x40, (byte)dataMode, new byte[]{cmdLen}, tlv);
			ByteResult data = new ByteResult();
			ByteResult swCode = new ByteResult();
			status = reader.sendApdu(apdu.getBuffer(), data, swCode);
			if (status == 0) {
				int swNumber = ByteUtil.bytesToUnsignedShort(swCode.data);
				if (swNumber == 0x9000) {
					status = 0;
				} else {
					status = 0xE0100000L | swNumber;
				}
			}
		}
				
		return status;
	}
	
	/*
	 *	send data to be hashed, in blocks of at most 64 bytes
	 */
	public final long hashData(HashAlg crypto, byte[] data) {
		long status = 0L;
		
		if (null == data || 0 == data.length) {
			status = 0xE0100005L;
		} else {
			if (data.length > 64) {
				int totalLen = data.length;
				int dataLen = 0;
				//send data by 64 length
				status = 0;
				while ((totalLen > 0) && (status == 0)) {
					if (64 < totalLen) {
						dataLen = 64;					
					} else {
						dataLen = totalLen;
					}
					byte[] temp = new byte[dataLen];
					Arrays.fill(temp, (byte)0);
					// The source offset is data.length - totalLen: with 150 bytes this gives 0,
					// then 64, then 128.
					System.arraycopy(data, data.length - totalLen, temp, 0, dataLen);
					status = sendHashData(crypto, temp);
					totalLen = totalLen - dataLen;
				}
			} else {
				byte[] temp = data;
				status = sendHashData(crypto, temp);
			}
		}
		
		return status;
	}
	
	/*
	 *	send data to be hashed, in blocks of at most 64 bytes; the last block returns the result
	 */
	public final long hashDataWithResult(HashAlg crypto, byte[] data, ByteResult result) {
		long status = 0L;
		
		if (null == data || 0 == data.length || null == result || null == result.data || 0 == result.data.length) {
			status = 0xE0100005L;
		} else {
			if (data.length > 64) {
				int totalLen = data.length;
				int dataLen = 0;
				//send data by 64 length
				status = 0;
				while ((totalLen > 0) && (status == 0)) {
					if (64 < totalLen) {
						dataLen = 64;	
						byte[] temp = new byte[dataLen];
						Arrays.fill(temp, (byte)0);
						System.arraycopy(data, data.length - totalLen, temp, 0, dataLen);
						status = sendHashData(crypto, temp);
						totalLen = totalLen - dataLen;
					} else {
						dataLen = totalLen;
						byte[] temp = new byte[dataLen];
						Arrays.fill(temp, (byte)0);
						System.arraycopy(data, data.length - totalLen, temp, 0, dataLen);
						status = sendHashDataWithResult(crypto, temp, result);
						totalLen = totalLen - dataLen;
					}
											
				}
			} else {
				byte[] temp = data;
				status = sendHashDataWithResult(crypto, temp, result);
			}
		}
		
		return status;
	}
	
	/*
	 *	send a data block to the card
	 */
	private long sendHashData(HashAlg crypto, byte[] data) {
		long status = 0L;
		
		int algMode = 0;
		switch (crypto) {
		case TEID_ALG_SM3:
			algMode = 0x03;
			break;
		case TEID_ALG_SHA1:
			algMode = 0x01;
			break;
		case TEID_ALG_SHA256:
			algMode = 0x02;
			break;
		default:
			status = 0xE0100007L;
			break;
		}
		if (0 == status) {
			ArrayList<Byte> tlv = new ArrayList<Byte>();
			byte tag = (byte) 0xC1;
			byte cmdLen = (byte) (2 + data.length);
			tlv.add(tag);
			tlv.add((byte) data.length);
			tlv.addAll(ByteUtil.toByteList(data));
			//header
			ApduBuffer apdu = new ApduBuffer(apduBufferSize, CardType.EID_SMART_CARD);
			byte[] lc = new byte[1];
			lc[0] = cmdLen;
			apdu.writeApduBytesList((byte) 0x80, (byte) 0xC4, 
					(byte) 0x02, (byte)algMode, lc, tlv);
			ByteResult data2 = new ByteResult();
			ByteResult swCode = new ByteResult();
			status = reader.sendApdu(apdu.getBuffer(), data2, swCode);
			if (status == 0) {
				int swNumber = ByteUtil.bytesToUnsignedShort(swCode.data);
				if (swNumber == 0x9000) {
					status = 0;
				} else {
					status = 0xE0100000L | swNumber;
				}
			}
		}
		
		return status;
	}
	
	/*
	 *	send a data block to the card and read back the result
	 */
	private long sendHashDataWithResult(HashAlg crypto, byte[] data, ByteResult outData) {
		long status = 0L;
		
		int algMode = 0;
		switch (crypto) {
		case TEID_ALG_SM3:
			algMode = 0x03;
			break;
		case TEID_ALG_SHA1:
			algMode = 0x01;
			break;
		case TEID_ALG_SHA256:
			algMode = 0x02;
			break;
		default:
			status = 0xE0100007L;
			break;
		}
		
		
		if (0 == status) {
			ArrayList<Byte> tlv = new ArrayList<Byte>();
			byte tag = (byte) 0xC1;
			byte cmdLen = (byte) (2 + data.length);
			tlv.add(tag);
			tlv.add((byte) data.length);
			tlv.addAll(ByteUtil.toByteList(data));
			//header
			ApduBuffer apdu = new ApduBuffer(apduBufferSize, CardType.EID_SMART_CARD);
			byte[] lc = new byte[1];
			lc[0] = cmdLen;
			apdu.writeApduBytesListLe((byte) 0x80, (byte) 0xC4, 
					(byte) 0x03, (byte)algMode, lc, tlv, (byte) 0x00);
			ByteResult data2 = new ByteResult();
			ByteResult swCode = new ByteResult();
			status = reader.sendApdu(apdu.getBuffer(), data2, swCode);
			if (status == 0) {
				int swNumber = ByteUtil.bytesToUnsignedShort(swCode.data);
				if (swNumber == 0x9000) {
					if (null != data2.data && data2.data.length > 0) {
						if (null == outData.data) {
							outData.data = new byte[data2.data.length];
						}
						System.arraycopy(data2.data, 0, outData.data, 0, data2.data.length);
					}
					status = 0;
				} else {
					status = 0xE0100000L | swNumber;
				}
			}
		}

		return status;
	}
	
	/*
	 *	cipher data, the default does nothing
	 *	return status value
	 */
	public long computeCipher(ArrayList<Byte> inOutData, CipherAlgorithm cipherTypes, int lengthInBytes,
			ByteOrder byteOrderType, IntResult resultCode, AlgorithmId asymAlg) {
		return 0;
	}
}
