package cn.telvotec.card;

import cn.telvotec.card.types.AlgorithmId;

import java.util.ArrayList;
import java.util.Arrays;

public final class PublicKeyInfo {
	public byte []keyData = null;
	public AlgorithmId primaryAlg = null;
	public AlgorithmId secondaryAlg = null;
	public short certOffset = 0;
	
	public short certLength = 0;
	public short keyOffset = 0;
	public short keyLength = 0;
	
	public short paddingLength = 0;
	public short reservedLength = 0;
	
	PublicKeyInfo() {
		keyData = new byte[40];
		
		reset();
	}
	
	public final void reset() {
		Arrays.fill(keyData, (byte)00);
		primaryAlg = null;
		secondaryAlg = null;
		certOffset = certLength = 0;
		keyOffset = keyLength = 0;
		paddingLength = reservedLength = 0;
	}
	
	/**
	 * Layout from offset: 40 key bytes, primary and secondary algorithm bytes, then six 2-byte
	 * fields. For offset 0 the algorithms are at 40-41 and the fields fill 42-53 as certLength,
	 * certOffset, keyLength, keyOffset, paddingLength, reservedLength. Bytes 56-59 are also read,
	 * so resp needs at least offset + 60 entries or get throws.
	 */
	public final void load(ArrayList<Byte> resp, int offset) {
		int i = offset;
		
		// Resets i to 0, so after the loop i is 40 and offset advances by exactly the key length.
		for ( i = 0; i < 40; ++i)
			keyData[i] = resp.get(offset + i);
		
		offset += i;
		// Unknown algorithm codes leave the field null.
		switch ( resp.get(offset)) {
			case 2:
				primaryAlg = AlgorithmId.TEID_ALG_RSA2048;
				break;
				
			case 32:
				primaryAlg = AlgorithmId.TEID_ALG_RSA1280;
				break;
				
			case 4:
				primaryAlg = AlgorithmId.TEID_ALG_SM2;
				break;
				
			case 1:
				primaryAlg = AlgorithmId.TEID_ALG_RSA1024;
				break;
				
			default:
				primaryAlg = null;
				break;
		}
		
		++offset;
		switch ( resp.get(offset) ) {
			case 2:
				secondaryAlg = AlgorithmId.TEID_ALG_RSA2048;
				break;

			case 32:
				secondaryAlg = AlgorithmId.TEID_ALG_RSA1280;
				break;

			case 4:
				secondaryAlg = AlgorithmId.TEID_ALG_SM2;
				break;

			case 1:
				secondaryAlg = AlgorithmId.TEID_ALG_RSA1024;
				break;

			default:
				secondaryAlg = null;
				break;
		}
		
		++offset;
		certLength = EidCardApi2.toShort(resp.get(offset), resp.get(offset+1) );
		
		offset += 2;
		certOffset = EidCardApi2.toShort(resp.get(offset), resp.get(offset+1) );
		
		offset += 2;
		keyLength = EidCardApi2.toShort(resp.get(offset), resp.get(offset+1) );
		
		offset += 2;
		keyOffset = EidCardApi2.toShort(resp.get(offset), resp.get(offset+1) );
		
		offset += 2;
		paddingLength = EidCardApi2.toShort(resp.get(offset), resp.get(offset+1) );

		offset += 2;
		reservedLength = EidCardApi2.toShort(resp.get(offset), resp.get(offset+1) );

		offset += 2;
		// trailing four bytes are read but not kept
		resp.get(offset + 5).byteValue();
		resp.get(offset + 4).byteValue();
		resp.get(offset + 3).byteValue();
		resp.get(offset + 2).byteValue();
	}
}
