/*
 * Exposes an eID smart card through a reader and an EidCardBase bridge. Each public method returns
 * a long status that setResult also stores in bridge.returnCode, so the private checks chain on
 * the rule that non-zero means stop. verifyDevice or resetDevice must run first: they load the
 * card's ability info, pick a FileSystem layout from its version and read the key count. The
 * key-table methods need that before loadKeyTable can read the id, mask and data files. Symmetric
 * key handles are registered in keyHandles by generateKey or importKey and looked up by encrypt,
 * decrypt and destroyKey; closeDevice destroys leftovers and clears the cached card state.
 */
package com.cyletra.eid.sdk.apdu;

import cn.telvotec.apdu.ApduBuffer;
import cn.telvotec.apdu.ByteUtil;

import com.cyletra.eid.sdk.abstractReader.CardReader;
import com.cyletra.eid.sdk.data.BoolResult;
import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_ASYMMERTIC_ALG;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_END_ORDER;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_HASH_ALG;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_KEY_TYPE;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_PADDING_TYPE;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_PUBLIC_KEY;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_SYMMERTIC_ALG;
import com.cyletra.eid.sdk.data.eiduai.KEY_HANDLE_STRUCT;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo.ABILITY_INFO;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo.IntResult;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo.PinMinMaxLen;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo.PinResult;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * @see com.cyletra.eid.sdk.abstractReader.CardReader
 * @see EidCardBase
 */
public class SmartCardSession {
	/**
	 * Transport used for device state, open, close, reset, lock and raw APDUs; checkReaderReady
	 * guards every use of it except getDeviceState.
	 */
	protected CardReader reader = null;
	/**
	 * Card command layer; its returnCode field holds the status of the last step, which most
	 * methods here return.
	 */
	protected EidCardBase bridge = null;
	
	public ArrayList<FileDirectory.FileItem> certificates;
	
	/**
	 * Key-file layout chosen by selectFileSystem from the card's file-system version; null until
	 * then and again after closeDevice, which makes loadKeyTable fail.
	 */
	private FileSystem fileSystem = null;
	private boolean opened = false;
	
	/**
	 * 设备能力信息, 由 loadAbilityInfo 读取
	 */
	private UaiInfo.ABILITY_INFO abilityInfo = null;
	
	/**
	 * Symmetric key handles registered by generateKey and importKey; findKeyHandle matches against
	 * these, and destroyKey and closeDevice remove them.
	 */
	private ArrayList<KEY_HANDLE_STRUCT> keyHandles = new ArrayList<KEY_HANDLE_STRUCT>();
	
	/**
	 * Cached outcome of verifyDevice, returned without touching the card while tokenChecked is
	 * true.
	 */
	private boolean verified = false;
	
	/**
	 * Set once verifyDevice reaches a definite answer; cleared only by closeDevice.
	 */
	private boolean tokenChecked = false;
	
	/* 按大端序将四个字节拼成 int */
	static int packInt(byte b1, byte b2, byte b3, byte b4) {
		// Big-endian: bytes 0x01, 0x02, 0x03, 0x04 give 0x01020304; masking each byte with 0xff
		// stops negative bytes from sign-extending over the higher bits.
		return b4 & 0xff | (b3 & 0xff) << 8 | (b2 & 0xff) << 16 | (b1 & 0xff) << 24;
	}
	
	/* 按小端序将两个字节拼成 short */
	static short packShort(byte low, byte high) {
		// Example: low 0x34 and high 0x12 give 0x1234.
		return (short) (low & 0xff | (high & 0xff) << 8);
	}
	
	/**
	 * Maps an asymmetric algorithm to its block size in bytes, which asymEncrypt and asymDecrypt
	 * compare against the input length to decide on padding: RSA1024 gives 1024 / 8 = 128, RSA2048
	 * gives 256, SM2 gives 64, and any other value gives 0.
	 */
	private static int keySize(Constants.TEID_ASYMMERTIC_ALG alg) {
		int ret = 0;
		switch(alg) {
		case TEID_ALG_RSA1024:
			ret = 128;
			break;
		case TEID_ALG_RSA1280:
			ret = 160;
			break;
		case TEID_ALG_RSA2048:
			ret = 256;
			break;
		case TEID_ALG_SM2:
			ret = 64;
			break;
		}
		return ret;
	}
	
	/**
	 * Returns the index of the first of fileSystem.keyCount table entries whose id matches, or -1
	 * when none matches or when id is null or not 1 to 40 bytes long; in those cases
	 * bridge.returnCode holds the failed check's code. Callers pass the result to checkReturnCode,
	 * which turns -1 into a failure.
	 */
	private int findKeyIndex(
		byte[] id, 
		KeyTable table
	) {
		int ret = -1;
		int i = 0;
		if (0 == checkNotNull(id))
			if (0 == checkDataLength(id.length)) {
				byte[] paddedId = null;
				// An id shorter than 40 bytes is compared as a 40-byte copy with trailing zeros; a
				// 5-byte id becomes those 5 bytes followed by 35 zero bytes.
				if (id.length < 40) {
					paddedId = new byte[40];
					System.arraycopy(id, 0, paddedId, 0, id.length);
				}
				boolean found = false;
				if (null == paddedId) {
					for (i = 0; i < fileSystem.keyCount; i ++) {
						if ((id.length == 40 && ByteUtil.equalsPrefix(id, table.entries[i].id, 40) ) || 
								(id.length == table.entries[i].id.length && ByteUtil.equalsPrefix(id, table.entries[i].id, id.length) ) ) {
							found = true;
							break;
						}
					}
				} else {
					for (i = 0; i < fileSystem.keyCount; i ++) {
						if ((paddedId.length == 40 && ByteUtil.equalsPrefix(paddedId, table.entries[i].id, 40) ) || 
								(paddedId.length == table.entries[i].id.length && ByteUtil.equalsPrefix(paddedId, table.entries[i].id, id.length) ) ) {
							found = true;
							break;
						}
					}
					
				}
				// i is only a valid index when the loop broke on a match; otherwise it equals
				// keyCount and -1 is kept.
				if (found)
					ret = i;
			}
		return ret;
	}
	
	/**
	 * Accepts ids of 1 to 40 bytes, the size of a key-table id; 0 and 41 are both rejected with
	 * the same code.
	 */
	private long checkDataLength(int length) {
		if (length != 0 && length <= 40)
			setResult(0);
		else
			setResult(3759210502L);
		return bridge.returnCode;
	}
	
	/**
	 * Fills table from three card files in order: the key-id file header, the 2-byte presence
	 * mask, then keyCount records of 60 bytes each. A read whose failure code has a low byte of
	 * 0x86 is retried once with a length of 0. Needs fileSystem and its keyCount, so verifyDevice
	 * or resetDevice must have run first.
	 */
	private long loadKeyTable(KeyTable table) {
		long ret;
		ArrayList<Byte> keyIds = new ArrayList<Byte>();
		ArrayList<Byte> keyMask = new ArrayList<Byte>();
		ArrayList<Byte> keyData = new ArrayList<Byte>();
		if (0 != checkBridgeReady()) {
			ret = bridge.returnCode;
		} else if (0 != checkFileSystemReady()) {
			ret = bridge.returnCode;
		} else {
			ret = bridge.readFile(fileSystem.keyIdFile.ulFileID, 0, 24, keyIds);
			if (0 != ret && (byte) (0xffff & ret) == (byte) -0x7a)
				ret = bridge.readFile(fileSystem.keyIdFile.ulFileID, 0, 0, keyIds);
			if (0 != ret) {
				ret = bridge.returnCode;
			} else {
				KeyHeader header = table.header;
				
				// 头部的 24 个字节只被读取, 不写入 header
				keyIds.get(0).byteValue();
				keyIds.get(1).byteValue();
				keyIds.get(2).byteValue();
				keyIds.get(3).byteValue();
				keyIds.get(4).byteValue();
				keyIds.get(5).byteValue();
				keyIds.get(6).byteValue();
				keyIds.get(7).byteValue();
				keyIds.get(8).byteValue();
				keyIds.get(9).byteValue();
				keyIds.get(10).byteValue();
				keyIds.get(11).byteValue();
				keyIds.get(12).byteValue();
				keyIds.get(13).byteValue();
				keyIds.get(14).byteValue();
				keyIds.get(15).byteValue();
				keyIds.get(16).byteValue();
				keyIds.get(17).byteValue();
				keyIds.get(18).byteValue();
				keyIds.get(19).byteValue();
				keyIds.get(20).byteValue();
				keyIds.get(21).byteValue();
				keyIds.get(22).byteValue();
				keyIds.get(23).byteValue();
				ret = bridge.readFile(fileSystem.keyAlgFile.ulFileID, 0, 2, keyMask);
				if (0 != ret && (byte) (0xffff & ret) == (byte) -0x7a)
					ret = bridge.readFile(fileSystem.keyAlgFile.ulFileID, 0, 0, keyMask);
				if (0 != ret) {
					ret = bridge.returnCode;
				} else {
					// The mask is little-endian: bytes 0x05, 0x00 give 0x0005.
					table.mask.value = (short) ((0xff & keyMask.get(0).byteValue()) | ((0xff & keyMask.get(1).byteValue()) << 8) );
					// Record i starts at offset i * 60; with keyCount 8 this asks for 480 bytes.
					ret = bridge.readFile(fileSystem.keyDataFile.ulFileID, 0, fileSystem.keyCount * 60, keyData);
					if (0 != ret && (byte) (0xffff & ret) == (byte) -0x7a)
						ret = bridge.readFile(fileSystem.keyDataFile.ulFileID, 0, 0, keyData);
					if (0 != ret) {
						ret = bridge.returnCode;
					} else {
						int count = 0;
						for (int i = 0; i < fileSystem.keyCount; i ++) {
							// Only byte 0 of each ByteUtil.intToBytes result is compared, so the
							// mask and the bit 2^i are tested at the same byte position. Present
							// entries are parsed from their record and counted; absent ones are
							// cleared, so table.count ends up as the number of present entries.
							byte[] maskBytes = ByteUtil.intToBytes(table.mask.value),
									bitBytes = ByteUtil.intToBytes( (int) Math.pow(2, i));
							if (0 != (maskBytes[0] & bitBytes[0])) {
								table.entries[i].load(keyData, i * 60);
								count ++;
							}
							else
								table.entries[i].clear();
						}
						table.count = count;
						setResult(0);
						ret = bridge.returnCode;
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * SM2 keys may only be used as signing keys; every other algorithm passes whatever the type.
	 */
	private long checkKeyAlgAndType(Constants.TEID_ASYMMERTIC_ALG alg, TEID_KEY_TYPE type) {
		if (alg == TEID_ASYMMERTIC_ALG.TEID_ALG_SM2
				&& type != TEID_KEY_TYPE.TEID_SIGN)
			setResult(3759210534L);
		else
			setResult(0);
		return bridge.returnCode;
	}
	
	/**
	 * Only exchange and signing key types are accepted; null and any other value get the same
	 * code.
	 */
	private long checkKeyType(Constants.TEID_KEY_TYPE type) {
		if (null == type)
			setResult(3759210513L);
		else {
			switch (type) {
			case TEID_KEYEX:
			case TEID_SIGN:
				setResult(0);
				break;
			default:
				setResult(3759210513L);
				break;
			}
		}
		return bridge.returnCode;
	}
	
	/**
	 * Only the user role is accepted; null is rejected like any other role.
	 */
	private long checkRole(Constants.TEID_ROLE role) {
		if (null == role)
			setResult(3759210508L);
		else {
			switch (role) {
			case TEID_ROLE_USER:
				setResult(0);
				break;
			default:
				setResult(3759210508L);
				break;
			}
		}
		return bridge.returnCode;
	}
	
	private long checkNotNull(Object o) {
		if (null == o)
			setResult(3759210501L);
		else
			setResult(0);
		return bridge.returnCode;
	}
	
	/**
	 * An empty string fails with the same code as null.
	 */
	private long checkNotEmpty(String str) {
		if (str != null && str.length() != 0)
			setResult(0);
		else
			setResult(3759210501L);
		return bridge.returnCode;
	}
	
	/**
	 * Builds a block of exactly length bytes into result: 00, the type byte (1 or 2), length -
	 * inLen - 3 bytes of 0xff, 00, then source. Example: length 128 with 100 bytes of source gives
	 * 25 filler bytes, and 3 + 25 + 100 = 128. Both types use 0xff filler; only the second byte
	 * differs.
	 */
	private long addPadding(
		byte[] source, 
		int length, 
		Constants.TEID_PADDING_TYPE type, 
		ArrayList<Byte> result
	) {
		byte[] trueData = new byte[length];
		long ret = 0;
		if (type != TEID_PADDING_TYPE.TEID_PADDING_TYPE_1
				&& type != TEID_PADDING_TYPE.TEID_PADDING_TYPE_2) {
			setResult(3759210547L);
			ret = bridge.returnCode;
		} else if (null == source) {
			setResult(3759210548L);
			ret = bridge.returnCode;
		} else {
			byte val = 1;
			if (type == TEID_PADDING_TYPE.TEID_PADDING_TYPE_2)
				val = 2;
			int inLen = source.length;
			// Source may be at most length - 11 bytes, which leaves at least 8 filler bytes; for a
			// 128-byte key that allows 117 bytes.
			if (inLen > length - 11) {
				setResult(3759210548L);
				ret = bridge.returnCode;
			} else {
				
				Arrays.fill(trueData, (byte)0);
				int fillLen = length - inLen - 3;
				ArrayList<Byte> padding = new ArrayList<Byte>();
				for (int i = 0; i < fillLen; i ++)
					padding.add((byte) 0xff);
				result.add((byte) 0);
				result.add(val);
				result.addAll(padding);
				result.add((byte) 0);
				result.addAll(ByteUtil.toByteList(source) );
			}
		}
		return ret;
	}
	
	/**
	 * Reverses addPadding: byte 0 must be 00 and byte 1 must equal the type number, then
	 * everything after the first 00 found from index 2 is appended to result. Example: 00 01 FF FF
	 * 00 AA BB gives AA BB. A block with no 00 separator fails with code 53 and appends nothing.
	 */
	private long removePadding(
		byte[] source, 
		Constants.TEID_PADDING_TYPE type, 
		ArrayList<Byte> result
	) {
		long ret = 0;
		if (type != TEID_PADDING_TYPE.TEID_PADDING_TYPE_1
				&& type != TEID_PADDING_TYPE.TEID_PADDING_TYPE_2) {
			setResult(3759210547L);
			ret = bridge.returnCode;
		} else if (null == source) {
			setResult(3759210548L);
			ret = bridge.returnCode;
		} else if (source[0] != 0) {
			setResult(3759210549L);
			ret = bridge.returnCode;
		} else if (type == TEID_PADDING_TYPE.TEID_PADDING_TYPE_1 && source[1] != 1) {
			setResult(3759210549L);
			ret = bridge.returnCode;
		} else if (type == TEID_PADDING_TYPE.TEID_PADDING_TYPE_2 && source[1] != 2) {
			setResult(3759210549L);
			ret = bridge.returnCode;
		} else {
			int start = 2;
			for (; start < source.length; start ++) 
				if (source[start] == 0)
					break;
			if (start == source.length) {
				setResult(53L);
				ret = bridge.returnCode;
			} else
				for (start += 1; start < source.length; start ++) 
					result.add(source[start]);
		}
		return ret;
	}
	
	/**
	 * Every check stores its code here, so the code a caller sees is whatever the last step wrote;
	 * a later setResult overwrites an earlier failure.
	 */
	private void setResult(long code) {
		bridge.returnCode = code;
	}
	
	/**
	 * 判断两个数组中较长的一个是否包含较短的一个
	 * @return true - 包含, false - 不包含或参数为空
	 */
	public static boolean containsBytes(byte[] a1, byte[] a2) {
		// Slides a window of the shorter array's length over the longer one. Example: [1, 2, 3, 4]
		// and [2, 3] match at offset 1. Arrays of equal length are compared once, and argument
		// order does not matter.
		boolean ret = false;
		if (null == a1 || null == a2 || a1.length == 0 || a2.length == 0)
			return ret;
		byte[] shorter = null, longer = null;
		if (a1.length > a2.length) {
			shorter = a2;
			longer = a1;
		} else {
			shorter = a1;
			longer = a2;
		}
		int shortLen = shorter.length, longLen = longer.length;
		byte[] window = new byte[shortLen];
		for (int i = 0; i <= longLen - shortLen; i ++) {
			System.arraycopy(longer, i, window, 0, shortLen);
			if (Arrays.equals(shorter, window) ) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Unlike the other checks, a non-zero value returns 0 without writing bridge.returnCode, so
	 * the code of the step before stays in place.
	 */
	private long checkZero(int value) {
		long ret = 0;
		if (value == 0) {
			setResult(3759210502L);
			ret = bridge.returnCode;
		}
		return ret;
	}
	
	/**
	 * Turns the -1 from findKeyIndex into a failure code; any other index sets 0.
	 */
	private long checkReturnCode(long value) {
		long ret = 0;
		if (value == -1) {
			setResult(3759210515L);
			ret = bridge.returnCode;
		} else
			setResult(0);
		return ret;
	}
	
	
	/**
	 * 在已登记的密钥句柄中查找与参数相同的句柄
	 */
	private KEY_HANDLE_STRUCT findKeyHandle(KEY_HANDLE_STRUCT handle) {
		// Matches by equals or else by the same algorithm and key index, and returns the
		// registered handle, which may be a different object from the argument. A handle with no
		// algorithm, or one not registered, sets the same code and returns null.
		KEY_HANDLE_STRUCT ret = null;
		if (handle.ulKeyAlg == null) {
			setResult(3759210506L);
		} else {
			for (int i = 0; i < keyHandles.size(); i ++) {
				if (handle.equals(keyHandles.get(i) ) ) {
					ret = keyHandles.get(i);
					setResult(0);
					break;
				} else if (handle.ulKeyAlg == keyHandles.get(i).ulKeyAlg
						&& handle.ulKeyIndex == keyHandles.get(i).ulKeyIndex) {
					ret = keyHandles.get(i);
					setResult(0);
					break;
				}
			}
			if (null == ret)
				setResult(3759210506L);
		}
		return ret;
	}
	
	/**
	 * 解析文件系统版本
	 * @return false - 文件系统无效, true - 文件系统加载成功
	 */
	private boolean selectFileSystem() {
		// Only file-system versions 257 and 259 have a layout; any other version returns false and
		// leaves fileSystem as it was. abilityInfo must be non-null when this runs.
		boolean ret = false;
		switch (abilityInfo.shFileSystemVer) {
		case 257:
			ret = true;
			fileSystem = new FileSystem257();
			break;
		case 259:
			ret = true;
			fileSystem = new FileSystem259();
			break;
		}
		return ret;
	}
	
	
	/**
	 * Reads the card's ability info into a fresh object but stores it only when none is cached, so
	 * a later successful read keeps the first value; a failed read drops the cache.
	 */
	private long loadAbilityInfo() {
		long ret;
		ABILITY_INFO ai = new UaiInfo.ABILITY_INFO();
		if (0 != checkBridgeReady() ) {
			ret = bridge.returnCode;
		} else if (0 != bridge.checkCardState(false) ) {
			ret = bridge.returnCode;
		} else if (0 != bridge.readAbilityInfo(ai) ) {
			abilityInfo = null;
			ret = bridge.returnCode;
		} else {
			if (abilityInfo == null)
				abilityInfo = ai;
			setResult(0);
			ret = bridge.returnCode;
		}
		return ret;
	}
	
	/**
	 * Reads the key count from a one-byte file only while fileSystem.keyCount is -1, so a count
	 * already loaded is reused. The byte is signed, so a stored value above 127 comes out
	 * negative. An empty read fails with its own code.
	 */
	private long loadKeyCount() {
		long ret;
		ArrayList<Byte> result = new ArrayList<Byte>();
		if (0 == checkBridgeReady() )
			if (0 == bridge.checkCardState(false) )
				if (0 == checkFileSystemReady() ) {
					if (fileSystem.keyCount == -1) {
						ret = bridge.readFile(fileSystem.keyCountFile.ulFileID, 0, 1, result);
						if (0 != ret && (byte) (0xffff & ret) == (byte) -0x7a)
							ret = bridge.readFile(fileSystem.keyCountFile.ulFileID, 0, 0, result);
						if (0 == ret) {
							if (result.size() > 0)
								fileSystem.keyCount = result.get(0).byteValue();
							else {
								setResult(3759210497L);
								return bridge.returnCode;
							}
						}
						else
							return bridge.returnCode;
					}
					setResult(0);
					ret = bridge.returnCode;
				} else
					ret = bridge.returnCode;
			else
				ret = bridge.returnCode;
		else
			ret = bridge.returnCode;
		return ret;
	}

	private long checkReaderReady() {
		if (reader == null) {
			setResult(3759210499L);
		}
		else
			setResult(0);
		return bridge.returnCode;
	}
	
	private long checkBridgeReady() {
		if (bridge == null) {
			setResult(3759210499L);
		}
		else
			setResult(0);
		return bridge.returnCode;
	}
	
	private long checkFileSystemReady() {
		if (fileSystem == null) {
			setResult(3759210533L);
		}
		else
			setResult(0);
		return bridge.returnCode;
	}
	
	
	/**
	 * A device state of 0 counts as already open, so OpenDevice is called only otherwise.
	 * Exceptions from the reader are printed and mapped to a fixed code; on success the 0 written
	 * by checkReaderReady is returned.
	 */
	public final long openDevice() {
		long ret = 0;
		if (0 != checkReaderReady()) {
			
		} else {
			try {
				if (0 == reader.GetDeviceState())
					ret = 0;
				else
					ret = reader.OpenDevice();
			} catch (Exception e) {
				e.printStackTrace();
				ret = 3759210522L;
			}
			if (0 != ret)
				setResult(ret);
		}
		
		return bridge.returnCode;
	}
	
	/**
	 * Reports whether the card is usable by running the same load chain as resetDevice: card
	 * state, ability info, file-system layout, then key count. The first definite answer is cached
	 * in verified and tokenChecked until closeDevice, and later calls return it with code 0
	 * without touching the card.
	 */
	public final long verifyDevice(BoolResult result) {
		long ret = 0;
		
		if (0 != checkReaderReady()) {
			ret = bridge.returnCode;
		} else if (0 != checkNotNull(result)) {
			ret = bridge.returnCode;
		} else if (tokenChecked) {
			result.data = verified;
		} else {
			setResult(0);
			
			if (0 == bridge.checkCardState(false) )
				if (0 == loadAbilityInfo() )
					if (null != abilityInfo)
						if (selectFileSystem() )
							loadKeyCount();
			
			// Success reports true. Codes whose low 16 bits are 1 or 34, or whose bits above the
			// low 16 equal 3759472640, are returned as errors without caching, so the next call
			// tries again. Any other failure reports false with a return of 0 and is cached.
			if (0 == (ret = bridge.returnCode) ) {
				result.data = true;
				verified = true;
			} else if (1 == (ret & 0xffff) 
					|| 34 == (ret & 0xffff) 
					|| (3759472640L == (~0xffffL & ret) ) ) {
				return ret;
			} else {
				result.data = false;
				verified = false;
				ret = 0;
			}
			tokenChecked = true;
			setResult(ret);
			ret = bridge.returnCode;
		}
		
		return ret;
	}
	
	
	/**
	 * Only the bridge, the card state and result are checked before hashAlg, length and source are
	 * handed to bridge.hash, whose code becomes the return.
	 */
	public final long hash(TEID_HASH_ALG hashAlg, ArrayList<Byte> source, ByteResult result, int length) {
		long ret = 0;
		if (0 != (ret = checkBridgeReady() ) ) {
			
		} else {
			if (0 != bridge.checkCardState(false) ) {
				ret = bridge.returnCode;
			} else {
				if (0 != (ret = checkNotNull(result) ) ) {
					
				} else {
					ret = bridge.hash(hashAlg, length, source, result);
					if (ret != 0) {
						setResult(ret);
						ret = bridge.returnCode;
					} else {
						setResult(ret);
						ret = bridge.returnCode;
					}
				}
			}
		}
		return ret;
	}
	
	
	
	/**
	 * Uses checkCardStateLocked rather than checkCardState. result is set to zero retries and
	 * unlocked before the PIN and role checks, so it comes back in that state when they fail.
	 */
	public final long verifyPin(Constants.TEID_ROLE role, String pin, PinResult result) {
		long ret = 0;
		PinResult pinResult = new PinResult();
		ArrayList<Byte> random = new ArrayList<Byte>();
		
		if (0 != (ret = checkBridgeReady() ) ) {
			
		} else if (0 != bridge.checkCardStateLocked(false) ) {
			ret = bridge.returnCode;
		} else {
			
			result.iRetryNum = 0;
			result.bIsLock = false;
			if (0 != (ret = checkNotEmpty(pin) ) ) {
				
			} else if (0 != (ret = checkRole(role) ) ) {
				
			} else {
				ret = bridge.verifyPin(pin, pinResult);
				// On a failed verify, result gets either the lock flag or the retry count, never
				// both: a locked PIN leaves iRetryNum at 0.
				if (ret != 0) {
					if (pinResult.bIsLock)
						result.bIsLock = pinResult.bIsLock;
					else
						result.iRetryNum = pinResult.iRetryNum;
					setResult(ret);
					ret = bridge.returnCode;
				} else {
					generateRandom(random, 16);
					setResult(0);
					ret = bridge.returnCode;
				}
			}
		}
		return ret;
	}
	
	
	
	/**
	 * Here result is null-checked and is cleared only after the PIN and role checks pass;
	 * bridge.changePin then fills it directly.
	 */
	public final long changePin(Constants.TEID_ROLE role, String oriPin, String newPin, PinResult result) {
		long ret = 0;
		ArrayList<Byte> random = new ArrayList<Byte>();
		
		if (0 != checkBridgeReady() ) {
			ret = bridge.returnCode;
		} else if (0 != bridge.checkCardState(false) ) {
			ret = bridge.returnCode;
		} else if (0 != checkNotEmpty(oriPin) ) {
			ret = bridge.returnCode;
		} else if (0 != checkNotEmpty(newPin) ) {
			ret = bridge.returnCode;
		} else if (0 != checkNotNull(result) ) {
			ret = bridge.returnCode;
		} else {
			if (0 != checkRole(role) ) {
				ret = bridge.returnCode;
			} else {
				
				result.iRetryNum = 0;
				result.bIsLock = false;
				
				if (0 != (ret = bridge.changePin(oriPin, newPin, result) ) ) {
					// The bridge's code is taken before generateRandom runs and written back after
					// it, so the random draw cannot replace the change-PIN failure.
					ret = bridge.returnCode;
					generateRandom(random, 16);
					setResult(ret);
					ret = bridge.returnCode;
				} else {
					generateRandom(random, 16);
					setResult(0);
				}
			}
		}
		return ret;
	}
	
	
	
	
	
	/**
	 * Loads symmetric key material into the card and registers sym with the algorithm and the key
	 * index that the bridge returns. Without keyId, the key is loaded with reference 0. With
	 * keyId, the container's exchange or signing key reference and its algorithm are looked up in
	 * the key table and passed to the bridge.
	 */
	public final long generateKey(
		TEID_SYMMERTIC_ALG algValue,
		byte[] keyIn,  
		byte[] keyId, 
		TEID_KEY_TYPE type,
		TEID_END_ORDER order, 
		KEY_HANDLE_STRUCT sym
	) {
		KeyTable table = new KeyTable();
		long ret = 0;
		IntResult intResult = new IntResult();
		ArrayList<Byte> data = new ArrayList<Byte>();
		short keyRef = -1;
		Constants.TEID_ASYMMERTIC_ALG keyAlg = null;
		if (0 != (ret = checkBridgeReady() ) ) {
			
		} else if (0 != bridge.checkCardState(false) ) {
			ret = bridge.returnCode;
		} else if (0 != (ret = checkNotNull(sym) ) ) {
			
		} else if (0 != (ret = checkNotNull(keyIn) ) ) {
			
		} else if (0 != (ret = checkNotNull(algValue) ) ) {
			
		} else if (0 != (ret = checkZero(keyIn.length) ) ) {
			
		} else {
			for (int i = 0; i < keyIn.length; i ++)
				data.add(keyIn[i]);
			
			if (null == keyId) {
				// SM1 key data gets 16 zero bytes appended, so a 16-byte key is sent as 32 bytes.
				if (algValue == TEID_SYMMERTIC_ALG.TEID_ALG_SM1)
					for (int i = 0; i < 16; i ++)
						data.add(((byte) 0));
				ret = bridge.generateKey(
						data, 
						algValue, 
						0, 
						order, 
						intResult, 
						TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024);
				if (ret != 0) {
					setResult(ret);
					ret = bridge.returnCode;
					return ret;
				}
			} else {
				if (0 != (ret = checkDataLength(keyId.length) ) ) {
					ret = bridge.returnCode;
					return ret;
				}
				if (0 != bridge.checkCardState(false) ) {
					
					ret = bridge.returnCode;
					return ret;
				}
				
				if (0 != loadKeyTable(table) ) {
					ret = bridge.returnCode;
					return ret;
				}
				
				int indexId = findKeyIndex(keyId, table);
				if (0 != (ret = checkReturnCode(indexId))) {
					
					ret = bridge.returnCode;
					return ret;
				}
				
				
				// A type other than exchange or signing leaves keyAlg null and fails below; a
				// reference of 0 means the container has no such key.
				if (type == TEID_KEY_TYPE.TEID_KEYEX) {
					keyRef = table.entries[indexId].exKeyRef;
					keyAlg = table.entries[indexId].exAlg;
				} else if (type == TEID_KEY_TYPE.TEID_SIGN) {
					keyRef = table.entries[indexId].signKeyRef;
					keyAlg = table.entries[indexId].signAlg;
				}
				if (keyAlg == null) {
					setResult(3759210503L);
					ret = bridge.returnCode;
					return ret;
				}
				
				if (0 == keyRef) {
					setResult(3759210509L);
					ret = bridge.returnCode;
					return ret;
				}
				
				ret = bridge.generateKey(data, algValue, keyRef, order, intResult, keyAlg);
				
				if (0 != ret) {
					ret = bridge.returnCode;
					return ret;
				}
			}
			// Registration happens only after a successful bridge call. sym itself is stored, not
			// a copy, so later changes to it change the registered handle.
			sym.ulKeyAlg = algValue;
			
			sym.ulKeyIndex = intResult.iResult;
			keyHandles.add(sym);
			setResult(0);
			ret = bridge.returnCode;
		}
		return ret;
	}
	
	
	
	/**
	 * Asks the card to drop a registered key by calling bridge.generateKey with algorithm
	 * TEID_ALG_0XFF, no key data and the key index in data, then removes the handle from
	 * keyHandles. An unregistered handle fails without a card call.
	 */
	public final long destroyKey(KEY_HANDLE_STRUCT sym) {
		long ret = 0;
		IntResult data = new IntResult();
		if (0 != (ret = checkBridgeReady() ) ) {
			
		} else if (0 != bridge.checkCardState(false) ) {
			ret = bridge.returnCode;
		} else {
			KEY_HANDLE_STRUCT handle = findKeyHandle(sym);
			if (null == handle) {
				ret = bridge.returnCode;
			} else {
				data.iResult = (int) handle.ulKeyIndex;
				ArrayList<Byte> result = new ArrayList<Byte>();
				if (0 != (ret = bridge.generateKey(
						result, 
						TEID_SYMMERTIC_ALG.TEID_ALG_0XFF, 
						0, 
						TEID_END_ORDER.TEID_SMALL_ORDER, 
						data, 
						TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024) ) ) {
					ret = bridge.returnCode;
				} else {
					keyHandles.remove(sym);
					setResult(ret);
					ret = bridge.returnCode;
				}
			}
		}
		return ret;
	}
	
	
	/**
	 * Encrypts data with a registered symmetric key. The IV length follows the key algorithm: 16
	 * bytes for SM1, SM1_16, SSF33, AES and SMS4, and 8 for the DES family. ECB requires no IV,
	 * CBC requires one of exactly that length, and any other mode is rejected.
	 */
	public final long encrypt(
		KEY_HANDLE_STRUCT symKey,
		Constants.TEID_SYMMERTIC_MODE mode,
		byte[] iv, byte[] data, 
		ArrayList<Byte> result
	) {
		long ret = 0;
		
		if (0 != (ret = checkBridgeReady() ) ) {
			
		} else if (0 != bridge.checkCardState(false) ) {
			ret = bridge.returnCode;
		} else if (data == null || result == null) {
			setResult(3759210501L);
			ret = bridge.returnCode;
		} else {
			int ivLen = 0;
			if (data.length == 0) {
				setResult(3759210501L);
				ret = bridge.returnCode;
			} else if (null == findKeyHandle(symKey) ) {
				setResult(3759210506L);
				ret = bridge.returnCode;
			} else {
				
				switch (symKey.ulKeyAlg) {
				case TEID_ALG_SM1:
				case TEID_ALG_SM1_16:
				case TEID_ALG_SSF33:
				case TEID_ALG_AES:
					ivLen = 16;
					break;
				case TEID_ALG_SMS4:
					ivLen = 16;
					break;
				case TEID_ALG_DES:
					ivLen = 8;
					break;
				case TEID_ALG_TDES: 
					ivLen = 8;
					break;
				case TEID_ALG_TDES_192:
					ivLen = 8;
					break;
				default:
					setResult(3759210503L);
					ret = bridge.returnCode;
					return ret;
				}
				
				switch (mode) {
				case TEID_MODE_ECB:
					if (iv != null) {
						setResult(3759210505L);
						ret = bridge.returnCode;
						return ret;
					}
					break;
				case TEID_MODE_CBC:
					if (iv == null) {
						setResult(3759210505L);
						ret = bridge.returnCode;
						return ret;
					}
					if (iv.length != ivLen) {
						setResult(3759210505L);
						ret = bridge.returnCode;
						return ret;
					}
					break;
				default:
					setResult(3759210507L);
					ret = bridge.returnCode;
					return ret;
				}
				
				// The key index is offset by 0x80000000 and narrowed to int; index 3 becomes
				// 0x80000003, which as an int is -2147483645.
				int index = (int) (0x80000000L + symKey.ulKeyIndex);
				ret = bridge.encrypt(index, mode, ByteUtil.toByteList(iv), symKey.ulKeyAlg, ByteUtil.toByteList(data), result);
				if (0 != ret) {
					setResult(ret);
					ret = bridge.returnCode;
				} else {
					setResult(0);
					ret = bridge.returnCode;
				}
			}
		}
		return ret;
	}
	
	
	/**
	 * @param flags - 为 0 时要求句柄已登记, 最低位为 1 时登记句柄的副本
	 */
	public final long importKey(KEY_HANDLE_STRUCT symKey, ArrayList<Byte> data, int flags) {
		// A flags value of 0 requires symKey to be registered already; bit 0 set registers a new
		// handle with symKey's algorithm and index. Other values, such as 2, do neither. The new
		// handle is registered before the algorithm check and the import run, and it stays
		// registered if either of them fails.
		long ret = 0;
		if (0 != (ret = checkBridgeReady() ) ) {
			
		} else if (0 != bridge.checkCardState(false) ) {
			ret = bridge.returnCode;
		} else {
			
			if (0 != (ret = checkNotNull(symKey) ) ) {
				
			} else if (0 != (ret = checkNotNull(data) ) ) {
				
			} else {
				if (flags == 0)
					if (null == findKeyHandle(symKey) ) {
						setResult(3759210506L);
						ret = bridge.returnCode;
						return ret;
					}
				if ( (flags & 1) > 0) {
					KEY_HANDLE_STRUCT newHandle = new KEY_HANDLE_STRUCT();
					newHandle.ulKeyAlg = symKey.ulKeyAlg;
					newHandle.ulKeyIndex = symKey.ulKeyIndex;
					keyHandles.add(newHandle);
				}
				if (symKey.ulKeyAlg == null) {
					setResult(3759210503L);
					ret = bridge.returnCode;
					return ret;
				}
				ret = bridge.importKey((int) symKey.ulKeyIndex, symKey.ulKeyAlg, data);
				if (ret != 0) {
					setResult(ret);
					ret = bridge.returnCode;
					return ret;
				}
			}
		}
		return ret;
	}
	
	
	/**
	 * Copies the cached ability info into the caller's object; a fixed code is returned if
	 * verifyDevice or resetDevice has not loaded it yet. The three arrays are copied into the
	 * caller's existing arrays, which must be at least as long as the cached ones or
	 * System.arraycopy throws.
	 */
	public final long getAbilityInfo(ABILITY_INFO abilityInfo) {
		long ret = 0;
		if (0 != (ret = checkReaderReady() ) ) {
			
		} else if (0 != (ret = checkNotNull(abilityInfo) ) ) {
			
		} else {
			if (null == this.abilityInfo) {
				setResult(3759210531L);
				ret = bridge.returnCode;
			} else {
				setResult(0);
				ret = bridge.returnCode;
			}
			if (0 != ret)
				ret = bridge.returnCode;
			else {
				ABILITY_INFO src = this.abilityInfo;
				abilityInfo.asymmetricItems = src.asymmetricItems;
				abilityInfo.hashItems = src.hashItems;
				System.arraycopy(src.idCarrier, 0, abilityInfo.idCarrier, 0, src.idCarrier.length);
				System.arraycopy(src.issuerOrg, 0, abilityInfo.issuerOrg, 0, src.issuerOrg.length);
				System.arraycopy(src.reserved, 0, abilityInfo.reserved, 0, src.reserved.length);
				abilityInfo.shChipVer = src.shChipVer;
				abilityInfo.shCosVer = src.shCosVer;
				abilityInfo.shDllVer = src.shDllVer;
				abilityInfo.shFileSystemVer = src.shFileSystemVer;
				abilityInfo.shJavaVer = src.shJavaVer;
				abilityInfo.symmetricItems = src.symmetricItems;
				abilityInfo.shOfflineFlag = src.shOfflineFlag;
				abilityInfo.shUserAsymAlgType = src.shUserAsymAlgType;
			}
		}
		
		return ret;
	}
	
	
	/**
	 * limits itself must be non-null, since its ulMin and ulMax fields are read for the checks
	 * before bridge.readPinLimits fills it.
	 */
	public final long getPinLimits(PinMinMaxLen limits) {
		long ret = 0;
		if (0 != (ret = checkBridgeReady() ) ) {
			
		} else if (0 != (ret = checkNotNull(limits.ulMin) ) ) {
			
		} else if (0 != (ret = checkNotNull(limits.ulMax) ) ) {
			
		} else {
			bridge.readPinLimits(limits);
			setResult(0);
			ret = bridge.returnCode;
		}
		return ret;
	}
	
	
	/**
	 * Draws random bytes in 8-byte blocks and appends exactly length of them to data. Example:
	 * length 20 needs 20 / 8 + 1 = 3 blocks, so 24 bytes are fetched and the first 20 kept. A
	 * length of 0 fetches and appends nothing.
	 */
	public final long generateRandom(ArrayList<Byte> data, int length) {
		long ret = 0;
		if (0 != (ret = checkBridgeReady() ) ) {
			
		} else if (0 != bridge.checkCardState(false) ) {
			ret = bridge.returnCode;
		} else {
			if (null != data) {
				int blockCount = 0;
				if (length % 8 != 0)
					blockCount = length / 8 + 1;
				else
					blockCount = length / 8;
				ArrayList<Byte> fetched = new ArrayList<Byte>();
				for (int i = 0; i < blockCount; i ++) {
					// Every block is fetched into the same list, so fetched grows by 8 each round.
					// A failed block returns at once, leaving data unchanged.
					if (0 != (ret = bridge.readRandom(8, fetched)) ) {
						return bridge.returnCode;
					}
				}
				
				for (int i = 0; i < length; i ++) {
					data.add(fetched.get(i));
				}
			} else {
				setResult(3759210501L);
				ret = bridge.returnCode;
				return ret;
			}
			
			setResult(0);
			ret = bridge.returnCode;
		}
		return ret;
	}
	
	
	/**
	 * Sends a raw command through the reader, outside the bridge's command layer. Transport errors
	 * are returned as they are. A status word other than 36864 (0x9000, the ISO 7816 success
	 * status) becomes 0xE0100000 OR the word, so 0x6A82 is returned as 0xE0106A82.
	 */
	public final long sendApdu(byte[] cmdData, ByteResult result, ByteResult statusWord) {
		long ret = 0;
		if (0 != (ret = checkNotNull(cmdData) ) ) {
			
		} else if (cmdData.length == 0) {
			setResult(3759210502L);
			ret = bridge.returnCode;
			return ret;
		} else if (0 != (ret = checkReaderReady() ) ) {
			
		} else {
			ApduBuffer apduBuf = new ApduBuffer(cmdData.length, ApduBuffer.CardType.EID_SMART_CARD);
			apduBuf.setBuffer(cmdData);
			if (0 != (ret = reader.SendApdu(apduBuf.getBuffer(), result, statusWord) ) ) {
				setResult(ret);
				ret = bridge.returnCode;
			} else {
				ret = ByteUtil.bytesToUnsignedShort(statusWord.arrData);
				if (ret != 36864) {
					setResult((0xe0100000L | ret));
					ret = bridge.returnCode;
				} else {
					setResult(0);
					ret = bridge.returnCode;
				}
			}
		}
		return ret;
	}
	
	
	/**
	 * Looks up the container whose id matches and copies its exchange and signing algorithms and
	 * its flags into info.
	 */
	public final long getContainerInfo(byte[] id, Constants.TEID_CONTAINER_INFO info) {
		long ret = 0;
		
		KeyTable table = new KeyTable();
		if (0 != (ret = checkBridgeReady() ) ) {
			
		} else if (0 != bridge.checkCardState(false) ) {
			ret = bridge.returnCode;
		} else if (0 != (ret = checkNotNull(id) ) ) {
			
		} else if (0 != (ret = checkNotNull(info) ) ) {
			
		} else if (0 != (ret = checkDataLength(id.length) ) ) {
			
		} else if (0 != (ret = loadKeyTable(table) ) ) {
			
		} else {
			long idx = 0;
			// idx is assigned inside the check, so it is used only after findKeyIndex found an
			// entry.
			if (0 != (ret = checkReturnCode(idx = findKeyIndex(id, table)) ) ) {
				
			} else {
				info.ulKeyExAlg = table.entries[(int) idx].exAlg;
				info.ulSignAlg = table.entries[(int) idx].signAlg;
				info.ulFlags = table.entries[(int) idx].flags;
				setResult(0);
				ret = bridge.returnCode;
			}
		}
		return ret;
	}
	
	
	/**
	 * Reads the public key of the container's exchange or signing key pair into result, then sets
	 * result.ulAlg. result is reset before the id length, type and table checks, so it is cleared
	 * even when they fail. A reference of 0 means the container has no such key.
	 */
	public final long getPublicKey(byte[] id, Constants.TEID_KEY_TYPE type, TEID_PUBLIC_KEY result) {
		long ret = 0;
		
		KeyTable table = new KeyTable();
		short ref = -1;
		if (0 != (ret = checkBridgeReady() ) ) {
			
		} else if (0 != bridge.checkCardState(false) ) {
			ret = bridge.returnCode;
		} else if (0 != (ret = checkNotNull(id) ) ) {
			
		} else if (0 != (ret = checkNotNull(result) ) ) {
			
		} else {
			result.reset();
			if (0 != (ret = checkDataLength(id.length) ) ) {
				
			} else if (0 != (ret = checkKeyType(type) ) ) {
				
			} else if (0 != (ret = loadKeyTable(table) ) ) {
				
			} else {
				long idx = 0;
				if (0 != (ret = checkReturnCode(idx = findKeyIndex(id, table)) ) ) {
					
				} else {
					Constants.TEID_ASYMMERTIC_ALG alg = null;
					if (type == TEID_KEY_TYPE.TEID_KEYEX) {
						ref = table.entries[(int) idx].exPubKeyRef;
						alg = table.entries[(int) idx].exAlg;
					} else if (type == TEID_KEY_TYPE.TEID_SIGN) {
						ref = table.entries[(int) idx].signPubKeyRef;
						alg = table.entries[(int) idx].signAlg;
					}
					if (0 == ref) {
						ret = 3759210509L;
						setResult(ret);
						ret = bridge.returnCode;
					} else {
						ArrayList<Byte> data = new ArrayList<Byte>();
						if (0 != bridge.getPublicKey(alg, ref, result, 0, null, null, null, data) ) {
							ret = bridge.returnCode;
						} else {
							result.ulAlg = alg;
							setResult(0);
							ret = bridge.returnCode;
						}
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Reads a container's exchange or signing certificate. A file id of 0 means there is none;
	 * otherwise the first 8 bytes give the DER header, from which the full size is worked out, and
	 * that many bytes are read into result.
	 */
	public final long readCertificate(byte[] id, Constants.TEID_KEY_TYPE type, ArrayList<Byte> result) {
		long ret = 0;
		KeyTable table = new KeyTable();
		short fileId = -1;
		if (0 != (ret = checkBridgeReady() ) ) {
			
		} else if (0 != bridge.checkCardState(false) ) {
			ret = bridge.returnCode;
		} else if (0 != (ret = checkNotNull(id) ) ) {
			
		} else if (0 != (ret = checkDataLength(id.length) ) ) {
			
		} else if (0 != (ret = checkKeyType(type) ) ) {
			
		} else if (0 != (ret = loadKeyTable(table) ) ) {
			
		} else {
			int idx = 0;
			if (0 != (ret = checkReturnCode(idx = findKeyIndex(id, table)) ) ) {
				
			} else {
				
				if (type == TEID_KEY_TYPE.TEID_KEYEX) {
					fileId = table.entries[idx].exFileId;
				} else if (type == TEID_KEY_TYPE.TEID_SIGN) {
					fileId = table.entries[idx].signFileId;
				}
				if (0 == fileId) {
					ret = 3759210509L;
					setResult(ret);
					ret = bridge.returnCode;
				} else {
					int objectLen = 0;
					ArrayList<Byte> header = new ArrayList<Byte>();
					ret = bridge.readFile(fileId, 0, 8, header);
					// A failure whose low byte is 0x86 is retried once with the same 8-byte
					// length.
					if (0 != ret && (byte) (0xffff & ret) == (byte) -0x7a)
						ret = bridge.readFile(fileId, 0, 8, header);
					if (0 != ret) {
						ret = bridge.returnCode;
					} else {
						int lenByteCount = 0;
						// The first bytes are read as a DER length. If byte 1 has its high bit
						// set, its low 7 bits give how many length bytes follow. objectLen becomes
						// the size of the whole object: 2, plus those length bytes, plus the
						// length value. Example: 30 82 01 0A gives lenByteCount = 2, so objectLen = 4 + 0x010A
						// = 270. A short-form length leaves objectLen at 0, and checkZero then
						// rejects it.
						if ( (header.get(1).byteValue() & 0x80) != 0) {
							lenByteCount = header.get(1).byteValue() & 0x7f;
							if (lenByteCount < 0)
								lenByteCount += 0x100;
							if (lenByteCount > 8) {
								objectLen = 0;
							} else {
								objectLen = lenByteCount + 2;
								for (int i = 0; i < lenByteCount; i ++) {
									int lengthByte = header.get(i + 2).byteValue();
									if (lengthByte < 0)
										lengthByte += 0x100;
									// The length bytes are big-endian, so the first byte gets the
									// highest shift. With lenByteCount = 2, the byte at index 2 is shifted
									// by 8 and the byte at index 3 by 0.
									objectLen += lengthByte << (lenByteCount - i - 1) * 8;
								}
							}
							
						} else
							objectLen = 0;
						
						if (0 != (ret = checkZero(objectLen) ) ) {
							
						} else {
							ret = bridge.readFile(fileId, 0, objectLen, result);
							if (0 != ret && (byte) (0xffff & ret) == (byte) -0x7a) {
								// The retry reads the whole object again, without the chunks the
								// failed read left.
								result.clear();
								ret = bridge.readFile(fileId, 0, objectLen, result);
							}
							if (0 != ret) {
								ret = bridge.returnCode;
							} else {
								setResult(0);
								ret = bridge.returnCode;
							}
						}
					}
				}
			}
		}
		
		
		return ret;
	}
	
	
	/**
	 * Encrypts keyData with a container's public key, or with reference 0 and RSA1024 when id is
	 * null, in which case type is not checked. For RSA with padding requested and input shorter
	 * than the key, a type-2 block is built first: RSA2048 (256 bytes) with 200 bytes of input
	 * gets 53 filler bytes. Input of at least the key size is sent unpadded.
	 */
	public final long asymEncrypt(
		byte[] id, 
		boolean padding, 
		TEID_KEY_TYPE type,
		ArrayList<Byte> keyData, 
		ArrayList<Byte> result
	) {
		long ret = 0;
		
		
		KeyTable table = new KeyTable();
		short ref = -1;
		
		Constants.TEID_ASYMMERTIC_ALG alg = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024;
		if (0 != (ret = checkBridgeReady() ) ) {
			
		} else if (0 != bridge.checkCardState(false) ) {
			ret = bridge.returnCode;
		} else if (0 != (ret = checkNotNull(keyData) ) ) {
			
		} else if (0 != (ret = checkNotNull(result) ) ) {
			
		} else if (0 != (ret = loadKeyTable(table) ) ) {
			
		} else {
			ArrayList<Byte> plainText = new ArrayList<Byte>(),
					paddingText = new ArrayList<Byte>(), 
					unpaddedResult = new ArrayList<Byte>(),
					cardResult = new ArrayList<Byte>();
			
			if (null == id) {
				ref = 0;
			} else {
				if (0 != (ret = checkDataLength(id.length) ) ) {
					
					ret = bridge.returnCode;
					return ret;
				}
				int idx = 0;
				if (0 != (ret = checkReturnCode(idx = findKeyIndex(id, table)) ) ) {
					
					ret = bridge.returnCode;
					return ret;
				}
				if (0 != (ret = checkKeyType(type) ) ) {
					
					ret = bridge.returnCode;
					return ret;
				}
				
				if (type == TEID_KEY_TYPE.TEID_KEYEX) {
					ref = table.entries[idx].exPubKeyRef;
					alg = table.entries[idx].exAlg;
				} else if (type == TEID_KEY_TYPE.TEID_SIGN) {
					ref = table.entries[idx].signPubKeyRef;
					alg = table.entries[idx].signAlg;
				}
				// Checked on the key's own algorithm, once the table has given it.
				if (0 != (ret = checkKeyAlgAndType(alg, type) ) ) {
					
					ret = bridge.returnCode;
					return ret;
				}
				
			}
			// alg can be null here when the table entry holds no algorithm for the chosen type.
			if (null == alg) {
				setResult(3759210513L);
				ret = bridge.returnCode;
				return ret;
			}
			else {
				plainText.addAll(keyData);
				int len = keySize(alg);
				byte[] bytes = null;
				if (alg == TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024
						|| alg == TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1280
						|| alg == TEID_ASYMMERTIC_ALG.TEID_ALG_RSA2048) {
					// Input of more than len - 11 bytes, for example more than 245 for RSA2048,
					// makes addPadding fail, and its code is returned.
					if (padding && keyData.size() < len) {
						if (0 != (ret = addPadding(ByteUtil.listToBytes(keyData), len, TEID_PADDING_TYPE.TEID_PADDING_TYPE_2, paddingText) ) ) {
							
							return ret;
						} else {
							bytes = ByteUtil.listToBytes(paddingText);
						}
					} else
						bytes = ByteUtil.listToBytes(keyData);
				} else
					bytes = ByteUtil.listToBytes(keyData);
				
				if (0 != (ret = bridge.asymEncrypt(alg, ref, ByteUtil.toByteList(bytes), cardResult) ) )
					ret = bridge.returnCode;
				else {
					bytes = null;
					if (alg == TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024
							|| alg == TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1280
							|| alg == TEID_ASYMMERTIC_ALG.TEID_ALG_RSA2048) {
						// Without padding and with input of exactly the key size, the card output
						// is read as a type-1 block and stripped; a malformed block returns a
						// fixed code rather than removePadding's own code.
						if (!padding && keyData.size() == len) {
							if (0 != (ret = removePadding(ByteUtil.listToBytes(cardResult), TEID_PADDING_TYPE.TEID_PADDING_TYPE_1, unpaddedResult) ) ) {
								setResult(3759210504L);
								ret = bridge.returnCode;
								return ret;
							} else {
								bytes = ByteUtil.listToBytes(unpaddedResult);
							}
						} else
							bytes = ByteUtil.listToBytes(cardResult);
					} else
						bytes = ByteUtil.listToBytes(cardResult);
					for (int i = 0; i < bytes.length; i ++)
						result.add(bytes[i]);
					setResult(0);
					ret = bridge.returnCode;
				}
				
			}
		}
		return ret;
	}
	
	/**
	 * Decrypts keyData with a container's private key; unlike asymEncrypt, an id is required. RSA
	 * input shorter than the key, with padding requested, is wrapped in a type-1 block. For
	 * full-size input without padding, a type-2 block is stripped from the card output, and a
	 * failure there returns removePadding's code as it is.
	 */
	public final long asymDecrypt(
		byte[] id, 
		boolean padding, 
		TEID_KEY_TYPE type,
		ArrayList<Byte> keyData, 
		ArrayList<Byte> result
	) {
		long ret = 0;
		
		Constants.TEID_ASYMMERTIC_ALG alg = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024;
		KeyTable table = new KeyTable();
		short ref = -1;
		if (0 != (ret = checkBridgeReady() ) ) {
			
		} else if (0 != bridge.checkCardState(false) ) {
			ret = bridge.returnCode;
		} else if (0 != (ret = checkNotNull(keyData) ) ) {
			
		} else if (0 != (ret = checkNotNull(result) ) ) {
			
		} else if (0 != (ret = checkNotNull(id) ) ) {
			
		} else if (0 != (ret = checkDataLength(id.length) ) ) {
			
		} else if (0 != (ret = checkKeyType(type) ) ) {
			
		} else if (0 != (ret = loadKeyTable(table) ) ) {
			
		} else {
			ArrayList<Byte> paddingText = new ArrayList<Byte>(), 
					unpaddedResult = new ArrayList<Byte>(), 
					cardResult = new ArrayList<Byte>();
			int idx = 0;
			if (0 != (ret = checkReturnCode(idx = findKeyIndex(id, table)) ) ) {
				
			} else {
				
				if (type == TEID_KEY_TYPE.TEID_KEYEX) {
					ref = table.entries[idx].exKeyRef;
					alg = table.entries[idx].exAlg;
				} else if (type == TEID_KEY_TYPE.TEID_SIGN) {
					ref = table.entries[idx].signKeyRef;
					alg = table.entries[idx].signAlg;
				}
				
				if (null == alg) {
					setResult(3759210513L);
					ret = bridge.returnCode;
				} else {
					if (0 != (ret = checkKeyAlgAndType(alg, type) ) ) {
						
					} else {
						int len = keySize(alg);
						byte[] bytes = null;
						if (alg == TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024
								|| alg == TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1280
								|| alg == TEID_ASYMMERTIC_ALG.TEID_ALG_RSA2048) {
							if (padding && keyData.size() < len) {
								if (0 != (ret = addPadding(ByteUtil.listToBytes(keyData), len, TEID_PADDING_TYPE.TEID_PADDING_TYPE_1, paddingText) ) ) {
									
									return ret;
								} else {
									bytes = ByteUtil.listToBytes(paddingText);
								}
							} else
								bytes = ByteUtil.listToBytes(keyData);
						} else
							bytes = ByteUtil.listToBytes(keyData);
						
						if (0 != (ret = bridge.asymDecrypt(alg, ref, ByteUtil.toByteList(bytes), cardResult) ) )
							ret = bridge.returnCode;
						else {
							bytes = null;
							if (alg == TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024
									|| alg == TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1280
									|| alg == TEID_ASYMMERTIC_ALG.TEID_ALG_RSA2048) {
								if (!padding && keyData.size() == len) {
									if (0 != (ret = removePadding(ByteUtil.listToBytes(cardResult), TEID_PADDING_TYPE.TEID_PADDING_TYPE_2, unpaddedResult) ) ) {
										setResult(ret);
										ret = bridge.returnCode;
										return ret;
									} else {
										bytes = ByteUtil.listToBytes(unpaddedResult);
									}
								} else
									bytes = ByteUtil.listToBytes(cardResult);
							} else
								bytes = ByteUtil.listToBytes(cardResult);
							for (int i = 0; i < bytes.length; i ++)
								result.add(bytes[i]);
							setResult(0);
							ret = bridge.returnCode;
						}
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Copies exactly 8 ids of 40 bytes into dest, whatever keyCount says, so dest must be at least
	 * 8 by 40. Any out-of-range index, in dest or in a table entry's id, becomes a fixed code and
	 * stops the copy partway.
	 */
	public final long getKeyIds(byte[][] dest) {
		long ret = 0;
		
		KeyTable table = new KeyTable();
		if (0 != (ret = checkBridgeReady() ) ) {
			
		} else if (0 != bridge.checkCardState(false) ) {
			ret = bridge.returnCode;
		} else if (0 != (ret = checkNotNull(dest) ) ) {
			
		} else {
			if (0 == loadKeyTable(table) ) {
				
				for (int i = 0; i < 8; i ++) {
					for (int j = 0; j < 40; j ++) {
						try {
							dest[i][j] = table.entries[i].id[j];
						} catch (ArrayIndexOutOfBoundsException e) {
							setResult(3759210524L);
							ret = bridge.returnCode;
							return ret;
						}
					}
				}
				setResult(0);
				ret = bridge.returnCode;
			} else {
				ret = bridge.returnCode;
			}
		}
		return ret;
	}
	
	
	/**
	 * Returns the reader's state directly, without the reader check and without writing
	 * bridge.returnCode.
	 */
	public final long getDeviceState() {
		
		return reader.GetDeviceState();
	}
	
	
	/**
	 * Follows encrypt, with the same IV rules and key-index offset, but calls bridge.decrypt.
	 */
	public final long decrypt(
		KEY_HANDLE_STRUCT symKey,
		Constants.TEID_SYMMERTIC_MODE mode,
		byte[] iv, 
		byte[] data, 
		ArrayList<Byte> result
	) {
		long ret = 0;
		
		if (0 != (ret = checkBridgeReady() ) ) {
			
		} else if (0 != bridge.checkCardState(false) ) {
			ret = bridge.returnCode;
		} else if (data == null || result == null) {
			setResult(3759210501L);
			ret = bridge.returnCode;
		} else {
			int ivLen = 0;
			if (data.length == 0) {
				setResult(3759210501L);
				ret = bridge.returnCode;
			} else if (null == findKeyHandle(symKey) ) {
				setResult(3759210506L);
				ret = bridge.returnCode;
			} else {
				
				switch (symKey.ulKeyAlg) {
				case TEID_ALG_SM1:
				case TEID_ALG_SM1_16:
				case TEID_ALG_SSF33:
				case TEID_ALG_AES:
					ivLen = 16;
					break;
				case TEID_ALG_SMS4:
					ivLen = 16;
					break;
				case TEID_ALG_DES:
					ivLen = 8;
					break;
				case TEID_ALG_TDES: 
					ivLen = 8;
					break;
				case TEID_ALG_TDES_192:
					ivLen = 8;
					break;
				default:
					setResult(3759210503L);
					ret = bridge.returnCode;
					return ret;
				}
				
				switch (mode) {
				case TEID_MODE_ECB:
					if (iv != null) {
						setResult(3759210505L);
						ret = bridge.returnCode;
						return ret;
					}
					break;
				case TEID_MODE_CBC:
					if (iv == null) {
						setResult(3759210505L);
						ret = bridge.returnCode;
						return ret;
					}
					if (iv.length != ivLen) {
						setResult(3759210505L);
						ret = bridge.returnCode;
						return ret;
					}
					break;
				default:
					setResult(3759210507L);
					ret = bridge.returnCode;
					return ret;
				}
				
				int index = (int) (0x80000000L + symKey.ulKeyIndex);
				ret = bridge.decrypt(index, mode, ByteUtil.toByteList(iv), symKey.ulKeyAlg, ByteUtil.toByteList(data), result);
				
				if (0 != ret) {
					setResult(ret);
					ret = bridge.returnCode;
				} else {
					setResult(ret);
					ret = bridge.returnCode;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Clears the verifyDevice cache first, so it is reset even when the close fails. Registered
	 * keys are destroyed on the card before closing, and the device is opened first when its state
	 * is not 0.
	 */
	public final long closeDevice() {
		long ret = 0;
		verified = false;
		tokenChecked = false;
		if (0 != checkReaderReady() ) {
			ret = bridge.returnCode;
		} else {
			int size = keyHandles.size();
			if (size != 0) {
				if (0 != reader.GetDeviceState() )
					ret = reader.OpenDevice();
				if (0 == ret) {
					
					// At most 5 attempts, each on the first remaining handle: with 7 registered, 2
					// are left. A handle whose destroy fails stays first and is tried again.
					for (int i = 0; i < 5 && keyHandles.size() != 0; i ++) {
						destroyKey(keyHandles.get(0) );
					}
				}
			}
			// Exceptions from CloseDevice are printed and the state is cleared anyway, while a
			// non-zero return stops before the cached file system and ability info are dropped.
			try {
				if (0 != (ret = reader.CloseDevice() ) ) {
					setResult(ret);
					ret = bridge.returnCode;
					return ret;
				}
			} catch (Exception e) { 
				e.printStackTrace();
			}
			fileSystem = null;
			abilityInfo = null;
			opened = false;
			setResult(0);
			ret = bridge.returnCode;
		}
		return ret;
	}
	
	/**
	 * Resets the card and reruns the verifyDevice load chain: card state, ability info, layout,
	 * then key count. The reset code is stored first, but later steps overwrite it, so the return
	 * is the code of the last step that ran. The verifyDevice cache is not cleared.
	 */
	public final long resetDevice() {
		long ret;
		if (0 != checkReaderReady() ) {
			ret = bridge.returnCode;
		} else {
			setResult(reader.Reset());
			if (0 == bridge.checkCardState(false) )
				if (0 == loadAbilityInfo() )
					if (selectFileSystem() )
						loadKeyCount();
			ret = bridge.returnCode;
		}
		return ret;
	}
	
	/**
	 * Returns the reader's lock code without storing it in bridge.returnCode.
	 */
	public final long lockDevice() {
		long ret;
		if (0 != checkReaderReady() ) {
			ret = bridge.returnCode;
		} else {
			ret = reader.Lock();
		}
		return ret;
	}
	
	/**
	 * Returns the reader's unlock code without storing it in bridge.returnCode.
	 */
	public final long unlockDevice() {
		long ret;
		if (0 != checkReaderReady() ) {
			ret = bridge.returnCode;
		} else {
			ret = reader.Unlock();
		}
		return ret;
	}
	
	/**
	 * Delegates to bridge.checkAuthenticated and maps success to a stored code of 0.
	 */
	public final long checkAuthenticated() {
		long ret = 0;
		if (0 != checkBridgeReady() ) {
			ret = bridge.returnCode;
		} else if (0 != bridge.checkAuthenticated() ) {
			ret = bridge.returnCode;
		}
		else {
			setResult(0);
			ret = bridge.returnCode;
		}
		return ret;
	}
}
