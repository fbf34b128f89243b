/*
 * Exposes a card application's operations as methods that return 0 on success and a long error
 * code otherwise. They cover opening and closing the reader, PIN verification and change,
 * challenges, hashing, reading public keys and certificates, and RSA encryption and decryption,
 * all reaching the card through the CardAppBase given to the constructor and its reader.
 * isAppValid and resetCard load the card's ability info, pick a FileLayout from its file system
 * version and read the slot count; the key-slot methods need that layout, because loadKeyFiles
 * reads the card-info, bitmap and key-table files it names. findKeyFile then maps a binding id to
 * a slot, whose key references and algorithms drive the device call, with PKCS#1 v1.5 style
 * padding added or removed around RSA operations. close drops the cached app info and validity
 * flags and, once the device closes, the layout and ability info.
 */
package cn.telvotec.card;

import cn.telvotec.apdu.ApduBuffer;
import cn.telvotec.apdu.ByteUtil;
import cn.telvotec.apdu.Logger;
import cn.telvotec.apdu.digest.Des3Cipher;
import cn.telvotec.app.base.CardAppBase;
import cn.telvotec.card.types.AlgorithmId;
import cn.telvotec.card.types.ByteOrder;
import cn.telvotec.card.types.CertRef;
import cn.telvotec.card.types.CipherAlgorithm;
import cn.telvotec.card.types.CryptoUsage;
import cn.telvotec.card.types.FileSystemVer;
import cn.telvotec.card.types.PaddingType;
import cn.telvotec.card.types.PinReference;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.ApaInfo;
import cn.telvotec.defines.AppInfo;
import cn.telvotec.defines.AppStandardVer;
import cn.telvotec.defines.AsymAlgTag;
import cn.telvotec.defines.BoolResult;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.IntResult;
import cn.telvotec.defines.PinLenRange;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.RandomLen;
import cn.telvotec.reader.CardReader;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EidCardApi2 {

	// status codes returned by this class
	private static final long BUSINESS_SUCCESS = 0L;
	private static final long BUSINESS_ERROR_VERIFY_KEY_INDEX = 0xE0100001L;
	private static final long BUSINESS_ERROR_CARD_READER_NOT_INITIALIZED = 0xE0100003L;
	private static final long BUSINESS_ERROR_PARAMS = 0xE0100005L;
	private static final long BUSINESS_ERROR_BUFFER_INVALID = 0xE0100006L;
	private static final long BUSINESS_ERROR_UNPAD_FAILED = 0xE0100008L;
	private static final long BUSINESS_ERROR_GENERIC = 0xE010000AL;
	private static final long BUSINESS_ERROR_PIN_ROLE_NOT_FOUND = 0xE010000CL;
	private static final long BUSINESS_ERROR_LENGTH_TYPE_INVALID = 0xE010000DL;
	private static final long BUSINESS_ERROR_CRYPTO_USAGE_NOT_FOUND = 0xE0100011L;
	private static final long BUSINESS_ERROR_SLOT_NOT_FOUND = 0xE0100013L;
	private static final long BUSINESS_ERROR_ABILITY_INFO_LOAD_FAILED = 0xE0100023L;
	private static final long BUSINESS_ERROR_FS_NOT_INITIALIZED = 0xE0100025L;
	private static final long BUSINESS_ERROR_ASYM_ALG_TYPE_NOT_ALLOWED = 0xE0100026L;
	private static final long BUSINESS_ERROR_PAD_TYPE_INVALID = 0xE0100033L;
	private static final long BUSINESS_ERROR_DATA_TO_PAD_INVALID = 0xE0100034L;
	private static final long BUSINESS_ERROR_PAD_PADDED_DATA_INVALID = 0xE0100035L;
	/**
	 * Returned by removePadding when no zero separator follows the block type byte; unlike the
	 * other codes it lies outside the 0xE010xxxx range.
	 */
	private static final long BUSINESS_ERROR_TRANSMIT_LE = 0x35L;
	private static final long BUSINESS_ERROR_APPINFO_LOAD_FAILED = 0xE0100051L;
	private static final long BUSINESS_ERROR_RANDOM_OPTION_NOT_MATCH = 0xE0100052L;
	/**
	 * Supplies the non-zero filler bytes of type-2 padding in addPadding.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/*************************业务层变量区*******************************/
	protected CardReader reader;
	/**
	 * Card application that PIN, file, hash and key commands go through; checkSessionReady tests
	 * only this reference.
	 */
	private CardAppBase device; 
	/**
	 * Cached ability info: set by the first successful loadAbility, dropped when a query fails or
	 * close succeeds; initFileSystem reads its file system version.
	 */
	private AbilityInfo abilityInfo;
	/**
	 * Application info parsed from the select response in open or fetched in isAppValid; getRandom
	 * refuses to run while it is null, and close clears it.
	 */
	private AppInfo appInfo;
	/**
	 * Layout chosen by initFileSystem; loadKeyFiles and loadKeyCount return
	 * BUSINESS_ERROR_FS_NOT_INITIALIZED while it is null.
	 */
	private FileLayout fileSystem;
	/**
	 * verified holds the last isAppValid answer and checked says whether that answer is cached;
	 * close resets both.
	 */
	private boolean verified;
	private boolean checked;
	private boolean ready;
	private ArrayList<Des3Cipher> cachedKeys;

	/**
	 * app must be non-null, since its reader is fetched here; the reader reference is taken once
	 * and not refreshed later.
	 */
	public EidCardApi2(CardAppBase app) {
		this.reader = null;
		this.device = null;
		this.abilityInfo = null;
		this.appInfo = null;
		this.fileSystem = null;
		this.verified = false;
		this.checked = false;
		this.ready = false;
		this.cachedKeys = new ArrayList<Des3Cipher>();

		this.device = app;
		this.reader = this.device.getReader();
	}

	/*************************业务层函数***************************/
	/** Little-endian 16-bit value of two key-table bytes. */
	static short toShort(Byte low, Byte high) {
		// For example low 0x34 and high 0x12 give 0x1234; masking with 0xFF keeps a negative Byte
		// from sign-extending into the high byte.
		return (short) ((low & 0xFF) | (high & 0xFF) << 8);
	}

	/**
	 * Returns the key size in bytes that drives the padding decisions: 1024 bits gives 128, 1280
	 * gives 160, 2048 gives 256, SM2 gives 64, and any other algorithm gives 0.
	 */
	private static int getKeyLength(AlgorithmId algorithm) {
		int result = 0;
		
		switch (algorithm) {
		case TEID_ALG_RSA1024:
			result = 128;
			break;
		case TEID_ALG_RSA1280:
			result = 160;
			break;
		case TEID_ALG_RSA2048:
			result = 256;
			break;
		case TEID_ALG_SM2:
			result = 64;
			break;
		}
		return result;
	}
	
	/**
	 * Returns the index of the first slot whose binding id matches, or -1 when the id is null,
	 * empty, longer than 40 bytes or matches none. keyFiles must already be filled by
	 * loadKeyFiles, and the search covers fileSystem.slotCount slots.
	 */
	private int findKeyFile(byte[] bindingId, KeyFileSet keyFiles) {
		int result = -1;
		int padding = 0;
		int index = -1;
		
		if (checkNotNull(bindingId) != BUSINESS_SUCCESS 
				|| checkLength(bindingId.length) != BUSINESS_SUCCESS) {
			return result;
		}
		
		byte[] bindingIdWithPadding = null;
		// Ids shorter than 40 bytes are zero-padded to 40 and compared on all 40 bytes, so a
		// 20-byte id matches a slot id made of those 20 bytes followed by 20 zero bytes.
		if (bindingId.length < 40) {
			padding = 40;
			bindingIdWithPadding = new byte[padding];
			System.arraycopy(bindingId, 0, bindingIdWithPadding, 0, bindingId.length);
		}
		
		if (bindingIdWithPadding == null) {
			// A 40-byte id is compared on 40 bytes; the second test is reached only when that
			// fails, and compares an id of equal length in full.
			for (int i = 0; i < fileSystem.slotCount; ++i) {
				if ((bindingId.length == 40 
						&& ByteUtil.equalsPrefix(bindingId, keyFiles.keys[i].bindingId, 40)) 
						|| (bindingId.length == keyFiles.keys[i].bindingId.length 
						&& ByteUtil.equalsPrefix(bindingId, keyFiles.keys[i].bindingId, bindingId.length))) {
					index = i;
					break;
				}
			}
		} 
		else {
			for (int i = 0; i < fileSystem.slotCount; ++i) {
				if ((bindingIdWithPadding.length == 40 
						&& ByteUtil.equalsPrefix(bindingIdWithPadding, keyFiles.keys[i].bindingId, 40)) 
						|| (bindingIdWithPadding.length == keyFiles.keys[i].bindingId.length 
						&& ByteUtil.equalsPrefix(bindingIdWithPadding, keyFiles.keys[i].bindingId, bindingId.length))) {
					index = i;
					break;
				}
			}
		}
		
		result = index;
		
		return result;
	}
	
	/**
	 * Binding ids must hold 1 to 40 bytes; 0, or 41 and above, give BUSINESS_ERROR_BUFFER_INVALID.
	 */
	private static long checkLength(int length) {
		if (0 == length || 40 < length) {
			return BUSINESS_ERROR_BUFFER_INVALID;
		} else {
			return BUSINESS_SUCCESS;
		}
	}
	
	/**
	 * Turns findKeyFile's -1 into BUSINESS_ERROR_SLOT_NOT_FOUND; any other index passes.
	 */
	private static long checkLookupResult(long index) {
		long result = BUSINESS_ERROR_SLOT_NOT_FOUND;
		
		if (index == -1) {
			result = BUSINESS_ERROR_SLOT_NOT_FOUND;
		} else {
			result = BUSINESS_SUCCESS;
		}
		
		return result;
	}
	
	/**
	 * SM2 keys are accepted only for signing; any other algorithm passes for any usage.
	 */
	private static long checkAlgorithmUsage(AlgorithmId algorithm, CryptoUsage usage) {
		long result = BUSINESS_SUCCESS;
		
		if (algorithm == AlgorithmId.TEID_ALG_SM2) {
			if (usage != CryptoUsage.TEID_SIGN) {
				result = BUSINESS_ERROR_ASYM_ALG_TYPE_NOT_ALLOWED;
			}
		} else {
			result = BUSINESS_SUCCESS;
		}

		return result;
	}
	
	/**
	 * Only key exchange and signing are accepted; null or any other usage gives
	 * BUSINESS_ERROR_CRYPTO_USAGE_NOT_FOUND.
	 */
	private static long checkKeyUsage(CryptoUsage cryptoUsage) {
		long result = BUSINESS_ERROR_CRYPTO_USAGE_NOT_FOUND;
		
		if (cryptoUsage != null) {
			switch (cryptoUsage) {
			case TEID_KEY_EXCHANGE:
			case TEID_SIGN:
				result = BUSINESS_SUCCESS;
				break;
			default:
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Only the user PIN role is accepted; null or any other role gives
	 * BUSINESS_ERROR_PIN_ROLE_NOT_FOUND.
	 */
	private static long checkRole(PinReference role) {
		long result = BUSINESS_ERROR_PIN_ROLE_NOT_FOUND;
		
		if (role != null) {
			switch (role) {
			case TEID_ROLE_USER:
				result = BUSINESS_SUCCESS;
				break;
			default:
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Fills keyFiles from three card files in order: the 24-byte card info, the 2-byte key bitmap
	 * and a key table of 60 bytes per slot. It needs the device and a file layout, so isAppValid
	 * or resetCard must have run, and slotCount must already be known from loadKeyCount. Any read
	 * error is returned as the device gave it, and the key files are read afresh on every call.
	 */
	private long loadKeyFiles(KeyFileSet keyFiles) {
		long status = BUSINESS_ERROR_FS_NOT_INITIALIZED;
		int slots = 0;
		ArrayList<Byte> cardInfoBuffer = new ArrayList<Byte>();
		ArrayList<Byte> keyBitmapBuffer = new ArrayList<Byte>();
		ArrayList<Byte> keyTableBuffer = new ArrayList<Byte>();
		
		status = checkSessionReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkFileSystem();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		// read card info; when the low byte of the status is 0x86, read again with length 0
		long rSW = device.readFileData(fileSystem.cardInfoFile.fileId, 0, 24, cardInfoBuffer);
		if (rSW != BUSINESS_SUCCESS 
			&& (byte) (rSW & 0xFFFF) == (byte) 0x86) {
			rSW = device.readFileData(fileSystem.cardInfoFile.fileId, 0, 0, cardInfoBuffer);
		}			
		if (rSW != BUSINESS_SUCCESS) {
			return rSW;
		}
		
		status = BUSINESS_SUCCESS;
		
		// the 24 header bytes must be present
		KeyFileHeader header = keyFiles.header;
		for (int i = 0; i < 24; ++i) {
			cardInfoBuffer.get(i).byteValue();
		}
		
		// read key bitmap
		rSW = device.readFileData(fileSystem.keyBitmapFile.fileId, 0, 2, keyBitmapBuffer);
		// As with the card info, a failure is retried once with length 0 when the status, masked
		// to 16 bits and cast to byte, ends in 0x86; only that last byte is compared.
		if (rSW != BUSINESS_SUCCESS 
			&& (byte) (rSW & 0xFFFF) == (byte) 0x86) {
			rSW = device.readFileData(fileSystem.keyBitmapFile.fileId, 0, 0, keyBitmapBuffer);
		}			
		if (rSW != BUSINESS_SUCCESS) {
			return rSW;
		}
		status = BUSINESS_SUCCESS;
		
		// parse bitmap
		keyFiles.keyBitmap.bits = (short)((keyBitmapBuffer.get(0) & 0xFF) | ((keyBitmapBuffer.get(1) & 0xFF) << 8));
		
		// read key table, 60 bytes per slot
		rSW = device.readFileData(fileSystem.keyTableFile.fileId, 0, (fileSystem.slotCount * 60), keyTableBuffer);
		if (rSW != BUSINESS_SUCCESS 
			&& (byte) (rSW & 0xFFFF) == (byte) 0x86) {
			rSW = device.readFileData(fileSystem.keyTableFile.fileId, 0, 0, keyTableBuffer);
		}			
		if (rSW != BUSINESS_SUCCESS) {
			return rSW;
		}
		status = BUSINESS_SUCCESS;
		
		// load the slots whose bit is set in the bitmap
		for (int i = 0; i < fileSystem.slotCount; ++i) {
			// Slot i is loaded from offset 60 * i only when bit i of the little-endian bitmap is
			// set; otherwise it is reset. For example bitmap bytes 05 00 give 0x0005, which loads
			// slots 0 and 2 and sets keyCount to 2.
			if ((keyFiles.keyBitmap.bits & (1 << i)) != 0) {
				keyFiles.keys[i].load(keyTableBuffer, 60 * i);
				++slots;
			} else {
				keyFiles.keys[i].reset();
			}
		}		
		keyFiles.keyCount = slots;
		
		return BUSINESS_SUCCESS;
	}
	
	private static long checkNotNull(Object object) {
		if (object == null) {
			return BUSINESS_ERROR_PARAMS;
		} else {
			return BUSINESS_SUCCESS;
		}
	}
	
	/**
	 * Accepts only a non-empty string that ByteUtil.isDigits accepts; null and empty strings give
	 * BUSINESS_ERROR_PARAMS before the digit test runs.
	 */
	private long checkValidString(String value) {
		long status = BUSINESS_ERROR_GENERIC;
		
		if (value == null || value.length() == 0) {
			status = BUSINESS_ERROR_PARAMS;
		} else {
			status = BUSINESS_SUCCESS;
		}
		
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		if (ByteUtil.isDigits(value) == true) {
			status = BUSINESS_SUCCESS;
		} else {
			status = BUSINESS_ERROR_PARAMS;
		}
		
		return status;
	}
	
	/**
	 * Appends a PKCS#1 v1.5 style block of exactly len bytes to result, without clearing it first:
	 * type 1 fills with 0xFF, type 2 with random non-zero bytes. Data longer than len - 11 is
	 * refused, so at least 8 filler bytes remain. For example len 128 and 20 data bytes give 105
	 * filler bytes: 1 + 1 + 105 + 1 + 20 = 128.
	 */
	private static long addPadding(byte[] data, int len, PaddingType paddingType, ArrayList<Byte> result) {
		long status = BUSINESS_ERROR_PAD_TYPE_INVALID;
		byte[] message = new byte[len];
		
		// check padding type & valid data length
		if (paddingType == PaddingType.TEID_PADDING_TYPE_1 
				|| paddingType == PaddingType.TEID_PADDING_TYPE_2) {
			status = BUSINESS_SUCCESS;
		} else {
			return status;
		}
		
		if (data == null) {
			return BUSINESS_ERROR_DATA_TO_PAD_INVALID;
		} else {
			if (data.length > len - 11) {
				return BUSINESS_ERROR_DATA_TO_PAD_INVALID;
			}
		}
		
		Arrays.fill(message, (byte)0);
		
		// block: 00 | 01 | FF ... FF | 00 | data, or 00 | 02 | non-zero random bytes | 00 | data
		int blockPadLength = len - data.length - 3;
		ArrayList<Byte> padData = new ArrayList<Byte>();
		// nextInt(255) yields 0 to 254, so adding 1 keeps each random filler byte in 1 to 255; a
		// zero there would be taken as the separator by removePadding.
		for (int i = 0; i < blockPadLength; ++i) {
			padData.add(paddingType == PaddingType.TEID_PADDING_TYPE_1 ? (byte)0xFF : (byte)(RANDOM.nextInt(255) + 1));
		}
		result.add((byte)0);
		if (paddingType == PaddingType.TEID_PADDING_TYPE_1) {
			result.add((byte)1);
		} else {
			result.add((byte)2);
		}
		result.addAll(padData);
		result.add((byte)0);
		result.addAll(ByteUtil.toByteList(data));
		status = BUSINESS_SUCCESS;
		
		return status;
	}
	
	/**
	 * Strips a block built as by addPadding and appends the bytes after the first zero separator
	 * to result. Only the leading 00, the type byte and the presence of a separator are checked,
	 * not the filler bytes themselves. For example 00 02 5A 17 00 AA BB yields AA BB.
	 */
	private static long removePadding(byte[] data, PaddingType paddingType, ArrayList<Byte> result) {
		long status = BUSINESS_ERROR_PAD_TYPE_INVALID;
		int pos = 2;
		
		// check padding type & valid data length
		if (paddingType == PaddingType.TEID_PADDING_TYPE_1 
				|| paddingType == PaddingType.TEID_PADDING_TYPE_2) {
			status = BUSINESS_SUCCESS;
		} else {
			return status;
		}		
		
		if (data == null) {
			return BUSINESS_ERROR_DATA_TO_PAD_INVALID;
		}
		
		// check 0x1 or 0x2
		if (data[0] != 0x0) {
			return BUSINESS_ERROR_PAD_PADDED_DATA_INVALID;
		}
		if (paddingType == PaddingType.TEID_PADDING_TYPE_1 
				&& data[1] != 0x1) {
			return BUSINESS_ERROR_PAD_PADDED_DATA_INVALID;
		}
		if (paddingType == PaddingType.TEID_PADDING_TYPE_2 
				&& data[1] != 0x2) {
			return BUSINESS_ERROR_PAD_PADDED_DATA_INVALID;
		} 
		
		// find 0x0 of sencond layer
		while (pos < data.length) {
			if (data[pos] != 0x0) {
				pos ++;
			} else {
				break;
			}
		}
		
		// not found 0x0 of sencond layer
		if (pos == data.length) {
			return BUSINESS_ERROR_TRANSMIT_LE;
		}
		
		// remove padded data
		while (++pos < data.length) {
			result.add(data[pos]);
		}		
		status = BUSINESS_SUCCESS;
		
		return status;
	}
	
	/**
	 * Computes a 4-byte MAC with DES in CBC mode: each 8-byte block is XORed with the previous
	 * output, the IV for the first block, and encrypted with the first 8 key bytes. With a 16-byte
	 * key the last output is then decrypted with bytes 8 to 15 and encrypted again with bytes 0 to
	 * 7, the ISO 9797-1 retail MAC pattern. Invalid parameters only log and leave result
	 * unchanged.
	 */
	public static void computeMac(byte[] iv, byte[] message, byte[] key, ArrayList<Byte> result) {
		int bytesProcessed = 0;

		int messageLen = message.length;
		int keyLen = key.length;

		if (iv.length == 0 
				|| messageLen == 0 
				|| keyLen == 0 
				|| keyLen % 8 != 0) {
			Logger.log("perform - params are NOT valid!");
			return;
		}

		ArrayList<Byte> k0 = new ArrayList<Byte>(), k1 = new ArrayList<Byte>();
		for (int i = 0; i < 8; ++i) {
			k0.add(key[i]);
		}
		if (keyLen >= 16) {
			for (int i = 8; i < 16; ++i) {
				k1.add(key[i]);
			}
		}

		ArrayList<Byte> prev = new ArrayList<Byte>();
		for (int i = 0; i < 8; ++i) {
			prev.add(iv[i]);
		}

		ArrayList<Byte> b = null;
		byte[] temp = ByteUtil.listToBytes(k0);
		// message.length / 8 drops the remainder: a 20-byte message chains two blocks and leaves
		// out its last 4 bytes, so padToBlockSize can be used to produce whole blocks;
		// bytesProcessed << 3 is the current block's byte offset.
		for (int i = 0; i < message.length / 8; ++i) {
			b = new ArrayList<Byte>();
			for (int j = 0; j < 8; ++j) {
				int m = (bytesProcessed << 3);
				b.add((byte) (prev.get(j) ^ message[m + j]));
			}
			bytesProcessed++;
			prev = ByteUtil.toByteList(EidCardApi2.encrypt(temp, ByteUtil.listToBytes(b), "DES", "/ECB/NoPadding"));
		}

		ArrayList<Byte> key2Result = null;
		ArrayList<Byte> key1Result = null;
		// Key lengths of 8, 24 or more skip the final decrypt-encrypt step and return the first 4
		// bytes of the plain CBC output.
		if (keyLen == 16) { // key length: 16
			key2Result = ByteUtil.toByteList(EidCardApi2.decrypt(ByteUtil.listToBytes(k1), ByteUtil.listToBytes(prev), "DES", "/ECB/NoPadding"));
			key1Result = ByteUtil.toByteList(EidCardApi2.encrypt(ByteUtil.listToBytes(k0), ByteUtil.listToBytes(key2Result), "DES", "/ECB/NoPadding"));

			for (int i = 0; i < 4; ++i) {
				result.add(key1Result.get(i));
			}
		} else { // other key lengths
			for (int i = 0; i < 4; ++i) {
				result.add(prev.get(i));
			}
		}
	}

	/**
	 * Appends 0x80 and then zeros up to the next multiple of blockSize. For example 13 bytes with
	 * blockSize 8 give padLength 3, which adds 80 00 00 for 16 bytes. An already aligned value is
	 * returned as the same array unless force is set, in which case a full block 80 00 ... 00 is
	 * added.
	 */
	public static byte[] padToBlockSize(byte[] value, int blockSize, boolean force) {
		int padLength = blockSize;
		if ((value.length % blockSize) != 0) {
			padLength = blockSize - (value.length % blockSize);
		} else {
			if (force == false) {
				return value;
			}
		}
		
		ArrayList<Byte> valueList = new ArrayList<Byte>();
		for (int i = 0; i < value.length; ++i) {
			valueList.add(value[i]);
		}
		
		if (padLength != 0) {
			valueList.add((byte)0x80);
		}
		for (int i = 0; i < padLength - 1; ++i) {
			valueList.add((byte) 0x00);
		}	
		
		return ByteUtil.listToBytes(valueList);
	}
	
	/**
	 * XORs only the first 4 bytes; both arrays need at least 4 bytes, and any further bytes are
	 * ignored.
	 */
	public static byte[] xorBytes(byte[] source, byte[] key) {
		byte[] result = new byte[4];
		
		for (int i = 0; i < 4; ++i) {
			result[i] = (byte) (source[i] ^ key[i]);
		}
		
		return result;
	}
	
	/**
	 * The transformation is cipherName followed by padding, so "DES" and "/ECB/NoPadding" give
	 * "DES/ECB/NoPadding". Any exception, such as a wrong key size or input that is not a multiple
	 * of the block size under NoPadding, is logged and null is returned.
	 */
	public static byte[] encrypt(byte[] key, byte[] message, 
			String cipherName, String padding) {
		byte[] result = null;
		
		try {
			Cipher cipher = Cipher.getInstance(cipherName + padding);
			SecretKeySpec secretKey = new SecretKeySpec(key, cipherName);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			result = cipher.doFinal(message);
		} catch (Exception e) {
			Logger.log(e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Mirror of encrypt in decrypt mode, with the same transformation naming and the same null
	 * result on any exception.
	 */
	public static byte[] decrypt(byte[] key, byte[] message, 
			String cipherName, String padding) {
		byte[] result = null;
		
		try {
			Cipher cipher = Cipher.getInstance(cipherName + padding);
			SecretKeySpec secretKey = new SecretKeySpec(key, cipherName);
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			result = cipher.doFinal(message);
		} catch (Exception e) {
			Logger.log(e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Picks the layout from abilityInfo.shFileSystemVer, so abilityInfo must be loaded first; any
	 * version other than the two handled ones leaves fileSystem unchanged and returns
	 * BUSINESS_ERROR_FS_NOT_INITIALIZED.
	 */
	private long initFileSystem() {
		long status = BUSINESS_SUCCESS;
		
		if (abilityInfo.shFileSystemVer == FileSystemVer.TEID_FS_101.getValue()) {
			fileSystem = new FileLayout101();
		} 
		else if (abilityInfo.shFileSystemVer == FileSystemVer.TEID_FS_103.getValue()) {
			fileSystem = new FileLayout103();
		} 
		else {
			status = BUSINESS_ERROR_FS_NOT_INITIALIZED;
		}
		
		return status;
	}
	
	/**
	 * Makes sure the application is selected, then queries the card's abilities into a fresh
	 * object.
	 */
	private long loadAbility() {
		long status = checkSessionReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = device.ensureAppSelected(false);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		// prepare buffer to load ability
		AbilityInfo ability = new AbilityInfo();
		
		// load ability info -> ability
		status = device.queryAbility(ability);
		if (BUSINESS_SUCCESS == status) {
			// A successful query is kept only when nothing is cached yet, so a later successful
			// call leaves the first result in place; a failed query drops the cache.
			if (abilityInfo == null) {
				this.abilityInfo = ability;
			}
			status = BUSINESS_SUCCESS;
		} else {
			this.abilityInfo = null;
			return status;
		}
		
		return status;
	}
	
	/**
	 * Reads the slot count only while fileSystem.slotCount is -1, taking the first byte of the key
	 * count file; an empty read gives BUSINESS_ERROR_VERIFY_KEY_INDEX. Once the count is set,
	 * later calls skip the read, and a 0x86 low byte triggers a single retry with length 0.
	 */
	private long loadKeyCount() {
		long status = this.checkSessionReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkFileSystem();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = device.ensureAppSelected(false);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		ArrayList<Byte> buffer = new ArrayList<Byte>();
		long rSW = BUSINESS_SUCCESS;
	
		// read key count
		if (fileSystem.slotCount == -1) {
			rSW = device.readFileData(fileSystem.keyCountFile.fileId, 0, 1, buffer);
			if (rSW != BUSINESS_SUCCESS 
				&& (byte) (rSW & 0xFFFF) == (byte) 0x86) {
				rSW = device.readFileData(fileSystem.keyCountFile.fileId, 0, 0, buffer);
			}					
			if (rSW != BUSINESS_SUCCESS) {
				return rSW;
			}	
			if (buffer.size() > 0) {
				fileSystem.slotCount = buffer.get(0);
			} else {
				return BUSINESS_ERROR_VERIFY_KEY_INDEX;
			}
		}
	
		status = BUSINESS_SUCCESS;
		
		return status;
	}
	
	/**
	 * Tests only the reader reference; checkSessionReady tests the application instead, and both
	 * report BUSINESS_ERROR_CARD_READER_NOT_INITIALIZED.
	 */
	private long checkReaderReady() {
		if (this.reader == null) {
			return BUSINESS_ERROR_CARD_READER_NOT_INITIALIZED;
		} else {
			return BUSINESS_SUCCESS;
		}
	}
	
	private long checkSessionReady() {
		if (this.device == null) {
			return BUSINESS_ERROR_CARD_READER_NOT_INITIALIZED;
		} else {
			return BUSINESS_SUCCESS;
		}
	}
	
	private long checkFileSystem() {
		if (this.fileSystem == null) {
			return BUSINESS_ERROR_FS_NOT_INITIALIZED;
		} else {
			return BUSINESS_SUCCESS;
		}
	}
	
	/**
	 * A non-zero device state makes this open the device and parse the select response into
	 * appInfo, creating appInfo if needed; a null response leaves appInfo as it was. A state of 0
	 * returns success without any further step.
	 */
	public final long open() {
		long status = BUSINESS_ERROR_CARD_READER_NOT_INITIALIZED;

		status = this.checkReaderReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		// open device already?
		long rSW = this.reader.getDeviceState();
		if (0 != rSW) {
			// open device
			status = reader.openDevice();
			if (status != BUSINESS_SUCCESS) {
				return status;
			}
			
			// get select response
			byte[] selectResponse = this.reader.getSelectResponse();

			// parse select response
			if (selectResponse != null) {
				if (this.appInfo == null) {
					this.appInfo = new AppInfo();
				} 
				status = CardAppBase.parseAppInfo(selectResponse, appInfo);
				if (status != BUSINESS_SUCCESS) {
					return status;
				}
			}
		}
		
		return BUSINESS_SUCCESS;
	}
	
	/**
	 * result is optional here. When given, it is cleared first, and on a failed verify it receives
	 * either the lock flag or the retry count from the device, never both.
	 */
	public final long verifyPin(PinReference role, String pin, PinResult result) {
		long status = checkSessionReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkValidString(pin);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkRole(role);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		if (result != null) {
			result.retryNum = 0;
			result.isLock = false;
		}
		
		status = device.setSecureMode(false);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		PinResult outResult = new PinResult();
		status = device.verifyPin(role, pin, outResult);
		if (status != BUSINESS_SUCCESS) {
			if (result != null) {
				if (outResult.isLock) {
					result.isLock = true;
				} else {
					result.retryNum = outResult.retryNum;
				}
			}
			
			// read a random after the PIN command; its result is ignored
			ArrayList<Byte> rnd = new ArrayList<Byte>();
			this.getRandom(RandomLen.TEID_LENGTH_8, rnd);

			return status;
		} else {
			// read a random after the PIN command; its result is ignored
			ArrayList<Byte> rnd = new ArrayList<Byte>();
			this.getRandom(RandomLen.TEID_LENGTH_8, rnd);
		}

		return BUSINESS_SUCCESS;
	}

	/**
	 * Unlike verifyPin, result is required and is passed straight to the device. It is cleared
	 * only after every check and the secure-mode call have passed, so an early error leaves the
	 * caller's values untouched.
	 */
	public final long changePin(PinReference role, String oldPin, String newPin, PinResult result) {
		long status = checkSessionReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkValidString(oldPin);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkValidString(newPin);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkNotNull(result);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkRole(role);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = device.setSecureMode(false);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		result.retryNum = 0;
		result.isLock = false;
		
		ArrayList<Byte> rnd = new ArrayList<Byte>();
		
		status = device.changePin(role, oldPin, newPin, result);
		if (status != BUSINESS_SUCCESS) {
			// read a random after the PIN command; its result is ignored
			this.getRandom(RandomLen.TEID_LENGTH_8, rnd);
			
			return status;
		} else {
			// read a random after the PIN command; its result is ignored
			this.getRandom(RandomLen.TEID_LENGTH_8, rnd);
		}

		return BUSINESS_SUCCESS;
	}

	/**
	 * Copies the cached ability info into the caller's object. It needs only the reader, but it
	 * returns BUSINESS_ERROR_ABILITY_INFO_LOAD_FAILED until loadAbility has run through isAppValid
	 * or resetCard, and again after close succeeds.
	 */
	public final long getAbility(AbilityInfo ability) {
		long status = this.checkReaderReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkNotNull(ability);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}

		if(this.abilityInfo==null) {
			return BUSINESS_ERROR_ABILITY_INFO_LOAD_FAILED;
		}else{
			status = BUSINESS_SUCCESS;
		}
		
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		ability.reset();

		ability.symmetricItems = this.abilityInfo.symmetricItems;
		ability.asymmetricItems = this.abilityInfo.asymmetricItems;
		ability.hashItems = this.abilityInfo.hashItems;
		// The caller's issuerOrg and idCarrier arrays, as left by reset, must be at least as long
		// as the cached ones, or System.arraycopy throws an IndexOutOfBoundsException.
		System.arraycopy(this.abilityInfo.issuerOrg, 0, ability.issuerOrg, 0, this.abilityInfo.issuerOrg.length);
		System.arraycopy(this.abilityInfo.idCarrier, 0, ability.idCarrier, 0, this.abilityInfo.idCarrier.length);
		ability.shDllVer = this.abilityInfo.shDllVer;
		ability.shCosVer = this.abilityInfo.shCosVer;
		ability.shChipVer = this.abilityInfo.shChipVer;
		ability.shJavaVer = this.abilityInfo.shJavaVer;
		ability.shOfflineFlag = this.abilityInfo.shOfflineFlag;
		ability.shFileSystemVer = this.abilityInfo.shFileSystemVer;
		ability.shUserAsymAlgType = this.abilityInfo.shUserAsymAlgType;
		ability.shState = this.abilityInfo.shState;

		return BUSINESS_SUCCESS;
	}

	/**
	 * With cached app info, only a 2.0 version is copied, field by field into new wrapper objects;
	 * any other cached version leaves app untouched yet returns success. Without a cache, the
	 * device fills app directly and the result is not cached.
	 */
	public final long getAppInfo(AppInfo app) {
		long status = this.checkSessionReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}

		status = checkNotNull(app);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		if(this.appInfo != null) {
			// 2.0
			if (this.appInfo.version.isVer2_0()) {
				app.version = new AppStandardVer(this.appInfo.version.toString());
				app.apa = new ApaInfo(this.appInfo.apa.getValue());
				app.asymAlg = new AsymAlgTag(this.appInfo.asymAlg.getValue());
				app.appletVer = appInfo.appletVer;
				app.cosVer = this.appInfo.cosVer;
				app.developer = this.appInfo.developer;
			}
		} else {
			status = device.selectAppInfo(app);
			if (status != BUSINESS_SUCCESS) {
				return status;
			}
		}
		
		return BUSINESS_SUCCESS;
	}
	
	/**
	 * Answers from the cache once checked is set. Otherwise it runs app selection, loadAbility,
	 * initFileSystem and loadKeyCount in that order, fetches app info if open did not supply it,
	 * and hands that info to the device. checked is set only on full success, or on a selection
	 * failure that the filter below turns into a false answer; every other error leaves it clear,
	 * so the next call tries again.
	 */
	public final long isAppValid(BoolResult result) {
		long status = checkReaderReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkNotNull(result);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		if (this.checked) {
			result.result = this.verified;
			status = BUSINESS_SUCCESS;
			return status;
		}
		
		result.result = false;
		this.verified = false;
		
		status = this.checkSessionReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = device.ensureAppSelected(false);
		if (status != BUSINESS_SUCCESS) {
			// low word 0x0001, 0x0022 or 0x0036 (device not open), or a 0xE014xxxx code, is
			// handed back; any other failure marks the app as not valid
			if ((status & 0xFFFF) != 1 
					&& (status & 0xFFFF) != 34 
					&& (status & 0xFFFF) != 54 
					&& (status & ~0xFFFFL) != 0xE0140000L) {
				// For example 0xE0100005 has low word 0x0005 and high part 0xE0100000, so the app
				// is marked not valid and success is returned, while 0xE0140005 is handed back
				// unchanged.
				result.result = false;
				verified = false;
				checked = true;
				status = BUSINESS_SUCCESS;
			}
			return status;
		}

		// check ability
		status = loadAbility();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		// create file system instance
		status = initFileSystem();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = loadKeyCount();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = this.checkSessionReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		// try to select builtin application?
		if (this.appInfo == null) {
			this.appInfo = new AppInfo();
			status = device.selectAppInfo(appInfo);
			if (status != BUSINESS_SUCCESS) {
				return status;
			}
		}
		
		// set app instance
		device.setAppInfo(appInfo);
		result.result = true;
		verified = true;
		checked = true;
		
		return BUSINESS_SUCCESS;
	}

	/**
	 * Sets the hash algorithm and working key on the device after making sure the application is
	 * selected; workingKeyID is passed through unchecked.
	 */
	public final long initHash(HashAlg hashAlg, int workingKeyID) {
		long status = checkSessionReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkNotNull(hashAlg);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = device.ensureAppSelected(false);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = device.setHashAlg(hashAlg, workingKeyID);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		return BUSINESS_SUCCESS;
	}

	/**
	 * Sends message to the device under hashAlg without checking selection first; both arguments
	 * are checked for null before the session is.
	 */
	public final long hashData(HashAlg hashAlg, byte[] message) {
		long status = checkNotNull(hashAlg);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkNotNull(message);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkSessionReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = this.device.hashData(hashAlg, message);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		return BUSINESS_SUCCESS;
	}
	
	/**
	 * Like hashData, but the device writes the digest into result, which must be non-null.
	 */
	public final long hashDataWithResult(HashAlg hashAlg, byte[] message, ByteResult result) {
		long status = checkNotNull(hashAlg);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkNotNull(message);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkNotNull(result);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkSessionReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = this.device.hashDataWithResult(hashAlg, message, result);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		return BUSINESS_SUCCESS;
	}

	public final long getPinLenRange(PinLenRange pinLenRange) {
		long status = this.checkSessionReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}

		status = checkNotNull(pinLenRange);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}

		pinLenRange.reset();

		// the device result is not checked
		device.getPinLenRange(pinLenRange);
		status = BUSINESS_SUCCESS;

		return status;
	}

	/**
	 * The challenge from device.getChallenge goes into random. For a 2.0 application the length
	 * follows the APA value: "00" needs TEID_LENGTH_8 and "01" needs TEID_LENGTH_16, otherwise
	 * BUSINESS_ERROR_RANDOM_OPTION_NOT_MATCH is returned; any other APA value uses 8 bytes
	 * whatever was asked. Other versions use the requested length. For example APA "01" with
	 * TEID_LENGTH_8 fails before any card command.
	 */
	public final long getRandom(RandomLen randomLen, ArrayList<Byte> random) {
		long status = this.checkSessionReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		// get app info failed?
		if(this.appInfo==null) {
			// appInfo comes from open or isAppValid, so this fails before either has supplied it
			// and again after close.
			return BUSINESS_ERROR_APPINFO_LOAD_FAILED;
		}else{
			status = BUSINESS_SUCCESS;
		}
		
		if (status == BUSINESS_SUCCESS) {
			status = checkNotNull(randomLen);
			if (status != BUSINESS_SUCCESS) {
				return status;
			}
		}
		
		if (status == BUSINESS_SUCCESS) {
			status = checkNotNull(random);
			if (status != BUSINESS_SUCCESS) {
				return status;
			}
		}

		status = device.ensureAppSelected(false);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}

		int realLen = RandomLen.TEID_LENGTH_8.getValue();
		if (this.appInfo.version.isVer2_0()) {
			if (this.appInfo.apa.getValue().equals("00")) {
				if (randomLen != RandomLen.TEID_LENGTH_8) {
					status = BUSINESS_ERROR_RANDOM_OPTION_NOT_MATCH;
					return status;
				}
				realLen = RandomLen.TEID_LENGTH_8.getValue();
			} else if (this.appInfo.apa.getValue().equals("01")) {
				if (randomLen != RandomLen.TEID_LENGTH_16) {
					status = BUSINESS_ERROR_RANDOM_OPTION_NOT_MATCH;
					return status;
				}
				realLen = RandomLen.TEID_LENGTH_16.getValue();
			}
		} else {
			realLen = randomLen.getValue();
		}

		status = device.getChallenge(realLen, random);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = BUSINESS_SUCCESS;

		return status;
	}

	/**
	 * Looks up the slot for bindingId and asks the device to fill certRef for that slot's exchange
	 * or signing public key. certRef is reset before the length and usage checks, so it is cleared
	 * even when they fail.
	 */
	public final long readPublicKey(byte[] bindingId, CryptoUsage cryptoUsage, CertRef certRef) {
		long status;
		long slot = -1;
		short keyRef = -1;
		AlgorithmId algorithm = null;
		KeyFileSet keyFiles = new KeyFileSet();

		status = this.checkSessionReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = device.ensureAppSelected(false);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkNotNull(bindingId);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkNotNull(certRef);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		certRef.reset();

		status = checkLength(bindingId.length);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkKeyUsage(cryptoUsage);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = loadKeyFiles(keyFiles);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		slot = findKeyFile(bindingId, keyFiles);
		status = checkLookupResult(slot);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		if (cryptoUsage == CryptoUsage.TEID_KEY_EXCHANGE) {
			keyRef = keyFiles.keys[(int) slot].exchangePublicKeyRef;
			algorithm = keyFiles.keys[(int) slot].exchangeAlg;
		} else if (cryptoUsage == CryptoUsage.TEID_SIGN) {
			keyRef = keyFiles.keys[(int) slot].signPublicKeyRef;
			algorithm = keyFiles.keys[(int) slot].signAlg;
		}
		
		// A zero key reference marks a slot without that key, reported as
		// BUSINESS_ERROR_LENGTH_TYPE_INVALID.
		if (keyRef == 0) {
			status = BUSINESS_ERROR_LENGTH_TYPE_INVALID;
			return status;
		}

		// 读取公钥
		ArrayList<Byte> result = new ArrayList<Byte>();
		status = device.readPublicKey(algorithm, keyRef, certRef, 0, null, null, null, result);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}

		status = BUSINESS_SUCCESS;

		return status;
	}

	/**
	 * Reads the slot's exchange or signing certificate file into cert in two steps: first 8 bytes
	 * to learn the encoded length, then that many bytes from offset 0. A file id of 0 means the
	 * slot has no such certificate.
	 */
	public final long readCertificate(byte[] bindingId, CryptoUsage cryptoUsage, ArrayList<Byte> cert) { 
		KeyFileSet keyFiles = new KeyFileSet();
		
		long status = this.checkSessionReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = device.ensureAppSelected(false);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkNotNull(bindingId);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}

		status = checkLength(bindingId.length);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkKeyUsage(cryptoUsage);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
				
		status = loadKeyFiles(keyFiles);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		int slot = findKeyFile(bindingId, keyFiles);
		status = checkLookupResult(slot);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}

		// get sub certificate file id
		short fid = -1;
		if (cryptoUsage == CryptoUsage.TEID_KEY_EXCHANGE) {
			fid = keyFiles.keys[slot].exchangeCertFileId;
		} else if (cryptoUsage == CryptoUsage.TEID_SIGN) {
			fid = keyFiles.keys[slot].signCertFileId;
		}
		
		// 该证书不存在
		if (fid == 0) {
			status = BUSINESS_ERROR_LENGTH_TYPE_INVALID;

			return status;
		}
		
		long rSW = BUSINESS_SUCCESS;
		ArrayList<Byte> certBuffer = new ArrayList<Byte>();
		// The first 8 bytes hold the tag and the length field; a failure whose low byte is 0x86 is
		// retried once with the same length.
		rSW = device.readFileData(fid, 0, 8, certBuffer);
		if (rSW != BUSINESS_SUCCESS 
			&& (byte) (rSW & 0xFFFF) == (byte) 0x86) {
			rSW = device.readFileData(fid, 0, 8, certBuffer);
		}			
		if (rSW != BUSINESS_SUCCESS) {
			return rSW;
		}
		
		// certificate length from the long-form length header (0x8n + n length bytes)
		int length = 0;
		// Only long-form lengths are accepted: for 30 82 03 10, extra is 2 and length = 2 + 2 +
		// 0x0310 = 788, the full size including the tag and length bytes. A short-form length
		// byte, or more than 8 length bytes, leaves length 0.
		if ((certBuffer.get(1) & 0x80) != 0) {
			int extra = certBuffer.get(1) & 0x7F;
			if (extra < 0) {
				extra += 256;
			}
			if (extra > 8) {
				length = 0;
			} else {
				length = extra + 2;
				for (int i = 0; i < extra; ++i) {
					int v = (certBuffer.get(i + 2) < 0 ? certBuffer.get(i + 2) + 256 : certBuffer.get(i + 2));
					int m = extra - 1 - i;
					length += (v << (m * 8));
				}
			}
		}
		
		if (length == 0) {
			status = BUSINESS_ERROR_BUFFER_INVALID;
		} else {
			status = BUSINESS_SUCCESS;
		}
		
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = device.readFileData(fid, 0, length, cert);
		if (status != BUSINESS_SUCCESS 
			&& (byte) (status & 0xFFFF) == (byte) 0x86) {
			// the retry reads the whole certificate again, without the chunks the failed read left
			cert.clear();
			status = device.readFileData(fid, 0, length, cert);
		}	
		if (status != BUSINESS_SUCCESS) {
			return status;
		} else {
			status = BUSINESS_SUCCESS;
		}

		return BUSINESS_SUCCESS;
	}

	/**
	 * Sends a raw command through the reader without session or selection checks; response and sw
	 * must be non-null, and sw.data must hold the two status bytes. For example a status word 6A82
	 * becomes 0xE0106A82, while 9000 keeps the reader's success.
	 */
	public final long sendApdu(byte[] command, ByteResult response, ByteResult sw) {
		long status = this.checkReaderReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		if (command == null || command.length == 0) {
			return BUSINESS_ERROR_PARAMS;
		}
		
		ApduBuffer apdu = new ApduBuffer(command.length);
		apdu.setBuffer(command);
		status = reader.sendApdu(apdu.getBuffer(), response, sw);
		if (status == BUSINESS_SUCCESS) {
			// a status word other than 9000 is returned as 0xE010xxxx
			int statusWord = ByteUtil.bytesToUnsignedShort(sw.data);
			if (statusWord != 0x9000) {
				status = 0xE0100000L | statusWord;
			}
		}
		
		return status;
	}

	/**
	 * Encrypts with a slot's public key and appends the output to encrypted. Without a bindingId
	 * the key reference stays 0 and the algorithm stays RSA1024; otherwise the slot's exchange or
	 * signing key and algorithm are used. When an RSA key is used with padding on and the
	 * plaintext is shorter than the modulus, type-2 padding first brings it to the modulus length.
	 */
	public final long rsaEncrypt(byte[] bindingId, boolean padding, CryptoUsage cryptoUsage, ArrayList<Byte> plainText, ArrayList<Byte> encrypted) {
		long status;
		long slot = -1;
		short keyRef = -1;
		AlgorithmId algorithm = AlgorithmId.TEID_ALG_RSA1024;
		KeyFileSet keyFiles = new KeyFileSet();

		ArrayList<Byte> tail = new ArrayList<Byte>();
		ArrayList<Byte> cipherTextTail = new ArrayList<Byte>();
		ArrayList<Byte> afterEncrypt = new ArrayList<Byte>();
		ArrayList<Byte> afterDecrypt = new ArrayList<Byte>();
		
		status = this.checkSessionReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = device.ensureAppSelected(false);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkNotNull(plainText);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkNotNull(encrypted);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}

		status = loadKeyFiles(keyFiles);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		if (bindingId == null) {
			keyRef = 0;
		} else {
			status = checkLength(bindingId.length);
			if (status != BUSINESS_SUCCESS) {
				return status;
			}
	
			slot = findKeyFile(bindingId, keyFiles);
			status = checkLookupResult(slot);
			if (status != BUSINESS_SUCCESS) {
				return status;
			}
		
			status = checkKeyUsage(cryptoUsage);
			if (status != BUSINESS_SUCCESS) {
				return status;
			}
	
			status = checkAlgorithmUsage(algorithm, cryptoUsage);
			if (status != BUSINESS_SUCCESS) {
				return status;
			}
			
			// get wrap or unwrap key
			if (cryptoUsage == CryptoUsage.TEID_KEY_EXCHANGE) {
				keyRef = keyFiles.keys[(int) slot].exchangePublicKeyRef;
				algorithm = keyFiles.keys[(int) slot].exchangeAlg;
			} else if (cryptoUsage == CryptoUsage.TEID_SIGN) {
				keyRef = keyFiles.keys[(int) slot].signPublicKeyRef;
				algorithm = keyFiles.keys[(int) slot].signAlg;
			}
		}
		
		// A slot can carry no algorithm for the chosen usage, which is reported here.
		if (algorithm == null) {
			status = BUSINESS_ERROR_CRYPTO_USAGE_NOT_FOUND;
			return status;
		}

		tail.addAll(plainText);
		int length = EidCardApi2.getKeyLength(algorithm);
		
		byte[] plainTextTailBytes = null;
		// For example RSA2048 with padding on and 32 plaintext bytes is padded to a 256-byte
		// block; 256 bytes or more, padding off, or a non-RSA algorithm send the plaintext as
		// given.
		if ((algorithm != AlgorithmId.TEID_ALG_RSA1024 &&
			algorithm != AlgorithmId.TEID_ALG_RSA1280&& 
			algorithm != AlgorithmId.TEID_ALG_RSA2048) 
			|| padding == false 
			|| plainText.size() >= length) {
			plainTextTailBytes = ByteUtil.listToBytes(plainText);
		} else {
			status = addPadding(ByteUtil.listToBytes(plainText), length, PaddingType.TEID_PADDING_TYPE_2, afterEncrypt);
			if (status != BUSINESS_SUCCESS) {
				return status;
			}
			plainTextTailBytes = ByteUtil.listToBytes(afterEncrypt);
		}
		
		status = device.rsaEncrypt(algorithm, keyRef, ByteUtil.toByteList(plainTextTailBytes), cipherTextTail);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}

		byte[] source;
		// Type-1 padding is stripped from the card's output only for an RSA key with padding off
		// and a plaintext exactly one modulus long; in all other cases the output is returned as
		// it came.
		if((algorithm != AlgorithmId.TEID_ALG_RSA1024 &&
				algorithm != AlgorithmId.TEID_ALG_RSA1280 &&
				algorithm != AlgorithmId.TEID_ALG_RSA2048) 
				|| padding == true 
				|| plainText.size() != length) {
			source = ByteUtil.listToBytes(cipherTextTail);
		} else {
			if (removePadding(ByteUtil.listToBytes(cipherTextTail), PaddingType.TEID_PADDING_TYPE_1, afterDecrypt) != BUSINESS_SUCCESS) {
				return BUSINESS_ERROR_UNPAD_FAILED;
			} else {
				source = ByteUtil.listToBytes(afterDecrypt);
			}
		}

		for (int i = 0; i < source.length; ++i) {
			encrypted.add(source[i]);
		 }
		
		status = BUSINESS_SUCCESS;
		
		return status;
	}
	
	/**
	 * Decrypts with a slot's private key and appends the result to plainText. bindingId must be
	 * non-null, since its length is read without a null test. The slot's algorithm is checked
	 * after lookup, so an SM2 key is accepted only under signing usage.
	 */
	public final long rsaDecrypt(byte[] bindingId, boolean padding, CryptoUsage cryltoUsage, ArrayList<Byte> cipherText, ArrayList<Byte> plainText) {
		AlgorithmId algorithm = AlgorithmId.TEID_ALG_RSA1024;
		long status = BUSINESS_ERROR_CRYPTO_USAGE_NOT_FOUND;
		short keyRef = 0;
		KeyFileSet keyFiles = new KeyFileSet();
		
		ArrayList<Byte> afterEncrypt = new ArrayList<Byte>();
		ArrayList<Byte> afterDecrypt = new ArrayList<Byte>();
		
		status = this.checkSessionReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = device.ensureAppSelected(false);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkNotNull(cipherText);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkNotNull(plainText);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkLength(bindingId.length);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = checkKeyUsage(cryltoUsage);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = loadKeyFiles(keyFiles);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
	
		// find key id
		int slot = findKeyFile(bindingId, keyFiles);
		status = checkLookupResult(slot);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		if (cryltoUsage == CryptoUsage.TEID_KEY_EXCHANGE) {
			keyRef = keyFiles.keys[slot].exchangePrivateKeyRef;
			algorithm = keyFiles.keys[slot].exchangeAlg;
		} else if (cryltoUsage == CryptoUsage.TEID_SIGN) {
			keyRef = keyFiles.keys[slot].signPrivateKeyRef;
			algorithm = keyFiles.keys[slot].signAlg;
		}

		if (algorithm == null) {
			status = BUSINESS_ERROR_CRYPTO_USAGE_NOT_FOUND;
			return status;
		}
		
		status = checkAlgorithmUsage(algorithm, cryltoUsage);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}

		int length = EidCardApi2.getKeyLength(algorithm);
		
		byte[] cipherTextBytes = null;
		// With padding on and input shorter than the modulus, the input gets type-1 padding up to
		// the modulus length, for example from 100 bytes to 128 for RSA1024.
		if((algorithm != AlgorithmId.TEID_ALG_RSA1024 &&
				algorithm != AlgorithmId.TEID_ALG_RSA1280 &&
				algorithm != AlgorithmId.TEID_ALG_RSA2048) 
				|| padding == false 
				|| cipherText.size() >= length) {
			cipherTextBytes = ByteUtil.listToBytes(cipherText);
		} else {
			status = addPadding(ByteUtil.listToBytes(cipherText), length, PaddingType.TEID_PADDING_TYPE_1, afterEncrypt);
			if (status != BUSINESS_SUCCESS) {
				return status;
			}
			cipherTextBytes = ByteUtil.listToBytes(afterEncrypt);
		}
	
		ArrayList<Byte> plainTextBuffer = new ArrayList<Byte>();
		status = device.rsaDecrypt(algorithm, keyRef, ByteUtil.toByteList(cipherTextBytes), plainTextBuffer);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		byte[] source;
		// Type-2 padding is stripped only for an RSA key with padding off and an input exactly one
		// modulus long, such as 128 bytes for RSA1024; a block without a separator returns
		// removePadding's error.
		if ((algorithm != AlgorithmId.TEID_ALG_RSA1024 &&
				algorithm != AlgorithmId.TEID_ALG_RSA1280 &&
				algorithm != AlgorithmId.TEID_ALG_RSA2048) 
				|| padding == true 
				|| cipherText.size() != length) {
			source = ByteUtil.listToBytes(plainTextBuffer);
		} else {
			status = removePadding(ByteUtil.listToBytes(plainTextBuffer), PaddingType.TEID_PADDING_TYPE_2, afterDecrypt);
			if (status != BUSINESS_SUCCESS) {
				return status;
			} else {
				source = ByteUtil.listToBytes(afterDecrypt);
			}
		}
		
		for (int i = 0; i < source.length; ++i) {
			plainText.add(source[i]);
		}
		
		status = BUSINESS_SUCCESS;
		
		return status;
	}
	
	/**
	 * The validity cache and app info are cleared before the reader check, so they are dropped
	 * even when no reader is set. Ability info and the file layout are cleared only once the
	 * device closes; a failed close keeps them and returns the reader's status.
	 */
	public final long close() {
		verified = false;
		checked = false;
		appInfo = null;
		
		long status = checkReaderReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		if (cachedKeys.size() > 0) {
			if (reader.openDevice() == BUSINESS_SUCCESS) {
				for (int attempt = 0; attempt < 5; ++attempt) {
					Des3Cipher key = cachedKeys.get(0);
					IntResult intResult = new IntResult();
					long rSW = BUSINESS_ERROR_GENERIC;
					status = this.checkSessionReady();
					if (status == BUSINESS_SUCCESS) {
						status = device.ensureAppSelected(false);
						if (status == BUSINESS_SUCCESS && rSW == BUSINESS_SUCCESS) {
							intResult.result = 0;
							ArrayList<Byte> list = new ArrayList<Byte>();
							status = device.computeCipher(list, CipherAlgorithm.TEID_ALG_0XFF, 0, ByteOrder.TEID_LITTLE_ORDER, intResult, AlgorithmId.TEID_ALG_RSA1024);
							if (status == BUSINESS_SUCCESS) {
								cachedKeys.remove(key);
							}
						}
					}
				}
			}
		}
		
		status = reader.closeDevice();
		if (status == BUSINESS_SUCCESS) {
			// After this, key operations need isAppValid or resetCard again to rebuild the layout
			// and slot count.
			fileSystem = null;
			abilityInfo = null;
			ready = false;
		} else {
			return status;
		}
		return status;
	}
	
	/**
	 * Reloads ability info, the file layout and the slot count, then resets the reader, and each
	 * step must succeed before the next runs. loadAbility keeps ability info that is already
	 * cached, so a fresh copy is taken only when the cache is empty.
	 */
	public final long resetCard() {
		long status = this.checkReaderReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = this.checkSessionReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = device.ensureAppSelected(false);
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = loadAbility();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = initFileSystem();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = loadKeyCount();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = reader.reset();
		
		return status;
	}

	/**
	 * Locking and unlocking pass straight to the reader and return its status unchanged.
	 */
	public final long lockCard() {
		long status = this.checkReaderReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = this.reader.lock();
		
		return status;
	}
	
	public final long unlockCard() {
		long status = this.checkReaderReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = this.reader.unlock();
		
		return status;
	}
	
	/**
	 * Calls init on the card application and returns its failure status, or success.
	 */
	public final long release() {
		long status = this.checkSessionReady();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}
		
		status = device.init();
		if (status != BUSINESS_SUCCESS) {
			return status;
		}else{
			status = BUSINESS_SUCCESS;
		}
		
		return status;
	}
}
