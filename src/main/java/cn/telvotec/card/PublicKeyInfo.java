package cn.telvotec.card;

import cn.telvotec.card.types.AlgorithmId;

import java.util.ArrayList;
import java.util.Arrays;

public final class PublicKeyInfo {
	public byte []bindingId = null;
	public AlgorithmId exchangeAlg = null;
	public AlgorithmId signAlg = null;
	public short exchangePrivateKeyRef = 0;
	
	public short exchangeCertFileId = 0;
	public short signCertFileId = 0;
	public short exchangePublicKeyRef = 0;
	
	public short signPrivateKeyRef = 0;
	public short signPublicKeyRef = 0;
	
	PublicKeyInfo() {
		bindingId = new byte[40];
		
		reset();
	}
	
	public final void reset() {
		Arrays.fill(bindingId, (byte)00);
		exchangeAlg = null;
		signAlg = null;
		exchangePrivateKeyRef = exchangeCertFileId = 0;
		signCertFileId = exchangePublicKeyRef = 0;
		signPrivateKeyRef = signPublicKeyRef = 0;
	}
	
	/**
	 * Layout from offset: 40 binding-id bytes, exchange and sign algorithm bytes, then six 2-byte
	 * fields. For offset 0 the algorithms are at 40-41 and the fields fill 42-53 as
	 * exchangeCertFileId, exchangePrivateKeyRef, exchangePublicKeyRef, signCertFileId,
	 * signPrivateKeyRef, signPublicKeyRef. Bytes 56-59 are also read, so resp needs at least
	 * offset + 60 entries or get throws.
	 */
	public final void load(ArrayList<Byte> resp, int offset) {
		int i = offset;
		
		// Resets i to 0, so after the loop i is 40 and offset advances by exactly the binding
		// id's length.
		for ( i = 0; i < 40; ++i)
			bindingId[i] = resp.get(offset + i);
		
		offset += i;
		// Unknown algorithm codes leave the field null.
		switch ( resp.get(offset)) {
			case 2:
				exchangeAlg = AlgorithmId.TEID_ALG_RSA2048;
				break;
				
			case 32:
				exchangeAlg = AlgorithmId.TEID_ALG_RSA1280;
				break;
				
			case 4:
				exchangeAlg = AlgorithmId.TEID_ALG_SM2;
				break;
				
			case 1:
				exchangeAlg = AlgorithmId.TEID_ALG_RSA1024;
				break;
				
			default:
				exchangeAlg = null;
				break;
		}
		
		++offset;
		switch ( resp.get(offset) ) {
			case 2:
				signAlg = AlgorithmId.TEID_ALG_RSA2048;
				break;

			case 32:
				signAlg = AlgorithmId.TEID_ALG_RSA1280;
				break;

			case 4:
				signAlg = AlgorithmId.TEID_ALG_SM2;
				break;

			case 1:
				signAlg = AlgorithmId.TEID_ALG_RSA1024;
				break;

			default:
				signAlg = null;
				break;
		}
		
		++offset;
		exchangeCertFileId = EidCardApi2.toShort(resp.get(offset), resp.get(offset+1) );
		
		offset += 2;
		exchangePrivateKeyRef = EidCardApi2.toShort(resp.get(offset), resp.get(offset+1) );
		
		offset += 2;
		exchangePublicKeyRef = EidCardApi2.toShort(resp.get(offset), resp.get(offset+1) );
		
		offset += 2;
		signCertFileId = EidCardApi2.toShort(resp.get(offset), resp.get(offset+1) );
		
		offset += 2;
		signPrivateKeyRef = EidCardApi2.toShort(resp.get(offset), resp.get(offset+1) );

		offset += 2;
		signPublicKeyRef = EidCardApi2.toShort(resp.get(offset), resp.get(offset+1) );

		offset += 2;
		// trailing four bytes are read but not kept
		resp.get(offset + 5).byteValue();
		resp.get(offset + 4).byteValue();
		resp.get(offset + 3).byteValue();
		resp.get(offset + 2).byteValue();
	}
}
