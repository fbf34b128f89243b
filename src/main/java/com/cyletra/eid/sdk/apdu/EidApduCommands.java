/*
 * Runs an eID smart-card command set on top of EidCardBase. Each public operation checks its
 * arguments, builds an APDU in an ApduBuffer, sends it through the inherited channel and turns the
 * result into a long status. Zero means success. A transport failure returns the channel's own
 * code, and any card status word other than 0x9000 returns 0xE0100000 ORed with that word; both
 * are also stored in the shared lastError field. Higher calls chain lower ones: readBinary selects
 * a file and then reads it in chunks, exportPublicKey and getAbilityInfo read files through
 * readBinary, hashData splits input across hashUpdate commands, and cipherData splits data into
 * first, middle and last groups for symmetricCipherOp. The card limits set in the constructor
 * control the buffer size, read chunk size and PIN lengths used by these calls.
 */
package com.cyletra.eid.sdk.apdu;

import cn.telvotec.apdu.ApduBuffer;
import cn.telvotec.apdu.ByteUtil;

import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings({"unchecked"})
public final class EidApduCommands extends EidCardBase {

    // Sets the card limits used by the other methods: a 4096-byte buffer for every ApduBuffer,
    // reads of at most 240 bytes per command, and PIN limits of 4 and 12, which getPinMinMaxLen
    // reports.
    public EidApduCommands() {
        super();
        //缺省卡参数;
        this.PIN_MIN_LEN = 4;
        this.PIN_MAX_LEN = 12;
        this.FILE_MAX_LEN = 32767;
        this.APDU_MAX_LEN = 65535;
        this.PIN_MAX_RETRY = 5;
        // Every Lc built through ByteUtil.intToByteList with lc_bytes is encoded in a single byte.
        this.lc_bytes = 1;
        this.APDU_BUFFERLENGTH = 4096;
        // This is the largest length requested per read command; readBinary splits longer requests
        // into pieces of this size.
        this.APDU_READ_CHUNK_VALUE = 240;
        byte[] defPin = new byte[] { 1,2,3,4 };
    }


    /*
     * hash更新
     */
    private long hashUpdate(byte uc_mode, byte uc_state, byte uc_chain, int fileId, final byte[] bData, ByteResult outdata){
        // Sends one hash command (class 0x80, INS 0xC4). P1 is the mode ORed with the chaining
        // state, and P2 is uc_chain, which hashData fills with the algorithm code. The body is
        // built from tags: C0 with the two-byte fileId, C1 with the data, or both, depending on
        // the mode.
        byte[] lc = new byte[1];
        byte p1 = (byte) (uc_mode | uc_state);
        ArrayList<Byte> list = new ArrayList<>();
        // Mode 0x80 sends both the key file and the data as C0 02 id id C1 len data, so Lc is 6
        // plus the data length; 10 data bytes give an Lc of 16. The length after C1 is one byte,
        // so each piece must stay under 256 bytes. hashData keeps it there by sending at most 64.
        if(uc_mode == (byte)0x80){
            lc[0] = (byte) (2+bData.length+4);			//数据
            list.add((byte)0xC0);
            list.add((byte)0x02);
            ArrayList<Byte> fileIdBytes = ByteUtil.intToByteList(fileId,2);
            for(byte b : fileIdBytes){
                list.add(b);
            }
            list.add((byte)0xC1);
            list.add((byte)bData.length);
            for(byte b : bData){
                list.add(b);
            }
        }
        else if(uc_mode==0x00)
        {
            // Mode 0x00 hashes data only, with a body of C1 len data, so Lc is the data length
            // plus 2.
            lc[0] = (byte) (2+bData.length);				//数据
            list.add((byte)0xC1);
            list.add((byte)bData.length);
            for(byte b : bData){
                list.add(b);
            }
        }
        else if(uc_mode == 0x40)
        {
            // Mode 0x40 names only the key file, so the four-byte body is C0 02 followed by the
            // id. bData is not read in this mode, so it may be null here.
            lc[0] = 4;										//数据
            list.add((byte)0xC0);
            list.add((byte)0x02);
            ArrayList<Byte> fileIdBytes = ByteUtil.intToByteList(fileId,2);
            for(byte b : fileIdBytes){
                list.add(b);
            }
        }
        ByteResult data = new ByteResult();
        ByteResult sw = new ByteResult();
        ApduBuffer sbApduBuf = new ApduBuffer(this.APDU_BUFFERLENGTH, ApduBuffer.CardType.EID_SMART_CARD);
        sbApduBuf.writeApduBytesList((byte)0x80, (byte)0xC4, p1, uc_chain, lc, list);
        long ret = this.channel.SendApdu(sbApduBuf.getBuffer(), data, sw);
        if (0 != ret){
            return this.lastError = ret;
        }
        // The status word is read as an unsigned 16-bit value. Anything other than 0x9000 becomes
        // 0xE0100000 ORed with it; for example, SW 6A80 gives 0xE0106A80. The other commands in
        // this class use the same mapping.
        int code = ByteUtil.bytesToUnsignedShort(sw.arrData);
        if (code != 0x9000) {
            return this.lastError = 0xE0100000L | code;
        }
        // The reply is copied into outdata, and an array is allocated only when outdata has none.
        // An array that already exists must be at least as long as the reply, or System.arraycopy
        // throws. Each piece hashData sends overwrites the same outdata, so only the last reply
        // remains.
        if (data.arrData != null && data.arrData.length > 0) {
            if (outdata.arrData == null) {
                outdata.arrData = new byte[data.arrData.length];
            }
            System.arraycopy(data.arrData, 0, outdata.arrData, 0, data.arrData.length);
        }
        return 0;
    }


    /*
    * 切换当前目录到fileId;
    */
    private long selectFile(byte uc_mode, int fileId, final ArrayList<Byte> list) {
        // Builds an ISO 7816 SELECT (INS A4) with P1 set to uc_mode and P2 zero. uc_lcBytes holds
        // the Lc value, which defaults to 2 for a two-byte file identifier.
        ArrayList<Byte> dataBuf = new ArrayList<>();
        ArrayList<Byte> lcBuf = new ArrayList<>();
        byte uc_lcBytes=2;
        if(this.channel==null){
            return this.lastError = 0xE0130019L;
        }
        // Mode 0x00 selects by a two-byte file id and ignores list. Mode 0x04 selects by the name
        // bytes in list, with Lc equal to their count. Any other mode returns 0xE0100005 without
        // storing it in lastError.
        switch(uc_mode) {
            case 0x00:
                dataBuf = ByteUtil.intToByteList(fileId, 2);
                break;
            case 0x04:
                uc_lcBytes = (byte) list.size();
                dataBuf.addAll(list);
                break;
            default:
                return 0xE0100005L;
        }
        // The single Lc byte travels as a one-element list because writeApduLists takes its length
        // field as a list.
        lcBuf.add(uc_lcBytes);
        ApduBuffer sbApduBuf =new ApduBuffer(this.APDU_BUFFERLENGTH,ApduBuffer.CardType.EID_SMART_CARD);
        sbApduBuf.writeApduLists((byte)0x00, (byte)0xA4, uc_mode, (byte)0x00, lcBuf, dataBuf);
        ByteResult data = new ByteResult();
        ByteResult sw = new ByteResult();
        long ret = this.channel.SendApdu(sbApduBuf.getBuffer(), data, sw);
        if (0 != ret) {
            return this.lastError = ret;
        }
        int code = ByteUtil.bytesToUnsignedShort(sw.arrData);
        if (code != 0x9000) {
            return this.lastError = 0xE0100000L | code;
        }
        return 0;
    }
    /*
     *     选择所有卡片文件
     */
    @Override public final long selectAllFiles() {
        // Passing true makes selectFileList skip the 0x4000 probe and walk every path entry by
        // name.
        return this.selectFileList(true);
    }
   /*
    * 将某一个用户文件选择为当前目录
    *
    * 切换当前目录到fileId;

    */
    @Override public final long selectFileById(int fileId) {
        // selectFile ignores the list in mode 0x00, but it receives an empty list rather than
        // null.
        ArrayList<Byte> dummy = new ArrayList<Byte>();
        return this.selectFile((byte)0x00, fileId, dummy);
    }
    /*
     * 从文件指定偏移读取指定长度的二进制数据
     *
    * 切换当前目录到fileId;
     */
    @Override public final long readBinary(final int fileId, int Offset, int Length, ArrayList <Byte> pucData) {
        // The checks run in a fixed order: the channel first, then the offset, then the file
        // select before any read. The read command carries only an offset, so it acts on whichever
        // file the select left current.
        if (this.channel == null) {
            return this.lastError = 0xE0130019L;
        }
        if (!this.checkOffset(Offset)){
            return 0xE010001EL;
        }
        long ret = this.selectFileById(fileId);
        if (0 != ret) {
            return ret;
        }
        // A zero length means "read to end of file". readBinaryToEnd handles that case and this
        // loop is not used.
        if (Length == 0) {
            return this.readBinaryToEnd(fileId, Offset, pucData);
        }
        // Each pass requests the smaller of the remaining length and APDU_READ_CHUNK_VALUE at the
        // current offset, with the offset split into P1 (high byte) and P2 (low byte). Example:
        // Length 500 from offset 2 gives reads of 240 at 2, 240 at 242 and 20 at 482.
        while (Length > 0) {
            byte ucOffH = (byte) ((Offset >> 8) & 0xff);
            byte ucOffL = (byte) (Offset & 0xff);
            byte ucLen = 0;
            if (this.APDU_READ_CHUNK_VALUE < Length) {
                // The cast turns 240 into a negative byte. The & 0xFF used when advancing the
                // offset and length restores 240.
                ucLen = (byte) this.APDU_READ_CHUNK_VALUE;
            } else {
                ucLen = (byte) Length;
            }
            byte[] ucLenTemp = new byte[1];
            ucLenTemp[0] = ucLen;
            ApduBuffer abApduBuf = new ApduBuffer(this.APDU_BUFFERLENGTH, ApduBuffer.CardType.EID_SMART_CARD);
            abApduBuf.writeApdu((byte)0x00, (byte)0xB0, ucOffH, ucOffL, ucLenTemp);
            ByteResult data = new ByteResult();
            ByteResult sw = new ByteResult();
            ret = this.channel.SendApdu(abApduBuf.getBuffer(), data, sw);
            if (0 != ret) {
                return this.lastError = ret;
            }
            int code = ByteUtil.bytesToUnsignedShort(sw.arrData);
            if (code != 0x9000) {
                return this.lastError = 0xE0100000L | code;
            } else if (data.arrData != null) {
                // Returned bytes are appended to pucData, which is never cleared, so anything the
                // caller left in it stays in front of the file data.
                for(int i = 0;i < data.arrData.length;i++){
                    pucData.add(data.arrData[i]);
                }
                // Offset and Length move by the requested chunk size, not by the number of bytes
                // the card returned.
                Offset += Integer.valueOf(ucLen&0x000000FF);
                Length -= Integer.valueOf(ucLen&0x000000FF);
            }
        }
        return 0;
    }

    /*
     *功能：   生成会话密钥
     *参数：
     *            pKeyIndex       int类型[输入]    会话密钥索引号；
     *            eAlg           TEID_SYMMERTIC_ALG类型[输入]
     *                                                  密钥对应的算法；此处可以是：
     *                                                                                【TEID_ALG_SM1，
     *                                                                                  TEID_ALG_SM1_16，
     *                                                                                  TEID_ALG_SSF33，
     *                                                                                  TEID_ALG_DES，
     *                                                                                  TEID_ALG_TDES，
     *                                                                                  TEID_ALG_TDES_192， 
     *                                                                                  TEID_ALG_AES】;
     *            key      ArrayList <Byte>类型[输出]    输出的密钥
     *
     * 内容:生成会话密钥
     */
    @Override public final long generateSymmetricKey(int pKeyIndex, Constants.TEID_SYMMERTIC_ALG eAlg, ArrayList <Byte> key) {
        // lastError starts as a generic failure code. If checkSymKeyIndex fails without storing a
        // code of its own, the early return still reports a nonzero value.
        this.lastError = 0xE0100001L;
        if(key == null || eAlg == null){
            this.lastError = 0xE0100005L;
            return this.lastError;
        }
        // The output list is emptied first, so after success key holds only this call's key.
        if((key.size()) > 0){
            key.clear();
        }
        //查看密钥索引是否有错
        if(!this.checkSymKeyIndex(pKeyIndex & 0x07))
        {
            return this.lastError;
        }
        // The expected key size is 16 bytes for every algorithm except DES, which sets it to 8
        // below.
        int keyLen = 16;					//按16字节计算
        byte ucAlg = 0;
        switch(eAlg){
            case TEID_ALG_SM1:
            case TEID_ALG_SM1_16:
                ucAlg= 1;	// 0x01 ucAlg
                break;
            case TEID_ALG_SSF33:
                ucAlg=  2;
                break;
            case TEID_ALG_DES:
                keyLen= 8;
                ucAlg=  4;
                break;
            case TEID_ALG_TDES:
                ucAlg=  5;
                break;
            case TEID_ALG_TDES_192:
                ucAlg=  6;
                break;
            case TEID_ALG_AES:
                ucAlg=  7;
                break;
            default:
                this.lastError = 0xE0100007L;
                return this.lastError;
        }
        // The caller counts key indexes from 1 and the card from 0, masked to three bits.
        // pKeyIndex 1 gives 0, and pKeyIndex 9 also gives (9 - 1) & 7 = 0.
        byte ucKeyIndex = (byte)(0x00 | ((pKeyIndex - 1) & 0x07)); //pKeyIndex从1开始计数，所以这里要减一
        // This is a five-byte command with no body: CLA 80, INS D8, P1 the algorithm code, P2 the
        // key index, then Le.
        ArrayList<Byte> apdu = new ArrayList<Byte>();
        apdu.add((byte)0x80);
        apdu.add((byte)0xD8);
        apdu.add(ucAlg);
        apdu.add(ucKeyIndex);
        // Le asks for two bytes more than the key: 18 for a 16-byte key, or 10 for DES.
        keyLen = keyLen + 2;
        apdu.add((byte)keyLen);
        ApduBuffer sbApduBuf = new ApduBuffer(this.APDU_BUFFERLENGTH,ApduBuffer.CardType.EID_SMART_CARD);
        sbApduBuf.setBufferFromList(apdu);
        ByteResult data = new ByteResult();
        ByteResult sw = new ByteResult();
        long ret = this.channel.SendApdu(sbApduBuf.getBuffer(),data,sw);
        if (0 != ret) {	   //错误码
            return this.lastError = ret;
        }
        int code = ByteUtil.bytesToUnsignedShort(sw.arrData);
        if (code != 0x9000) {
            return this.lastError = 0xE0100000L | code;
        }
        // The first two reply bytes are dropped and the rest are appended to key. A reply shorter
        // than two bytes makes copyOfRange throw.
        byte[] key_Data  = Arrays.copyOfRange(data.arrData,2,data.arrData.length);
        for(int i = 0;i < key_Data.length;i++){
            key.add(key_Data[i]);
        }
        return 0;
    }

    /*
    *功能：   数据加密
    *参数：
    *            pKeyIndex       int类型[输入]    会话密钥索引号；
    *            pKeyMode           TEID_SYMMERTIC_MODE类型[输入]
    *                                                  密钥加密方式; 此处可以是：
    *                                                                                【TEID_MODE_ECB，
    *                                                                                  TEID_MODE_CBC】;
    *            pKeyValue      ArrayList <Byte>类型[输入]    生成的会话密钥
    *            eKeyAlg           TEID_SYMMERTIC_ALG类型[输入]
    *                                                  密钥对应的算法；此处可以是：
    *                                                                                【TEID_ALG_SM1_16
    *                                                                                  TEID_ALG_SSF33
    *                                                                                  TEID_ALG_DES
    *                                                                                  TEID_ALG_TDES
    *                                                                                  TEID_ALG_TDES_192
    *                                                                                 】;
    *            pInData      ArrayList <Byte>类型[输入]    待加密的明文
    *            pData ArrayList <Byte>类型[输出]    加密后密文
    * 加密数据
    */
    @Override public final long encryptData(int pKeyIndex, Constants.TEID_SYMMERTIC_MODE pKeyMode, ArrayList <Byte> pKeyValue, Constants.TEID_SYMMERTIC_ALG eKeyAlg, ArrayList <Byte> pInData, ArrayList <Byte> pData) {
        //调用cipherData命令加密出数据，true代表加密
        return this.cipherData(true, eKeyAlg, pKeyIndex, pKeyMode, pKeyValue, pInData, pData);
    }

    /*
    ** 功能:
    ** 获取8字节随机数
    */
    @Override public final long getRandom(int length, ArrayList <Byte> abyRandom) {
        if (this.channel == null) {
            this.lastError = 0xE0130019L;
            return this.lastError;
        }
        ApduBuffer apdubuf = new ApduBuffer(APDU_BUFFERLENGTH ,ApduBuffer.CardType.EID_SMART_CARD);
        this.lastError = 0xE0100001L;
        // This is a GET CHALLENGE (INS 84) whose last byte, Le, asks the card for eight bytes.
        byte[] command = {0x00,(byte)0x84,0x00,0x00,0x08};
        command[4] = 0x08;
        ByteResult data = new ByteResult();
        ByteResult sw = new ByteResult();
        apdubuf.setBuffer(command);
        long ret = this.channel.SendApdu(apdubuf.getBuffer(), data, sw);
        if (0 != ret) {
            return this.lastError = ret;
        }
        int code = ByteUtil.bytesToUnsignedShort(sw.arrData);
        if (code != 0x9000){
            return this.lastError = 0xE0100000L | code;
        }
        // The reply bytes are appended to abyRandom without clearing it first, and data.arrData is
        // read without a null check.
        for(int i = 0;i < data.arrData.length;i ++){
            abyRandom.add(data.arrData[i]);
        }
        this.lastError = 0;
        return this.lastError;
    }
    /*
    * 内容:导出非对称密钥公钥
    * 公钥从密钥文件偏移2处读取，写入key
    */
    @Override public final long exportPublicKey(Constants.TEID_ASYMMERTIC_ALG ulAlg, int ulKeyIndex, Constants.TEID_PUBLIC_KEY key, int ulFlag, Constants.TEID_ASYMMERTIC_ALG ulKeySpec, Constants.TEID_EXPORT_PUBLICKEY_TYPE ulPairSymbol, Constants.TEID_HASH_ALG eAlg, ArrayList <Byte> pData) {
       // uiKeySize is the number of bytes read after the two-byte offset in the key file. For RSA
       // it is the modulus plus a four-byte exponent; for SM2 it is 2 plus the 64-byte coordinate
       // pair.
       int uiKeySize;
       ArrayList<Byte> list = new ArrayList <Byte>();
       //检测设备是否打开;
       if (this.channel == null) {
           return this.lastError = 0xE0130019L;
       }
        ApduBuffer dabApduBuf =new ApduBuffer(this.APDU_BUFFERLENGTH , ApduBuffer.CardType.EID_SMART_CARD);
       this.lastError = 0xE0100001L;
       if(!this.checkAsymKeyIndex(ulKeyIndex)){
            return this.lastError;
        }
       // Worked sizes: RSA1024 gives 4 + 128 = 132, RSA1280 gives 164, RSA2048 gives 260, and SM2
       // gives 2 + 64 = 66.
       switch (ulAlg) {
           case TEID_ALG_RSA1024:
               uiKeySize = 4 + (1024/8);
               break;
           case TEID_ALG_RSA1280:
               uiKeySize = 4 + (1280/8);
               break;
           case TEID_ALG_RSA2048:
               uiKeySize = 4 + (2048/8);
               break;
           case TEID_ALG_SM2:
                uiKeySize = 2 + (256/8) * 2;
               break;
           default:
               this.lastError = 0xE0100007L;
               return this.lastError;
       }
       // The key index is also used as the file id. readBinary selects that file and reads
       // uiKeySize bytes from offset 2; if it fails, whatever code lastError then holds is
       // returned.
       if (0 != this.readBinary(ulKeyIndex, 0x02, uiKeySize, list)) {
           return this.lastError;
       }
       // The algorithm is stored in the key only after the read succeeds, so a failed read leaves
       // key unchanged.
       key.ulAlg = ulAlg;
       switch (ulAlg) {
           case TEID_ALG_RSA1024:
           case TEID_ALG_RSA1280:
           case TEID_ALG_RSA2048:
                // For RSA, the first uiKeySize - 4 bytes are the modulus and go into uchM, and the
                // last four are the exponent and go into uchE. For 1024-bit keys, list[0..127]
                // fills uchM and list[128..131] fills uchE[0..3]. Both arrays must be at least
                // that large.
                for(int i = 0;i < (uiKeySize-4);i++){
                    key.uchM[i] = list.get(i);
                }
                for(int i = ((uiKeySize-4));i < uiKeySize;i++){
                    key.uchE[i + 4 -uiKeySize] = list.get(i);
                }
                break;
           case TEID_ALG_SM2:
                // For SM2, all 66 bytes are copied unsplit into key.S, which must hold at least 66
                // bytes.
                for(int i = 0;i < uiKeySize;i++){
                    key.S[i] = list.get(i);
                }
                break;
           default:
                this.lastError = 0xE0100007L;
                return this.lastError;
       }
       this.lastError = 0;
       return this.lastError;
    } 


    /*
    ** 功能: 非对称加密
    **
    */
    @Override public final long asymmetricEncrypt(Constants.TEID_ASYMMERTIC_ALG algorithm, int keyIndex, ArrayList <Byte> data, ArrayList <Byte> pData) {
        if (this.channel == null) {
            this.lastError = 0xE0130019L;
            return this.lastError;
        }
        ApduBuffer abApduBuf =new ApduBuffer(this.APDU_BUFFERLENGTH ,ApduBuffer.CardType.EID_SMART_CARD);
        this.lastError = 0xE0100001L;
        //检查密钥索引是否有错
        if (!this.checkAsymKeyIndex(keyIndex)) {
            return this.lastError;
        }
        // The header bytes stay zero only until a supported algorithm fills them; an unsupported
        // algorithm returns before the header is used.
        byte[] apdu_Header = new byte[4];
        apdu_Header[0] = 0x00;
        apdu_Header[1] = 0x00;
        apdu_Header[2] = 0x00;
        apdu_Header[3] = 0x00;
        ArrayList<Byte> apdu_Content = new ArrayList<Byte>();
        // Each case first requires the input to be exactly one block long (128, 96, 160 or 256
        // bytes). It then writes C0 02 with the two-byte key index and tag C1 with a BER length:
        // 81 80 for 128, 81 A0 for 160, 82 01 00 for 256. The RSA cases use INS 46 with P2 set to
        // 0, 1 or 2 by key size.
        switch (algorithm) {
            case TEID_ALG_RSA1024:
                if(data.size()!=128){ this.lastError = 0xE0100006L; return this.lastError; }  //0xE0100006
                apdu_Header[0] = (byte)(0x80);
                apdu_Header[1] = (byte)(0x46);
                apdu_Header[2] = (byte)(0xC0);
                apdu_Header[3] = (byte)(0x00);


                apdu_Content.add((byte)0xC0);//0xC0
                apdu_Content.add((byte)0x02);//0x02
                apdu_Content.add((byte)((keyIndex >> 8) & 0xff));
                apdu_Content.add((byte)(keyIndex &0xff));
                apdu_Content.add((byte)0xC1);
                apdu_Content.add((byte)0x81);
                apdu_Content.add((byte)0x80);
                break;
            case TEID_ALG_SM2:
                if(data.size()!=96){ this.lastError = 0xE0100006L; return this.lastError; }  //0xE0100006
                apdu_Header[0] = (byte)(0x80);
                apdu_Header[1] = (byte)(0x4C);
                apdu_Header[2] = (byte)(0x00);
                apdu_Header[3] = (byte)(0x00);
                apdu_Content.add((byte)0xc0);
                apdu_Content.add((byte)0x02);
                apdu_Content.add((byte)((keyIndex >> 8) & 0xff));
                apdu_Content.add((byte)(keyIndex &0xff));
                apdu_Content.add((byte)0xc1);
                apdu_Content.add((byte)0x82);
                // The 96-byte SM2 length is written in the two-byte 82 form, giving 82 00 60.
                apdu_Content.add((byte)((96 >> 8) & 0xff));
                apdu_Content.add((byte)(96  &0xff));
                break;
            case TEID_ALG_RSA1280:
                if(data.size()!=160){ this.lastError = 0xE0100006L; return this.lastError; }  //0xE0100006
                apdu_Header[0] = (byte)(0x80);
                apdu_Header[1] = (byte)(0x46);
                apdu_Header[2] = (byte)(0xC0);
                apdu_Header[3] = (byte)(0x01);
                apdu_Content.add((byte)0xC0);//0xC0
                apdu_Content.add((byte)0x02);//0x02
                apdu_Content.add((byte)((keyIndex >> 8) & 0xff));
                apdu_Content.add((byte)(keyIndex &0xff));
                apdu_Content.add((byte)0xC1);
                apdu_Content.add((byte)0x81);
                apdu_Content.add((byte)0xA0);
                break;
            case TEID_ALG_RSA2048:
                if(data.size()!=256){ this.lastError = 0xE0100006L; return this.lastError; }  //0xE0100006
                apdu_Header[0] = (byte)(0x80);
                apdu_Header[1] = (byte)(0x46);
                apdu_Header[2] = (byte)(0xC0);
                apdu_Header[3] = (byte)(0x02);
                apdu_Content.add((byte)0xC0);//0xC0
                apdu_Content.add((byte)0x02);//0x02
                apdu_Content.add((byte)((keyIndex >> 8) & 0xff));
                apdu_Content.add((byte)(keyIndex &0xff));
                apdu_Content.add((byte)0xC1);
                apdu_Content.add((byte)0x82);
                apdu_Content.add((byte)0x01);
                apdu_Content.add((byte)0x00);
                break;
             default:
                this.lastError = 0xE0100007L;
                return this.lastError;
        }
        apdu_Content.addAll(data);
        // Lc covers the whole body. For RSA1024 it is 4 key-id bytes + 3 length bytes + 128 data
        // bytes = 135 (0x87).
        ArrayList<Byte> lc = ByteUtil.intToByteList(apdu_Content.size(),this.lc_bytes);		//apdu_Content.size()是表示内容的长度
        abApduBuf.writeHeaderApdu(apdu_Header,lc,apdu_Content);
        ByteResult outdata = new ByteResult();
        ByteResult sw = new ByteResult();
        this.lastError = this.channel.SendApdu(abApduBuf.getBuffer(),outdata,sw);
        if(0 != this.lastError){
            return this.lastError;
        }
        int nCode = ByteUtil.bytesToUnsignedShort(sw.arrData);
        if (nCode != 0x9000)	//0x9000 是代表成功，除了这个其他都是命令执行失败
        {
            return this.lastError = 0xE0100000L | nCode;
        }
        else if (outdata.arrData != null) {
            // Card output is appended to pData. A success reply with no data leaves pData as it
            // was.
            for(int i = 0;i < outdata.arrData.length;i++){
                pData.add(outdata.arrData[i]);
            }
        }
        this.lastError = 0;
        return this.lastError;
    }

    /*
    **功能:获取设备hash数据；
    **
    */
    @Override public final long hashData(Constants.TEID_HASH_ALG pHashAlg, int pKeyIndex, final ArrayList <Byte > pDataIn, ByteResult pDataOut) {
        // Only a null output holder is rejected here; a null input list is treated as zero-length
        // data.
        if(pDataOut == null){
            return 0xE0100005L;
        }
        int uiInDataLen = 0;
        byte[] cpInData = null;
        if(pDataIn != null)
        {
            cpInData = ByteUtil.listToBytes(pDataIn);
            uiInDataLen = pDataIn.size();
        }
        // The mode depends on the key index and whether data is present: both give 0x80, key index
        // only gives 0x40, and data only gives 0x00. Neither returns 0xE0100005.
        byte uc_mode = 0;						//uc_mode共有三种状态，0x00，0x40，0x80，根据输入hashId和pDataIn，共有四种输入排列组合
        if((pKeyIndex != 0) && (uiInDataLen > 0))	//hashId有效  pDataIn有数据
        {
            uc_mode = (byte) 0x80;
        }
        else if((pKeyIndex != 0) && (uiInDataLen == 0))
        {
            uc_mode = 0x40;
        }
        else if((pKeyIndex == 0) && (uiInDataLen > 0) )
        {
            uc_mode = 0x00;
        }
        else
        {
            return 0xE0100005L;
        }
        long ret = 0;
        byte uc_state = 0;

        byte uc_alg = 0;
        // The algorithm code is passed as hashUpdate's uc_chain argument and so lands in P2: 1 for
        // SHA-1, 2 for SHA-256, 3 for SM3. Other values return 0xE0100007.
        switch(pHashAlg){
            case TEID_ALG_SHA1:
                uc_alg = 0x01;
                break;
            case TEID_ALG_SHA256:
                uc_alg = 0x02;
                break;
            case TEID_ALG_SM3:
                uc_alg = 0x03;
                break;
            default:
                return 0xE0100007L;
        }
        // The two modes that carry data go through the size split below. Mode 0x40 sends a single
        // command with no data.
        if((uc_mode == (byte)0x80) || (uc_mode == 0))			//带数据生成摘要的情况
        {
            if (pDataIn.size() == 0)
            {
                return 0xE0100005L;
            }
            else if(pDataIn.size() > 64) //数据超过64字节的情况，分块发送
            {
                // Inputs over 64 bytes go out in 64-byte pieces. The first piece has state 0x00,
                // the middle ones 0x02, and the last 0x03. For example, 150 bytes are sent as 64
                // (0x00), 64 (0x02) and 22 (0x03); exactly 128 bytes are sent as 64 (0x00) then 64
                // (0x03).
                byte uc_uplen = 0;
                int uiindex = 0;
                while(uiindex < pDataIn.size())
                {
                    if(64 < (pDataIn.size()-uiindex))
                    {
                        uc_uplen = 64;
                        uc_state = 0x02;
                    }
                    else
                    {
                        uc_uplen = (byte) (pDataIn.size()-uiindex);
                        uc_state = 0x03;
                    }
                    // uiInDataLen was taken from pDataIn.size(), so this condition holds on every
                    // first pass and marks the first piece as state 0x00.
                    if(uiindex == 0  &&  //第一次发送
                            pDataIn.size() == uiInDataLen)
                    {
                        uc_state = 0x00;
                    }
                    byte[] pUpData = new byte[uc_uplen];
                    Arrays.fill(pUpData, (byte)(0));
                    System.arraycopy(cpInData, uiindex, pUpData, 0, uc_uplen);
                    // A failing piece stops the loop and its code is returned; no further pieces
                    // are sent. The digest reply from each piece overwrites pDataOut.
                    ret = this.hashUpdate(uc_mode, uc_state, uc_alg, pKeyIndex, pUpData, pDataOut);
                    if(0 != ret)
                    {
                        return ret;
                    }
                    uiindex += uc_uplen;
                }
            }
            else
            {
                // Inputs of 1 to 64 bytes go out in one command with state 0x01, so P1 is 0x81
                // with a key file or 0x01 without one.
                return this.hashUpdate(uc_mode, (byte)0x01, uc_alg, pKeyIndex,ByteUtil.listToBytes(pDataIn), pDataOut);
            }
        }
        else  //只带密钥索引、不带数据的情况
        {
            // Key-index-only mode also uses state 0x01, which gives a P1 of 0x41.
            return this.hashUpdate(uc_mode, (byte)0x01, uc_alg, pKeyIndex, cpInData, pDataOut);
        }
        return 0;
    }

    /*
    * 功   能: 获取当前卡的信息
    *
    */
    @Override public final long getAbilityInfo(UaiInfo.ABILITY_INFO pAbility) {
        ArrayList<Byte> abyBinaryData = new ArrayList<Byte>();
        //0x4000---读取该文件以获取系统信息；
        long ret = this.readBinary(0x4000, 0, 64,abyBinaryData);
        if(0 == ret){		 // 成功
            // Layout by offset: 0-1 symmetric count, 2-3 asymmetric count, 4-5 hash count, 6-7
            // issuer, 8-15 card id, 16 DLL version, 17-18 COS version, 19-20 chip version, 21-22
            // Java version, 23 offline flag, 24-25 file-system version, 26 key algorithm type,
            // 28-63 reserved. Byte 27 is not copied.
            byte[] infoBytes = ByteUtil.listToBytes(abyBinaryData);
            byte[] dllVer = new byte[1];
            Arrays.fill(dllVer,(byte)0);
            // Single-byte fields are widened with their sign, so a stored 0x80 becomes -128 in the
            // short.
            System.arraycopy(infoBytes,16,dllVer,0x00,1);
            pAbility.shDllVer = (short)dllVer[0];
            //2.	芯片版本号 = 2byte
            byte[] chipVer = new byte[2];
            Arrays.fill(chipVer,(byte)0);
            System.arraycopy(infoBytes,19,chipVer,0x00,2);
            // The chip, Java and COS versions have their two bytes reversed before bytesToShort.
            // The counts and the file-system version are converted in stored order.
            byte[] chipVerSwapped=ByteUtil.listToBytes(ByteUtil.reverseToByteList(chipVer,2));
            pAbility.shChipVer = ByteUtil.bytesToShort(chipVerSwapped) ;
            //3.	JAVA版本号 = 2byte
            byte[] javaVer = new byte[2];
            Arrays.fill(javaVer,(byte)0);
            System.arraycopy(infoBytes,21,javaVer,0x00,2);
            byte[] javaVerSwapped=ByteUtil.listToBytes(ByteUtil.reverseToByteList(javaVer,2));
            pAbility.shJavaVer = ByteUtil.bytesToShort(javaVerSwapped);

            //4.	脱机标志       =  1byte
            byte[] offlineFlag = new byte[1];
            Arrays.fill(offlineFlag,(byte)0);
            System.arraycopy(infoBytes,23,offlineFlag,0x00,1);
            pAbility.shOfflineFlag = (short)offlineFlag[0];

            //2.COS版本号 = 2byte
            byte[] word = new byte[2];
            Arrays.fill(word,(byte)0);
            System.arraycopy(infoBytes,17,word,0x00,2);
            byte[] cosVerSwapped=ByteUtil.listToBytes(ByteUtil.reverseToByteList(word,2));
            pAbility.shCosVer = ByteUtil.bytesToShort(cosVerSwapped);
            //对称密钥项数
            word = new byte[2];
            Arrays.fill(word,(byte)0);
            // The counts use unsigned conversion, so 0xFFFF reads as 65535 rather than -1.
            System.arraycopy(infoBytes,0,word,0x00,2);
            pAbility.symmetricItems = ByteUtil.bytesToUnsignedShort(word);
            //非对称密钥项数
            word = new byte[2];
            Arrays.fill(word,(byte)0);
            System.arraycopy(infoBytes,2,word,0x00,2);
            pAbility.asymmetricItems = ByteUtil.bytesToUnsignedShort(word);

            //摘要算法项数
            word = new byte[2];
            Arrays.fill(word,(byte)0);
            System.arraycopy(infoBytes,4,word,0x00,2);
            pAbility.hashItems = ByteUtil.bytesToUnsignedShort(word);

            //文件系统版本号
            word = new byte[2];
            Arrays.fill(word,(byte)0);
            System.arraycopy(infoBytes,24,word,0x00,2);
            // The file-system version uses signed bytesToShort in stored order, with none of the
            // byte swapping applied to the version fields above.
            pAbility.shFileSystemVer = ByteUtil.bytesToShort(word);

            //非对称用户密钥算法类型 1byte
            pAbility.shUserAsymAlgType = (short)infoBytes[26];

            //2字节的签发机构、8字节的卡片ID
            System.arraycopy(infoBytes,6,pAbility.issuerOrg,0,2);
            // issuerOrg, idCarrier and reserved must already be arrays of at least 2, 8 and 36
            // bytes.
            System.arraycopy(infoBytes,8,pAbility.idCarrier,0,8);
            System.arraycopy(infoBytes,28,pAbility.reserved,0,36);
            ret = 0;
        }
        // On failure, readBinary's status is returned and pAbility is left unchanged.
        return ret;
    }
    /*
    * 功能: 获取PIN码最小最大长度
    **
    */
    @Override public final long getPinMinMaxLen(UaiInfo.PinMinMaxLen lengths) {
        // Reports the constructor's limits without contacting the card, and always succeeds.
        lengths.ulMax = this.PIN_MAX_LEN;
        lengths.ulMin = this.PIN_MIN_LEN;
        this.lastError = 0;
        return this.lastError;
    }

    /*
     * 功能: 验证密码
     *
     */
    @Override public final long verifyPin(String pPinValue, UaiInfo.PinResult pPinRet) {
        if(this.channel==null){
            this.lastError = 0xE0130019L;		//判断是否打开了设备
            return this.lastError;
        } 
        ApduBuffer sbApduBuf = new ApduBuffer(this.APDU_BUFFERLENGTH,ApduBuffer.CardType.EID_SMART_CARD);
        //先赋默认为失败的值
        this.lastError = 0xE0100001L;
        // pPinValue must not be null, because copying it here dereferences it.
        String pValue = new String(pPinValue);
        // The result flags are reset before the length check, so an early return leaves them as
        // not locked with zero retries.
        if(pPinRet != null)
        {
            pPinRet.bIsLock = false;		//初始值
            pPinRet.iRetryNum = 0;
        }
        //检查pin长度（最长最短是否符合）
        if(!this.checkPinLength(pPinValue.length())){//检查参数值是否有效
            return this.lastError;
        }
        //检查pin长度是否为奇数，是的话就在后面加“F”，变成偶数
        if(pValue.length()%2 == 1){ pValue += "F";}
        //将pin变成字节数组
        byte[] data = ByteUtil.hexToBytes(pValue);
        // After padding, hexToBytes reads the PIN as pairs of hex digits: "1234" becomes 12 34,
        // and "12345" becomes "12345F", which gives 12 34 5F. An empty result is rejected with
        // 0xE0100005.
        if(data.length == 0){//判断数据是否有效
            this.lastError = 0xE0100005L;
            return this.lastError;
        }
        //获得P1P2
        byte P1P2 = (byte)(0x00);
        byte[] apdu = new byte[2];
        apdu[0] = 0x00;
        apdu[1] = 0x20;
        //获得lc
        byte[] ucLC = new byte[1];
        // Lc is the packed length, for example 3 for a five- or six-digit PIN.
        ucLC[0] = (byte)data.length;
        //写入apduBuff;
        sbApduBuf.writeApduBytes(apdu[0], apdu[1], P1P2, P1P2, ucLC, data);
        //发送APDU命令
        ByteResult dwApdudata = new ByteResult();
        ByteResult dwApduSW = new ByteResult();
        long dwStatus = this.channel.SendApdu(sbApduBuf.getBuffer(), dwApdudata, dwApduSW);
        if(0 != dwStatus){
            return this.lastError = dwStatus ;
        }else{
            int code=ByteUtil.bytesToUnsignedShort(dwApduSW.arrData);
            // Status words are examined only on failure. 6983 marks the PIN locked. 63Cx gives x
            // retries left, so 63C2 sets iRetryNum to 2, and 63C0 also marks the PIN locked. The
            // return value is still 0xE0100000 ORed with the status.
            if(code != 0x9000 ){
                //进一步判断密码的使用情况
                if(pPinRet != null){
                    //当SW为0x6983时，密码已锁
                    if((0x0000FFFF & code) == 0x00006983){
                        pPinRet.bIsLock = true;		//是否被锁
                    }
                    //SW为0x63Cx,密码验证错;x=剩余重试次数
                    else if((0x0000FFF0 & code) == 0x000063C0){
                        pPinRet.iRetryNum = (code & 0x0000000f);
                        if(0 == pPinRet.iRetryNum){
                            pPinRet.bIsLock = true;
                        }
                    }
                }
                return this.lastError = 0xE0100000L | code;
            }
            this.lastError = 0;
            return this.lastError;
        }
    }

    /*
    * 功 能: 修改密码
    *
    */
    @Override public final long changePin(String pOldPin, String pNewPin, UaiInfo.PinResult pPinRet) {
        if(this.channel==null){
            this.lastError = 0xE0130019L;		//判断是否打开了设备
            return this.lastError;
        }
        ApduBuffer dabApduBuf = new ApduBuffer(this.APDU_BUFFERLENGTH,ApduBuffer.CardType.EID_SMART_CARD);
        //先赋默认为失败的值
        this.lastError = 0xE0100001L;
        //检查pin长度是否符合规定;
        if(!this.checkPinLength(pOldPin.length()) || !this.checkPinLength(pNewPin.length())){
            return this.lastError;
        }
        // Unlike verifyPin, the result flags are reset only after both lengths pass, so a failed
        // length check leaves pPinRet as the caller set it.
        if(pPinRet != null){
            pPinRet.bIsLock = false;
            pPinRet.iRetryNum = 0;
        }
        //将pin变成字节数组
        String pinValue = new String(pOldPin);
        String NewPinValue = new String(pNewPin);
        //检查pin长度是否为奇数，是的话就在后面加“F”，变成偶数
        if(pinValue.length()%2 == 1){ pinValue += "F";}
        if(NewPinValue.length()%2 != 0){ NewPinValue += "F";}
        byte []ucOldpin = ByteUtil.hexToBytes(pinValue);
        byte []ucNewpin = ByteUtil.hexToBytes(NewPinValue);
        if(ucOldpin.length == 0  || ucNewpin.length == 0){
            this.lastError = 0xE0100005L;
            return this.lastError;
        }
        byte[] ucLC = new byte[1];
        // The body is the old PIN, a 0xFF separator, then the new PIN. Changing "1234" to "567890"
        // sends 12 34 FF 56 78 90, so Lc is 2 + 1 + 3 = 6.
        ucLC[0] = (byte)(ucOldpin .length + 1 + ucNewpin .length);
        ArrayList<Byte> data = new ArrayList<Byte>();
        for(byte a:ucOldpin){
            data.add(a);
        }
        data.add((byte)(0xFF));
        for(byte b:ucNewpin){
            data.add(b);
        }
        // The command is class 80, INS 5E, P1 01, P2 00, with the old and new PIN together in one
        // body.
        dabApduBuf.writeApduBytesList((byte)0x80, (byte)0x5E, (byte)0x01, (byte)0x00, ucLC, data);
        ByteResult dwApdudata = new ByteResult();
        ByteResult dwApduSW = new ByteResult();
        long dwStatus = this.channel.SendApdu(dabApduBuf.getBuffer(), dwApdudata, dwApduSW);
        if(0 != dwStatus){
            return this.lastError = dwStatus;
        }else{
            int  code=ByteUtil.bytesToUnsignedShort(dwApduSW.arrData);
            // Status handling matches verifyPin: 6983 marks the PIN locked, and 63Cx reports x
            // retries, with 63C0 also counting as locked.
            if(code!= 0x9000){
                //进一步判断密码的使用情况
                if(pPinRet != null){
                    //当SW为0x6983时，密码已锁
                    if((0x0000FFFF & code) == 0x00006983){
                        pPinRet.bIsLock = true;		//是否被锁
                    }
                    //SW为0x63Cx,密码验证错;x=剩余重试次数
                    else if((0x0000FFF0 & code) == 0x000063C0){
                        pPinRet.iRetryNum = (code & 0x0000000f);
                        if(0 == pPinRet.iRetryNum){
                            pPinRet.bIsLock = true;
                        }
                    }
                }
                return this.lastError = 0xE0100000L | code;
            }
            this.lastError = 0;
            return  this.lastError;
        }
    }

    /*
    * 功能: 通过设备拿到的用户密钥得到摘要，然后生成签名；
    **
    */
    @Override public final long sign(ArrayList <Byte> pData, Constants.TEID_SYMMERTIC_ALG eAlg, int dwPKeyIndex, Constants.TEID_END_ORDER eEndian, UaiInfo.IntResult result, Constants.TEID_ASYMMERTIC_ALG eMode) {
        if(this.channel==null)
        {
            this.lastError = 0xE0130019L;
            return this.lastError;
        }
        ApduBuffer dabApduBuf = new ApduBuffer(this.APDU_BUFFERLENGTH, ApduBuffer.CardType.EID_SMART_CARD);
        //先赋默认为失败的值
        this.lastError = 0xE0100001L;
        //查看输入的索引是否有效
        boolean havePkeyIndex = true;
        // A zero key index selects the path that uses the card's internal key and skips
        // checkAsymKeyIndex; any other index must pass that check.
        if(dwPKeyIndex==0)		//dwPKeyIndex为0时不使用用户密钥
        {
            havePkeyIndex = false;
        }
        if(havePkeyIndex==true)
        {
            if (!this.checkAsymKeyIndex(dwPKeyIndex)) {
                return this.lastError;
            }
        }

        ArrayList<Byte> list = new ArrayList <Byte>();
        int uc_mode=0;
        byte[] ucLen;
        byte ucSymlen = 0;
        // eAlg sets uc_mode, which is sent as the third header byte, and ucSymlen, the required
        // internal-key input length: 8 for DES, 24 for TDES_192, 16 for the other algorithms, and
        // 0 for mode 0xFF.
        switch(eAlg)
        {
            case TEID_ALG_SM1:
                uc_mode = 1;
                ucSymlen = 16;
                break;
            case TEID_ALG_SM1_16:
                uc_mode = 1;
                ucSymlen = 16;
                break;
            case TEID_ALG_SSF33:
                uc_mode = 2;
                ucSymlen = 16;
                break;
            case TEID_ALG_DES:
                uc_mode = 4;
                ucSymlen = 8;
                break;
            case TEID_ALG_TDES:
                uc_mode = 5;
                ucSymlen = 16;
                break;
            case TEID_ALG_TDES_192:
                uc_mode = 6;
                ucSymlen = 24;
                break;
            case TEID_ALG_AES:
                uc_mode = 7;
                ucSymlen = 16;
                break;
            case TEID_ALG_0XFF:
                uc_mode = 0xFF;
                ucSymlen = 0;
                break;
            default:
                this.lastError = 0xE0100007L;
                return this.lastError;
        }
        // The flag byte is built bit by bit: 0x80 for a user key, 0x60 for RSA2048 or 0x20 for SM2
        // (RSA1024 adds nothing), 0x10 for big-endian, and 0x01 or the caller's low three bits in
        // the bottom. Example: a user SM2 key, big-endian, with SSF33 gives 0x80|0x20|0x10|0x01 =
        // 0xB1.
        byte P1 = 0x00;
        if(havePkeyIndex == true) P1 |= 0x80;
        if(havePkeyIndex == true)//带用户密钥的签名
        {
            //根据模式设置P1
            switch(eMode)
            {
                case TEID_ALG_RSA1024: P1 = (byte)(P1); break;
                case TEID_ALG_RSA2048:   P1 |= 0x60; break;
                case TEID_ALG_SM2:         P1 |= 0x20; break;
                default:
                    this.lastError = 0xE0100007L;
                    return this.lastError;
            }

        }
        // eEndian is checked after eMode, so with a user key an unsupported eMode is reported
        // before a null eEndian.
        if(eEndian == null){
            this.lastError=0xE0100005L;
            return this.lastError ;
        }
        switch(eEndian)
        {
            case TEID_BIG_ORDER: P1 |= 0x10; break;
            case TEID_SMALL_ORDER: P1 = (byte)(P1); break;
            default:
                this.lastError = 0xE0100005L;
                return this.lastError;
        }

        // In mode 0xFF, result.iResult is an input and only its low three bits reach the flag
        // byte: 5 gives 0x05 and 9 gives 0x01.
        if(uc_mode == 255)
        {
            //低3位取自result.iResult
            P1 |= (byte)(result.iResult & 0x07);
        }
        else
        {
            // Every other algorithm sets the low bit to 1.
            P1 |= 0x01;
        }
        // The user-key body is tag C2 with the two-byte key index, then C1 with a BER length, then
        // pData as given.
        if(havePkeyIndex == true)//使用用户密钥
        {
            switch(eMode)
            {
                case TEID_ALG_RSA1024:
                    ucLen = new byte[1];
                    // 0x87 is 4 + 3 + 128, the body length for a 128-byte pData.
                    ucLen[0] = (byte) 0x87;
                    list.add((byte) 0xC2);
                    list.add((byte) 0x02);
                    list.add((byte) (dwPKeyIndex >> 8 & 0xff));
                    list.add((byte) (dwPKeyIndex & 0xff));
                    list.add((byte) 0xC1);
                    list.add((byte) 0x81);
                    list.add((byte) 0x80);
                    list.addAll(pData);
                    break;
                case TEID_ALG_RSA2048:
                    ucLen = new byte[1];
                    ucLen[0] = (byte) 8;
                    list.add((byte) 0xC2);
                    list.add((byte) 0x02);
                    list.add((byte) ((dwPKeyIndex >> 8) & 0xff));
                    list.add((byte) (dwPKeyIndex & 0xff));
                    list.add((byte) 0xC1);
                    list.add((byte) 0x82);
                    list.add((byte) 0x01);
                    list.add((byte) 0x00);
                    list.addAll(pData);
                    break;
                case TEID_ALG_SM2:
                    ucLen = new byte[1];
                    // For SM2, Lc is computed from ucSymlen, while the C1 length uses pData's
                    // size. With SSF33, Lc is 16 + 104 = 120.
                    ucLen[0] = (byte) (ucSymlen + 104);
                    list.add((byte) 0xC2);
                    list.add((byte) 0x02);
                    list.add((byte) ((dwPKeyIndex >> 8) & 0xff));
                    list.add((byte) (dwPKeyIndex & 0xff));
                    list.add((byte) 0xC1);
                    list.add((byte) 0x82);
                    list.add((byte) (pData.size() >> 8 & 0xFF));
                    list.add((byte) (pData.size()& 0xFF));
                    list.addAll(pData);
                    break;
                default:
                    this.lastError = 0xE0100007L;
                    return this.lastError;
            }
        }
        else//使用内部密钥
        {
            // The internal-key path requires pData to be exactly ucSymlen bytes. In mode 0xFF that
            // means empty input, and the command goes out with Lc 0 and no body.
            if(ucSymlen!=pData.size())
            {
                this.lastError = 0xE0100006L; return this.lastError;
            }
            else if(uc_mode == 0xFF)
            {
                ucLen = new byte[1];
                ucLen[0]=(byte)(0);
            }
            else
            {
                // Otherwise the body is C1, the length and the data, so Lc is ucSymlen + 2; 16
                // data bytes give 18.
                ucLen = new byte[1];
                ucLen[0]=(byte)(ucSymlen+2);
                list.add((byte)0xC1);
                list.add((byte)ucSymlen);
                list.addAll(pData);
            }
        }
        //合成apdu
        dabApduBuf.writeApduListsLe((byte)0x80, (byte)0x4a, (byte)uc_mode, P1, ByteUtil.intToByteList(ucLen[0],this.lc_bytes), list, (byte)0);
        //设备签名
        ByteResult dwApdudata = new ByteResult();
        ByteResult dwApduSW = new ByteResult();
        long dwStatus= this.channel.SendApdu(dabApduBuf.getBuffer(), dwApdudata, dwApduSW);
        if(0 != dwStatus){
            return this.lastError = dwStatus;
        }else{
            int nCode = ByteUtil.bytesToUnsignedShort(dwApduSW.arrData);
            if(nCode!= 0x9000)
            {
                return this.lastError = 0xE0100000L | nCode;
            }
            // On success, result becomes output. It is zero in mode 0xFF; otherwise it is the
            // reply read as a little-endian int plus one. A reply of 00 00 00 00 gives 1, and so
            // does a reply with no data.
            result.iResult = 0;
            if(uc_mode != 255)
            {
                if(dwApdudata.arrData!= null)
                {
                    result.iResult =  ByteUtil.bytesToIntLe(dwApdudata.arrData);	//小端
                }
                result.iResult += 1;
            }
        }
        this.lastError = 0;
        return this.lastError;
    }
    /* 功能: 选择org和app文件列表下的所有文件列表
    **
    */
    @Override public final long selectAppFiles(boolean bIsHightSecurity) {
        // Always passes false, so selectFileList tries selecting 0x4000 before walking the path
        // entries.
        return this.selectFileList(false);
    }

    /*
    * 功能：对称密钥模式运算
    * keyIndex    选择的对称密钥索引
    * mode        选择的对称运算模式，ecb或者cbc
    * modeflag    分组数据的第几组：0只有一组，1首组，2中间组，3尾组
    * pIVData     cbc模式下的IV向量，ecb模式下不使用
    * pInData     等待操作的数据
    * pData       得到的数据
    */
    @Override public final long symmetricCipherOp(boolean isEncrypt, int keyIndex, Constants.TEID_SYMMERTIC_MODE mode, int modeflag, ArrayList<Byte> pInData, ArrayList<Byte> pData, ArrayList<Byte> pIVData) {
        if(this.channel==null)
        {
            this.lastError = 0xE0130019L;
            return this.lastError;
        }
        ApduBuffer dabApduBuf = new ApduBuffer(this.APDU_BUFFERLENGTH,ApduBuffer.CardType.EID_SMART_CARD);
        //先赋默认为失败的值
        this.lastError = 0xE0100001L;
        // The flag byte is 0x80 for decryption, plus 0x40 for an only or first group, plus 0x01
        // for CBC on those groups. CBC encryption of a first group gives 0x41; ECB decryption of a
        // single group gives 0xC0.
        byte P1;
        if(isEncrypt)
        {

            P1 = 0x00;
        }
        else
        {
            P1 = (byte)0x80;
        }
        switch(modeflag)
        {
            case 0:
            case 1:
                P1 |= 0x40;
                break;
            // Middle and last groups set the whole flag byte to 0x00, so the direction and
            // chaining bits are sent only with the only or first group.
            case 2:
            case 3:
                P1 = 0x00;
                break;
            default:
                this.lastError = 0xE0100005L;
                return this.lastError;
        }
        switch(mode)
        {
            // CBC sets bit 0x01 only when modeflag is 0 or 1; later groups keep 0x00.
            case TEID_MODE_CBC://CBC
                if(modeflag==0|| modeflag==1){ P1 |= 0x01; break; }
                else P1 |= 0x00;
                break;
            // ECB clears the IV reference, so no IV bytes enter the body built below.
            case TEID_MODE_ECB://ECB，不使用IV
                P1 |= 0x00;
                pIVData = null;
                break;
            default:
                this.lastError = 0xE0100005L;
                return this.lastError;
        }
        ArrayList<Byte> list = new ArrayList <Byte>();
        switch(modeflag){
            case 0:		//只有一组
            case 1:		//首组，0x40
                // The body of a first or only group is two zero bytes, the two-byte key index, the
                // IV if present, then the data. Index 2 with no IV gives 00 00 00 02 followed by
                // the data.
                byte bKeyindex = (byte)(0x00);
                byte byKeyCallback = (byte)(0x00);
                list.add((byte)(bKeyindex & 0xff));
                list.add((byte)(byKeyCallback & 0xff));
                list.add((byte)((keyIndex>>8) & 0xff));
                list.add((byte)(keyIndex   & 0xff));
                if(null!=pIVData)
                {
                    list.addAll(pIVData);
                }
                list.addAll(pInData);
                break;
            case 2:		//中间组，0x00
            case 3:		//尾组，0x00
                list.addAll(pInData);
                break;
            default:
                this.lastError = 0xE0100005L;
                return this.lastError;
        }
        // modeflag is sent as the third header byte and the flag byte as the fourth; Lc is the
        // body size.
        dabApduBuf.writeApduLists((byte)0x80, (byte)0xfa, (byte)modeflag, P1, ByteUtil.intToByteList(list.size(),this.lc_bytes), list);
        ByteResult dwApdudata = new ByteResult();
        ByteResult dwApduSW = new ByteResult();
        long dwStatus = this.channel.SendApdu(dabApduBuf.getBuffer(), dwApdudata, dwApduSW);
        if(0 != dwStatus){
            return this.lastError = dwStatus;
        }else{
            int nCode = ByteUtil.bytesToUnsignedShort(dwApduSW.arrData);
            if(nCode!= 0x9000)
            {
                return this.lastError = 0xE0100000L | nCode;
            }
            // Reply bytes are appended to pData, and arrData is read without a null check.
            for(int i = 0;i < dwApdudata.arrData.length;i++){
                pData.add(dwApdudata.arrData[i]);
            }
        }
        this.lastError = 0;
        return this.lastError;
    }
    /*
    * 功   能: 加解密数据
    *
    */
    @Override public final long cipherData(boolean isEncrypt,Constants.TEID_SYMMERTIC_ALG ulAlg, int keyIndex, Constants.TEID_SYMMERTIC_MODE ulKeyMode, ArrayList<Byte> pIvData, ArrayList<Byte> pInData, ArrayList<Byte> pData) {
        long dwStatus = 0;
        ArrayList<Byte> firstIv = null;
        ArrayList<Byte> pOutData = new ArrayList <Byte>();
        int uiDataLen = 0;
        this.lastError = 0xE0100001L;
        //检查：算法类型是否有效，并取得加密块大小
        byte symLen = 0;
        // Block size per algorithm: 16 for SSF33 and SM1_16, 8 for DES and both TDES variants.
        // Other algorithms return 0xE0100007.
        switch(ulAlg)
        {
            case TEID_ALG_SSF33:  symLen = 16;break;
            case TEID_ALG_DES:  symLen = 8;break;
            case TEID_ALG_TDES:  symLen = 8;break;
            case TEID_ALG_TDES_192:  symLen = 8;break;
            case TEID_ALG_SM1_16:symLen =16;break;
            default:
                this.lastError = 0xE0100007L;
                return this.lastError;
        }
        switch(ulKeyMode)
        {
            case TEID_MODE_CBC:
            case TEID_MODE_ECB:
                // An empty IV list counts as absent on the multi-group path, while the
                // single-group path passes pIvData through as given.
                if((pIvData != null) && (pIvData.size() > 0))
                {
                    firstIv = pIvData;
                }
                // pInData must not be null; its size decides whether the data is sent as one group
                // or several.
                uiDataLen = pInData.size();
                //待加解密数据不超过块长度
                if(uiDataLen <= symLen)
                {
                    // Data no longer than one block is sent as a single group (modeflag 0).
                    // keyIndex is decremented here, so callers count from 1.
                    return this.symmetricCipherOp(isEncrypt, (keyIndex-1), ulKeyMode, 0, pInData, pData, pIvData);
                }
                else
                {
                    //按块分组加解密
                    ArrayList<Byte> block = new ArrayList <Byte>();
                    // Longer data is sent as a first block with the IV (flag 1), then full blocks
                    // (flag 2) while more than one block remains, then the rest (flag 3). DES with
                    // 20 bytes gives 8, 8, 4; with 16 bytes it gives 8 then 8, with no middle
                    // group.
                    for(int i = 0;i < symLen;i++) block.add(pInData.get(i));
                    dwStatus = this.symmetricCipherOp(isEncrypt, (keyIndex-1), ulKeyMode, 1, block, pOutData, firstIv);
                    // A failing group stops the sequence and returns the lastError that
                    // symmetricCipherOp stored. Output already produced stays in pData.
                    if(0 != dwStatus) return this.lastError;
                    else pData.addAll(pOutData);
                    // pOutData is reused for each group and cleared after copying, so each group's
                    // output is appended once and in order.
                    pOutData.clear();
                    int index=1;
                    uiDataLen = uiDataLen - symLen;
                    // The loop condition is strict, so an exact multiple of the block size leaves
                    // one full block for the final group.
                    while(uiDataLen > symLen)
                    {
                        block.clear();
                        for(int i = index*symLen;i < (index*symLen+symLen);i++) block.add(pInData.get(i));
                        dwStatus = this.symmetricCipherOp(isEncrypt, (keyIndex-1), ulKeyMode, 2, block, pOutData, null);
                        if(0 != dwStatus) return this.lastError;
                        else pData.addAll(pOutData);
                        pOutData.clear();
                        index+=1;
                        uiDataLen -= symLen;
                    }
                    block.clear();
                    for(int i = index*symLen;i < (index*symLen+uiDataLen);i++) block.add(pInData.get(i));
                    dwStatus = this.symmetricCipherOp(isEncrypt, (keyIndex - 1), ulKeyMode, 3, block, pOutData, null);
                    if(0 != dwStatus) return this.lastError;
                    else pData.addAll(pOutData);
                }
                break;
            default:
                this.lastError = 0xE0100005L;
                return this.lastError;
        }
        this.lastError = 0;
        return this.lastError;
    }
    /*
    *功能：   数据解密
    *参数：
    *            pKeyIndex       int类型[输入]    会话密钥索引号；
    *            mode           TEID_SYMMERTIC_MODE类型[输入]
    *                                                  密钥加密方式; 此处可以是：
    *                                                                                【TEID_MODE_ECB，
    *                                                                                  TEID_MODE_CBC】;
    *            pKeyValue      ArrayList <Byte>类型[输入]    生成的会话密钥
    *            algorithms           TEID_SYMMERTIC_ALG类型[输入]
    *                                                  密钥对应的算法；此处可以是：
    *                                                                                【TEID_ALG_SM1_16
    *                                                                                  TEID_ALG_SSF33
    *                                                                                  TEID_ALG_DES
    *                                                                                  TEID_ALG_TDES
    *                                                                                  TEID_ALG_TDES_192
    *                                                                                 】;
    *            pInData      ArrayList <Byte>类型[输入]    待解密的密文
    *            pData ArrayList <Byte>类型[输出]    解密后明文
    * 解密数据
    */
    @Override public final long decryptData(int pKeyIndex, Constants.TEID_SYMMERTIC_MODE mode, ArrayList <Byte> pKeyValue, Constants.TEID_SYMMERTIC_ALG algorithms,ArrayList<Byte> pInData, ArrayList <Byte> pData) {
        // Takes the same path as encryptData with isEncrypt false; pKeyValue fills cipherData's IV
        // argument.
        return this.cipherData(false, algorithms, pKeyIndex, mode, pKeyValue, pInData, pData);
    }
     /* 功能: 直接将密文发送到芯片中解密，由芯片内原生算法进行解密
     *
     */
    @Override public final long asymmetricDecrypt(Constants.TEID_ASYMMERTIC_ALG eAlg, int pKeyIndex, ArrayList <Byte> pInData,ArrayList <Byte> pData) {
        if (this.channel == null) {
            this.lastError = 0xE0130019L;
            return this.lastError;
        }
        ApduBuffer abApduBuf = new ApduBuffer(this.APDU_BUFFERLENGTH, ApduBuffer.CardType.EID_SMART_CARD);
        this.lastError = 0xE0100001L;
        //检查密钥索引是否有错
        if (!this.checkAsymKeyIndex(pKeyIndex)) {
            return this.lastError;
        }
        byte[] apdu_Header = new byte[4];
        apdu_Header[0] = 0x00;
        apdu_Header[1] = 0x00;
        apdu_Header[2] = 0x00;
        apdu_Header[3] = 0x00;
        ArrayList<Byte> apdu_Content = new ArrayList<Byte>();
        // Decryption uses INS 48 with P1 40 and P2 set to 0, 1 or 2 for RSA 1024, 1280 or 2048,
        // and INS 4E for SM2. The key tag is C2, where encryption uses C0.
        switch (eAlg) {
            case TEID_ALG_RSA1024:
                if(pInData.size()!=128){ this.lastError = 0xE0100006L; return this.lastError; }  //0xE0100006
                apdu_Header[0] = (byte)(0x80);
                apdu_Header[1] = (byte)(0x48);
                apdu_Header[2] = (byte)(0x40);
                apdu_Header[3] = (byte)(0x00);
                apdu_Content.add((byte)0xC2);//0xC2
                apdu_Content.add((byte)0x02);//0x02
                apdu_Content.add((byte)((pKeyIndex >> 8) & 0xff));
                apdu_Content.add((byte)(pKeyIndex &0xff));
                apdu_Content.add((byte)0xC1);
                apdu_Content.add((byte)0x81);
                apdu_Content.add((byte)0x80);
                break;
            case TEID_ALG_RSA1280:
                if(pInData.size()!=160){ this.lastError = 0xE0100006L; return this.lastError; }  //0xE0100006
                apdu_Header[0] = (byte)(0x80);
                apdu_Header[1] = (byte)(0x48);
                apdu_Header[2] = (byte)(0x40);
                apdu_Header[3] = (byte)(0x01);
                apdu_Content.add((byte)0xC2);//0xC2
                apdu_Content.add((byte)0x02);//0x02
                apdu_Content.add((byte)((pKeyIndex >> 8) & 0xff));
                apdu_Content.add((byte)(pKeyIndex &0xff));
                apdu_Content.add((byte)0xC1);
                apdu_Content.add((byte)0x81);
                apdu_Content.add((byte)0xA0);
                break;
            case TEID_ALG_RSA2048:
                if(pInData.size()!=256){ this.lastError = 0xE0100006L; return this.lastError; }  //0xE0100006
                apdu_Header[0] = (byte)(0x80);
                apdu_Header[1] = (byte)(0x48);
                apdu_Header[2] = (byte)(0x40);
                apdu_Header[3] = (byte)(0x02);
                apdu_Content.add((byte)0xC2);//0xC2
                apdu_Content.add((byte)0x02);//0x02
                apdu_Content.add((byte)((pKeyIndex >> 8) & 0xff));
                apdu_Content.add((byte)(pKeyIndex &0xff));
                apdu_Content.add((byte)0xC1);
                apdu_Content.add((byte)0x82);
                apdu_Content.add((byte)0x01);
                apdu_Content.add((byte)0x00);
                break;
            case TEID_ALG_SM2:
                // SM2 input must be 32 bytes here, and its length is written as 82 00 20.
                if(pInData.size()!=32){ this.lastError = 0xE0100006L; return this.lastError; }  //0xE0100006
                apdu_Header[0] = (byte)(0x80);
                apdu_Header[1] = (byte)(0x4E);
                apdu_Header[2] = (byte)(0x00);
                apdu_Header[3] = (byte)(0x00);
                apdu_Content.add((byte)0xc2);
                apdu_Content.add((byte)0x02);
                apdu_Content.add((byte)((pKeyIndex >> 8) & 0xff));
                apdu_Content.add((byte)(pKeyIndex &0xff));
                apdu_Content.add((byte)0xc1);
                apdu_Content.add((byte)0x82);
                apdu_Content.add((byte)0x00);
                apdu_Content.add((byte)(32  &0xff));
                break;
            default:
                this.lastError = 0xE0100007L;
                return this.lastError;
        }
        apdu_Content.addAll(pInData);
        // Lc covers the tag bytes plus the input; RSA1280 gives 4 + 3 + 160 = 167.
        ArrayList<Byte> lc = ByteUtil.intToByteList(apdu_Content.size(), this.lc_bytes);		//apdu_Content.size()是表示内容的长度
        abApduBuf.writeHeaderApdu(apdu_Header,lc,apdu_Content);
        ByteResult outdata = new ByteResult();
        ByteResult sw = new ByteResult();
        this.lastError = this.channel.SendApdu(abApduBuf.getBuffer(),outdata,sw);
        if(0 != this.lastError){
            return this.lastError;
        }
        int nCode = ByteUtil.bytesToUnsignedShort(sw.arrData);
        if (nCode != 0x9000) {      //0x9000 是代表成功，除了这个其他都是命令执行失败
            return this.lastError = 0xE0100000L | nCode;
        }
        else{
            // Reply bytes are appended to pData after any existing contents.
            for(int i = 0;i < outdata.arrData.length;i ++){
                pData.add(outdata.arrData[i]);
            }
        }
           this.lastError = 0;
           return this.lastError;
    }

     /* 功能: 选择目录
     *
     */
    @Override public final long selectFileList(boolean bIsHightSecurity) {
        // The paths come from the shared fileInfo.files list. Each entry's data holds the name
        // bytes sent by SELECT by name (mode 0x04).
        ArrayList<FileInfo.FileItem> path = this.fileInfo.files;
        int dfPathSize = path.size();
        //非高安全模式下先尝试选择0x4000文件，失败时才逐个选择目录
        boolean bSelectFailed = !bIsHightSecurity && this.selectFileById(0x4000) != 0;
        long dwStatus = 0;
        if(bSelectFailed == true || bIsHightSecurity == true){
            // The first pass selects entries in order and stops at the first failure, so dwStatus
            // stays zero only if every entry was selected.
            for(int i = 0;i < dfPathSize;i ++){
                dwStatus = this.selectFile((byte)0x04, 0,path.get(i).data );
                if (0 == dwStatus) continue;
                else break;
            }
            // An empty path list counts as success.
            if(dfPathSize == 0){
                return 0;
            }else{
                if (dwStatus != 0) {
                    boolean bSelected = false;
                    // After a failure, a second pass starts from the first entry. It skips entries
                    // with null or empty data and returns the first failure. If no entry has data,
                    // the failing status from the first pass is returned.
                    for(int i = 0;i < dfPathSize;i ++){
                        if(path.get(i).data != null && path.get(i).data.size() != 0){
                            dwStatus = this.selectFile((byte)0x04, 0,path.get(i).data);
                            if(0 != dwStatus){
                                return dwStatus;
                            }
                            bSelected = true;
                        }
                    }
                    if (!bSelected) {
                        return dwStatus;
                    }
                }
            }
        }
        return 0;
    }
}
