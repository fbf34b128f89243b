/*
 * Wraps a smart-card API in three stateful streaming operations (digesting, signing and signature
 * verification), plus direct pass-throughs for the card session, PIN handling, random numbers,
 * certificates and card data. The capability record from getAbility drives every algorithm choice:
 * its hash flags give the supported digests, and its asymmetric algorithm type gives the signature
 * algorithms and the key container identifier. Signing digests data locally, puts a fixed prefix
 * before a SHA-1 or SHA-256 digest and hands the result to the card's private-key call.
 * Verification recomputes the digest and either compares it with the card's public-key output or
 * passes digest and signature to the card for SM2. Each flow must run init, then one or more
 * non-empty update calls, then its final call, and boolean flags reject calls made out of order.
 * The three flows share the hashAlg field and the hasher objects, so only one flow can be in
 * progress on an instance at a time.
 */
package cn.telvotec.card;

import cn.telvotec.card.types.AlgorithmId;
import cn.telvotec.card.types.CertRef;
import cn.telvotec.card.types.CryptoUsage;
import cn.telvotec.card.types.FileSystemVer;
import cn.telvotec.card.types.HashItemFlag;
import cn.telvotec.card.types.PinReference;
import cn.telvotec.card.types.UserAsymAlgType;
import cn.telvotec.apdu.Logger;
import cn.telvotec.apdu.digest.Sm3Hash;
import cn.telvotec.apdu.digest.Sha1Digest;
import cn.telvotec.apdu.digest.Sha256Digest;
import cn.telvotec.apdu.digest.Sm3Digest;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.AppInfo;
import cn.telvotec.defines.BoolResult;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.CertInfo;
import cn.telvotec.defines.FinancialCardInfo;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.HashAlgList;
import cn.telvotec.defines.HashDataFrom;
import cn.telvotec.defines.HashResult;
import cn.telvotec.defines.PinLenRange;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.RandomLen;
import cn.telvotec.defines.SignAlg;
import cn.telvotec.defines.SignAlgInfo;
import cn.telvotec.defines.SignAlgList;
import cn.telvotec.defines.SignResult;
import cn.telvotec.defines.StringResult;
import cn.telvotec.reader.CardReader;

import java.util.ArrayList;
import java.util.Arrays;

/**
* 证书签名，公钥密码、摘要计算
*/
public class CardSigner {

    /**
     * Fixed 15-byte block placed before the 20-byte SHA-1 digest when signing, giving 35 bytes.
     * verifySign compares it against the first 15 bytes of the card's public-key result.
     */
    private static final byte[] sha1Prefix;
    /**
     * Fixed 19-byte block placed before the 32-byte SHA-256 digest, giving the 51-byte input that
     * signFinal sends and verifySign expects back from the card.
     */
    private static final byte[] sha256Prefix;
    /**
     * Each CardSigner builds its own card API object in the constructor, and every card call in
     * the class goes through it.
     */
    private EidCardApi cardApi = null;
    /**
     * Digest algorithm of whichever flow was started last. initHash, initSign and initVerify each
     * overwrite it, and every update and final method branches on it, so starting one flow while
     * another is open changes how the open one finishes.
     */
    private HashAlg hashAlg = HashAlg.TEID_ALG_AUTO;
    /**
     * Consulted only by the digest flow. EXTERNAL_AND_CARD sends data to the card's hash commands,
     * and any other value uses the local hashers.
     */
    private HashDataFrom hashDataFrom = HashDataFrom.EXTERNAL;
    /**
     * Holds the most recent chunk given to updateHash in card mode. Each new chunk first flushes
     * the held one to the card, and hashFinal passes the last held chunk to the card's final call.
     */
    private byte[] externalData = null;
    /**
     * hashReady is set by a successful initHash and gates updateHash. hashFinished is set only by
     * an accepted non-empty update and gates hashFinal.
     */
    private boolean hashReady = false;
    private boolean hashFinished = false;
    /**
     * Set by initSign once the hasher is prepared, and required by updateSign. signFinished is set
     * by updateSign and required by signFinal.
     */
    private boolean signReady = false;
    private boolean signFinished = false;
    /**
     * Set by initVerify only when a digest was chosen and started. verifyFinished is set by
     * updateVerify and required by verifySign.
     */
    private boolean verifyReady = false;
    private boolean verifyFinished = false;
    /**
     * Signature handed to initVerify, kept by reference until verifySign reads it.
     * resetVerifyState sets it back to null.
     */
    private SignResult signResult = null;
    /**
     * These three hasher objects are reused by the digest, sign and verify flows. Each init call
     * restarts the hasher it selects, and a final call consumes the accumulated state.
     */
    private Sha1Digest sha1Hasher = new Sha1Digest();
    private Sha256Digest sha256Hasher = new Sha256Digest();
    private Sm3Digest sm3Hasher = new Sm3Digest();

    static {

        CardSigner.class.getName();

        // Built byte by byte in the static initializer. Both arrays are fixed for the life of the
        // class and are only read afterwards.
        sha1Prefix = new byte[15];
        sha1Prefix[0] = 0x30;
        sha1Prefix[1] = 0x21;
        sha1Prefix[2] = 0x30;
        sha1Prefix[3] = 0x09;
        sha1Prefix[4] = 0x06;
        sha1Prefix[5] = 0x05;
        sha1Prefix[6] = 0x2b;
        sha1Prefix[7] = 0x0e;
        sha1Prefix[8] = 0x03;
        sha1Prefix[9] = 0x02;
        sha1Prefix[10] = 0x1a;
        sha1Prefix[11] = 0x05;
        sha1Prefix[12] = 0x00;
        sha1Prefix[13] = 0x04;
        sha1Prefix[14] = 0x14;

        // Unlike the SHA-1 block, this one ends with a length byte matching a 32-byte digest, so
        // signFinal and verifySign check for 19 + 32 = 51 bytes.
        sha256Prefix = new byte[19];
        sha256Prefix[0] = 0x30;
        sha256Prefix[1] = 0x31;
        sha256Prefix[2] = 0x30;
        sha256Prefix[3] = 0x0d;
        sha256Prefix[4] = 0x06;
        sha256Prefix[5] = 0x09;
        //2.16.840.1.101.3.4.2.1:
        sha256Prefix[6] = 0x60;
        sha256Prefix[7] = (byte)0x86;
        sha256Prefix[8] = 0x48;
        sha256Prefix[9] = 0x01;
        sha256Prefix[10] = 0x65;
        sha256Prefix[11] = 0x03;
        sha256Prefix[12] = 0x04;
        sha256Prefix[13] = 0x02;
        sha256Prefix[14] = 0x01;
        sha256Prefix[15] = 0x05;
        sha256Prefix[16] = 0x00;
        sha256Prefix[17] = 0x04;
        sha256Prefix[18] = 0x20;

    }

    /**
     * Creates the card API but does not open it (initialize performs the open), and clears all
     * three flow states so that every update and final call is rejected until its init succeeds.
     */
    public CardSigner() {
        cardApi = new EidCardApi();
        resetHashState();
        resetSignState();
        resetVerifyState();
    }

    /**
     * Returns the size, in bytes, of the signature buffer that signFinal allocates: 128 for
     * TEID_ALG_RSA1024, 64 for TEID_ALG_SM2, and 128 for any other id because of the initial
     * value.
     */
    private static int getSignKeyBits(AlgorithmId algorithmId) {
        int bytes = 128;

        switch (algorithmId) {
            case TEID_ALG_RSA1024: {
                bytes = 128;
                break;
            }
            case TEID_ALG_SM2: {
                bytes = 64;
                break;
            }
            default:
                break;
        }

        return bytes;
    }

    /**
     * Digest length in bytes: 20 for SHA-1, 32 for SHA-256 and SM3, and 0 for anything else,
     * including TEID_ALG_AUTO. hashFinal and signFinal size their output arrays from it.
     */
    private static int getHashLength(HashAlg alg) {
        int length = 0;

        switch (alg) {
            case TEID_ALG_SHA1: {
                length = 20;
                break;
            }
            case TEID_ALG_SHA256:
            case TEID_ALG_SM3:
                length = 32;
            default:
                break;
        }

        return length;
    }

    // 计算 SM2 的 Z 值：ENTL || ID || a || b || xG || yG || 公钥
    private long computeSm2Z(AbilityInfo abilityInfo, ByteResult outputResult) {
        // Builds the byte string described above and returns its SM3 hash in
        // outputResult.data. Callers feed that result into the SM3 hasher before any message data.
        // Returns 3759407109 when outputResult, abilityInfo or its idCarrier is null.
        long retValue = 0;
        // Only idCarrier is taken from the passed-in record. The container id for the public key
        // comes from a separate getAbility call below.
        if (outputResult == null || abilityInfo == null || abilityInfo.idCarrier == null) {
            retValue = 3759407109L;
        } else {
            // Four fixed 32-byte blocks, copied in order after the identifier and before the
            // public key.
            byte[] data98 = {
                (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xfe, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
                (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
                (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, 0x00, 0x00, 0x00, 0x00,
                (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xfc
            };
            byte[] data133 = {
                0x28, (byte)0xe9, (byte)0xfa, (byte)0x9e, (byte)0x9d, (byte)0x9f, 0x5e, 0x34, 0x4d, 0x5a, (byte)0x9e, 0x4b, (byte)0xcf,
                0x65, 0x09, (byte)0xa7, (byte)0xf3, (byte)0x97, (byte)0x89, (byte)0xf5, 0x15, (byte)0xab, (byte)0x8f, (byte)0x92, (byte)0xdd,
                (byte)0xbc, (byte)0xbd, 0x41, 0x4d, (byte)0x94, 0x0e, (byte)0x93
            };
            byte[] data165 = {
                0x32, (byte)0xc4, (byte)0xae, 0x2c, 0x1f, 0x19, (byte)0x81, 0x19,
                0x5f, (byte)0x99, 0x04, 0x46, 0x6a, 0x39, (byte)0xc9, (byte)0x94,
                (byte)0x8f, (byte)0xe3, 0x0b, (byte)0xbf, (byte)0xf2, 0x66, 0x0b, (byte)0xe1, 0x71, 0x5a,
                0x45, (byte)0x89, 0x33, 0x4c, 0x74, (byte)0xc7
            };
            byte[] data194 = {
                (byte)0xbc, 0x37, 0x36, (byte)0xa2, (byte)0xf4, (byte)0xf6, 0x77, (byte)0x9c, 0x59,
                (byte)0xbd, (byte)0xce, (byte)0xe3, 0x6b, 0x69, 0x21, 0x53,
                (byte)0xd0, (byte)0xa9, (byte)0x87, 0x7c, (byte)0xc6, 0x2a,
                0x47, 0x40, 0x02, (byte)0xdf, 0x32, (byte)0xe5, 0x21, 0x39, (byte)0xf0, (byte)0xa0
            };
            // The identifier bytes come from the capability record. Their length sets both the
            // two-byte bit-length header and the buffer size.
            byte[] ct = abilityInfo.idCarrier;
            // Bit length of the identifier, stored big-endian in the first two bytes. Example: a
            // 16-byte idCarrier gives 128, so zInput[0] = 0 and zInput[1] = 0x80. An identifier of
            // 8192 bytes or more overflows the two-byte field.
            int keyLenBit = ct.length * 8;
            // Total size is 2 + idLength + 4 × 32 + 64. For a 16-byte identifier that is 2 + 16 +
            // 128 + 64 = 210 bytes, with the public key at offset 146.
            byte[] zInput = new byte[2 + ct.length + 32 + 32 + 32 + 32 + 64];
            Arrays.fill(zInput, (byte) 0);

            //ID 长度（位）
            zInput[0] = (byte) (keyLenBit >> 8);
            zInput[1] = (byte) (keyLenBit);
            //1.ct
            System.arraycopy(ct, 0, zInput, 2, ct.length);
            //2.data98 32
            System.arraycopy(data98, 0, zInput, 2 + ct.length, data98.length);
            //3.data133 32
            System.arraycopy(data133, 0, zInput, 2 + ct.length + 32, data133.length);
            //4.data165 32
            System.arraycopy(data165, 0, zInput, 2 + ct.length + 32 + 32, data165.length);
            //5.data194 32
            System.arraycopy(data194, 0, zInput, 2 + ct.length + 32 + 32 + 32, data194.length);
            //6.公钥 64
            CertRef cra = new CertRef();
            // The reference fields start null, and readPublicKey is expected to fill in sm2Key,
            // which is read below.
            cra.publicKey = null;
            cra.modulus = null;
            cra.exponent = null;
            // Any exception from the capability query or the key read becomes 3759407105. Non-zero
            // card codes are returned unchanged, and outputResult is left untouched in both cases.
            try {
                AbilityInfo info = new AbilityInfo();
                retValue = getAbility(info);
                if (0 == retValue) {
                    byte[] containerIdBytes = getContainerId(info);
                    if (containerIdBytes == null) {
                        // Same missing-container code the public methods return when the algorithm
                        // type matches none of the known values.
                        retValue = 3759407139L;
                    } else {
                        retValue = cardApi.readPublicKey(containerIdBytes, CryptoUsage.TEID_SIGN, cra, 0);
                    }
                }
                if (0 != retValue) {
                    return retValue;
                }
            } catch (Exception ex) {
                retValue = 3759407105L;
                return retValue;
            }
            // Only the first 64 bytes of cra.sm2Key are copied, into the tail of the buffer.
            System.arraycopy(cra.sm2Key, 0, zInput, 2 + ct.length + 32 + 32 + 32 + 32, 64);
            // Preset so that an exception from Sm3Hash.digest leaves the error code in place
            // instead of success.
            retValue = 3759407109L;
            try {
                // The one-shot SM3 hash of the whole buffer becomes the prefix value that initSign
                // and initVerify feed into sm3Hasher before any message data.
                byte[] result = Sm3Hash.digest(zInput);
                outputResult.data = result;
                retValue = 0L;
            } catch (Exception ex) {
                retValue = 3759407109L;
            }
        }
        return retValue;
    }

    /**
     * Fills selectedAlgList with usable digests, and callers take element 0. An explicit
     * preference succeeds only if the card lists that digest, and otherwise returns 3759407169.
     * TEID_ALG_AUTO derives the digests from the card's signature algorithms. Example: a card
     * listing SHA-1 and SHA-256 but not SM3, with both RSA signature algorithms, first collects
     * [SHA1, SHA256], and the later rule reduces it to [SHA1]. An SM2 card with the SM3 flag gives
     * [SM3]. The list is appended to, not cleared.
     */
    private long resolveHashAlg(HashAlg preferredHashAlg, HashAlgList selectedAlgList) {
        long retValue = 0;
        HashAlgList supportedHashAlgList = new HashAlgList();
        // Also fails when the output list would be empty (3759407177) or the capability query
        // fails. That code is returned as is.
        retValue = getSupportedHashAlgs(supportedHashAlgList);
        if (0 == retValue) {
            boolean supportSha1 = false;
            boolean supportSha256 = false;
            boolean supportSm3 = false;
            for (HashAlg hashAlgElement : supportedHashAlgList.algList) {
                if (hashAlgElement == HashAlg.TEID_ALG_SHA1) {
                    supportSha1 = true;
                    continue;
                }
                if (hashAlgElement == HashAlg.TEID_ALG_SHA256) {
                    supportSha256 = true;
                    continue;
                }
                if (hashAlgElement == HashAlg.TEID_ALG_SM3) {
                    supportSm3 = true;
                }

            }
            // Reached only if the card listed hash flags other than these three.
            if (supportSha1 == false && supportSha256 == false && supportSm3 == false) {
                retValue = 3759407169L;
            } else {
                if (selectedAlgList.algList == null) {
                    // Callers pass a fresh HashAlgList, so the list is created here before the
                    // first add.
                    selectedAlgList.algList = new ArrayList<>();
                }
                if (preferredHashAlg != HashAlg.TEID_ALG_AUTO) {
                    if (preferredHashAlg == HashAlg.TEID_ALG_SHA1 && supportSha1 == true
                        || preferredHashAlg == HashAlg.TEID_ALG_SHA256 && supportSha256 == true
                        || preferredHashAlg == HashAlg.TEID_ALG_SM3 && supportSm3 == true) {
                        selectedAlgList.algList.add(preferredHashAlg);
                        retValue = 0;
                    } else {
                        retValue = 3759407169L;
                    }
                } else {
                    // In automatic mode the choice follows the signature algorithms the card
                    // offers, which depend on its asymmetric algorithm type and hash flags.
                    SignAlgList supportedSignAlgList = new SignAlgList();
                    retValue = getSignAlgs(supportedSignAlgList);
                    if (0 == retValue) {
                        HashAlg hashAlg;
                        for (SignAlg signAlgElement : supportedSignAlgList.algList) {
                            if (signAlgElement == SignAlg.TEID_ALG_SHA1_WITH_RSA && supportSha1 == true) {
                                hashAlg = HashAlg.TEID_ALG_SHA1;
                                selectedAlgList.algList.add(hashAlg);
                            }
                            if (signAlgElement == SignAlg.TEID_ALG_SHA256_WITH_RSA && supportSha256 == true) {
                                hashAlg = HashAlg.TEID_ALG_SHA256;
                                selectedAlgList.algList.add(hashAlg);
                            }
                            if (signAlgElement == SignAlg.TEID_ALG_SM3_WITH_SM2 && supportSm3 == true) {
                                hashAlg = HashAlg.TEID_ALG_SM3;
                                selectedAlgList.algList.add(hashAlg);
                            }
                        }
                        // When both SHA digests are available and SM3 is not, the list is replaced
                        // by SHA-1 alone, whatever order the loop produced.
                        if (supportSha1 && supportSha256 && supportSm3 == false) {
                            selectedAlgList.algList.clear();
                            hashAlg = HashAlg.TEID_ALG_SHA1;
                            selectedAlgList.algList.add(hashAlg);
                        }
                        retValue = 0;
                    }
                }
            }
        }
        return retValue;
    }

    /**
     * Maps the card's asymmetric algorithm type, and for SM2 its file-system version, to one of
     * two fixed container identifiers, encoded with the platform default charset. Default and RSA
     * types, and SM2 on file system 101, share the first identifier, and SM2 on other versions
     * uses the second. Any other type returns null, which every caller turns into 3759407139.
     */
    private static byte[] getContainerId(AbilityInfo abilityInfo) {
        byte[] containerIdBytes = null;
        if (UserAsymAlgType.TEID_USER_ASYM_ALG_DEFAULT.getValue() == abilityInfo.shUserAsymAlgType
            || UserAsymAlgType.TEID_USER_ASYM_ALG_RSA.getValue() == abilityInfo.shUserAsymAlgType) {
            containerIdBytes = "{4A7A26B1-ABA5-48ef-8B6A-24A4BA42E787}".getBytes();
        } else if (UserAsymAlgType.TEID_USER_ASYM_ALG_SM2.getValue() == abilityInfo.shUserAsymAlgType) {
            if (FileSystemVer.TEID_FS_101.getValue() == abilityInfo.shFileSystemVer) {
                containerIdBytes = "{4A7A26B1-ABA5-48ef-8B6A-24A4BA42E787}".getBytes();
            } else {
                containerIdBytes = "{A677D82B-35F5-4094-BC41-883EC0F67D79}".getBytes();
            }
        }
        return containerIdBytes;
    }

    /**
     * Returns the digest flow to its initial state. hashFinal calls it only on success, so an
     * early failure leaves the flow open.
     */
    private void resetHashState() {
        hashDataFrom = HashDataFrom.EXTERNAL;
        externalData = null;
        hashReady = false;
        hashFinished = false;
    }

    /**
     * Clears both sign flags. The hasher is not restarted here, and initSign does that.
     */
    private void resetSignState() {
        signReady = false;
        signFinished = false;
    }

    /**
     * Also drops the stored signature reference, so a second verifySign without a new initVerify
     * is rejected by the verifyFinished check.
     */
    private void resetVerifyState() {
        verifyReady = false;
        verifyFinished = false;
        signResult = null;
    }

    /**
    * 关闭与智能卡的当前会话。
    * @return 错误码 该设备无法初始化则返回错误码. 成功则返回 TEID_SUCCESS.
    */
    public final long closeCard() {
        // Pass-through with no authorization check and no change to the stream state held by this
        // instance.
        return cardApi.close(0);
    }

    /**
    * 获取智能卡的功能信息。
    * @param outputAbilityInfo 输出参数，信息包含智能卡功能的对象。
    * @return 错误码 成功返回TEID_SUCCESS，否则返回错误码。
    * @brief 该函数将获取智能卡的功能信息。
    */
    public final long getAbility(AbilityInfo outputAbilityInfo) {
        // Every algorithm-selection and container lookup in this class calls this, so each of them
        // queries the card again instead of caching the record.
        return cardApi.queryAbility(outputAbilityInfo);
    }

    /**
    * 选择智能卡的应用程序。
    * @param inputAppInfo 待操作的应用程序信息。
    * @return 错误码 成功返回TEID_SUCCESS，否则返回错误码。
    */
    public final long selectApp(AppInfo inputAppInfo) {
        // Pass-through to the card API. The streaming state here is not reset when a different
        // application is selected.
        return cardApi.selectApp(inputAppInfo);
    }

    /**
    * 检查智能卡是否插入。
    * @param outputBoolResult 输出参数，包含智能卡是否插入的信息对象。
    * @return 错误码 成功返回TEID_SUCCESS，否则返回错误码。
    * @brief 该函数将决定智能卡设备是否插入。
    */
    public final long checkStatus(BoolResult outputBoolResult) {
        // Fills outputBoolResult through the card API. No authorization check is made here.
        return cardApi.checkStatus(outputBoolResult);
    }

    /**
    * 从智能卡读取密钥容器的签名证书。
    * @param outputByteResult 输出参数，证书数据。
    * @return 错误码 成功返回TEID_SUCCESS，否则返回错误码。
    */
    public final long readCertificate(ByteResult outputByteResult) {
        // The container lookup works the same way in parseCertificate, signFinal and verifySign. It
        // queries the ability, maps it to a container id, and fails with 3759407139 when nothing
        // matches.
        AbilityInfo abilityInfo = new AbilityInfo();
        // The record decides both the container identifier and, through its algorithm type, which
        // certificate store readCertificate is pointed at.
        long retValue = getAbility(abilityInfo);
        if (0 == retValue) {
            byte[] containerIdBytes = getContainerId(abilityInfo);
            if (containerIdBytes == null) {
                retValue = 3759407139L;
            } else {
                // Always reads the signing-usage certificate of the chosen container.
                retValue = cardApi.readCertificate(containerIdBytes, CryptoUsage.TEID_SIGN, outputByteResult, 0);
            }
        }
        return retValue;
    }

    /**
    * 从智能卡获取证书并分析其内容
    * @param detailedCertInfo 证书信息
    * @return 错误码 成功返回TEID_SUCCESS，否则返回错误码。
    */
    public final long parseCertificate(CertInfo detailedCertInfo) {
        AbilityInfo abilityInfo = new AbilityInfo();
        long retValue = getAbility(abilityInfo);
        if (0 == retValue) {
            byte[] containerIdBytes = getContainerId(abilityInfo);
            if (containerIdBytes == null) {
                retValue = 3759407139L;
            } else {
                // Same container lookup as readCertificate, with parsing done by the card API into
                // detailedCertInfo.
                retValue = cardApi.parseCertificate(containerIdBytes, CryptoUsage.TEID_SIGN, detailedCertInfo);
            }
        }
        return retValue;
    }

    /**
    * 通用智能卡中金融层读卡。
    * @param outputFinancialCardInfo 包含从设备读取的所有信息的信息对象。
    * @return 错误码 成功返回TEID_SUCCESS，否则返回错误码。
    */
    public final long readFinancialCard(FinancialCardInfo outputFinancialCardInfo) {
        // Direct pass-through. It does not need a container lookup and makes no authorization
        // check.
        return cardApi.readFinancialCard(outputFinancialCardInfo);
    }

    /**
    * 初始化摘要计算。
    * @param preferredHashAlg 摘要实现算法
    * @param hashDataFrom 摘要数据来源
    * @return 错误码 成功返回TEID_SUCCESS，否则返回错误码。
    */
    public final long initHash(HashAlg preferredHashAlg, HashDataFrom hashDataFrom) {
        long retValue;
        do {
            // On failure the code is returned before resetHashState, so a rejected call leaves any
            // digest already in progress untouched.
            retValue = cardApi.checkAuthorized();
            if (0 != retValue) {
                break;
            }
            // Clearing first means every later failure leaves the digest flow closed (hashReady
            // false), so updateHash returns 3759407171 until a new init succeeds.
            resetHashState();
            if (preferredHashAlg == null || hashDataFrom == null) {
                retValue = 3759407109L;
                break;
            }
            boolean supportHashAlg = false;
            // Only these four values pass. Any other enum constant is rejected as a bad argument
            // before the card is asked.
            if (HashAlg.TEID_ALG_AUTO == preferredHashAlg
                || HashAlg.TEID_ALG_SHA1 == preferredHashAlg
                || HashAlg.TEID_ALG_SHA256 == preferredHashAlg
                || HashAlg.TEID_ALG_SM3 == preferredHashAlg) {
                supportHashAlg = true;
            }
            if (supportHashAlg == false) {
                retValue = 3759407109L;
                break;
            }
            HashAlgList selectedAlgList = new HashAlgList();
            // For TEID_ALG_AUTO the card's signature algorithms pick the digest. For an explicit
            // value the card must list it or 3759407169 is returned.
            retValue = resolveHashAlg(preferredHashAlg, selectedAlgList);
            if (0 != retValue) {
                break;
            }
            // The first entry is taken. With AUTO and two SHA options, resolveHashAlg has already
            // reduced the list to SHA-1.
            hashAlg = selectedAlgList.algList.get(0);
            this.hashDataFrom = hashDataFrom;
            // In card mode the digest runs on the card. externalData starts empty so the first
            // updateHash stores its chunk without sending anything.
            if (HashDataFrom.EXTERNAL_AND_CARD == this.hashDataFrom) {
                externalData = null;
                // Starts the card-side digest. A non-zero card code leaves hashReady false and is
                // returned unchanged.
                retValue = cardApi.hashInit(hashAlg, 0x3000);
                if (0 != retValue) {
                    break;
                }
                hashReady = true;
            } else {
                // Local mode restarts the selected hasher. For SHA-1 and SHA-256 readiness follows
                // the init result, while SM3 init returns nothing and is treated as ready.
                if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
                    hashReady = sha1Hasher.init();
                } else if (HashAlg.TEID_ALG_SHA256 == hashAlg) {
                    hashReady = sha256Hasher.init();
                } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
                    sm3Hasher.init();
                    hashReady = true;
                }
            }
            retValue = 0L;
        } while (false);
        return retValue;
    }

    /**
    * 检索设备实现的哈希算法列表。
    * @param outputHashAlgList 输出参数，用于存储哈希算法的容器。
    * @return 错误码 成功返回TEID_SUCCESS，否则返回错误码。
    * @brief 该功能将检索该设备实现的哈希算法列表。
    */
    public final long getSupportedHashAlgs(HashAlgList outputHashAlgList) {
        long retValue;
        do {
            // A null output object is rejected with 3759407109 before the card is queried.
            if (outputHashAlgList == null) {
                retValue = 3759407109L;
                break;
            }
            AbilityInfo abilityInfo = new AbilityInfo();
            retValue = getAbility(abilityInfo);
            if (0 != retValue) {
                break;
            }
            // Clearing an existing list lets a caller reuse one output object without collecting
            // duplicates from earlier calls.
            if (outputHashAlgList.algList != null) {
                outputHashAlgList.algList.clear();
            } else {
                outputHashAlgList.algList = new ArrayList<>();
            }
            // Each digest is listed when all of its flag bits are set in hashItems. The order is
            // fixed as SHA-1, SHA-256, SM3, and resolveHashAlg and callers taking element 0 depend
            // on it.
            if ((abilityInfo.hashItems & HashItemFlag.TEID_SHA1.getValue()) == HashItemFlag.TEID_SHA1.getValue()) {
                outputHashAlgList.algList.add(HashAlg.TEID_ALG_SHA1);
            }
            if ((abilityInfo.hashItems & HashItemFlag.TEID_SHA256.getValue()) == HashItemFlag.TEID_SHA256.getValue()) {
                outputHashAlgList.algList.add(HashAlg.TEID_ALG_SHA256);
            }
            if ((abilityInfo.hashItems & HashItemFlag.TEID_SM3.getValue()) == HashItemFlag.TEID_SM3.getValue()) {
                outputHashAlgList.algList.add(HashAlg.TEID_ALG_SM3);
            }
            // A card with none of the three flags gets 3759407177, which resolveHashAlg passes on
            // as its own failure.
            if (outputHashAlgList.algList.size() > 0) {
                retValue = 0;
            } else {
                retValue = 3759407177L;
            }
        } while (false);
        return retValue;
    }

    /**
    * 完成摘要计算并输出摘要结果。
    * @param outputHashResult 输出参数，包含摘要结果的信息对象
    * @return 错误码 成功返回TEID_SUCCESS，否则返回错误码。
    */
    public final long hashFinal(HashResult outputHashResult) {
        long retValue;
        do {
            retValue = cardApi.checkAuthorized();
            if (0 != retValue) {
                break;
            }
            // hashFinished becomes true only after an accepted non-empty updateHash, so finishing
            // right after initHash returns 3759407172.
            if (hashFinished == false) {
                retValue = 3759407172L;
                break;
            }
            if (outputHashResult == null) {
                retValue = 3759407109L;
                break;
            }
            int hashLen = 0;
            // SHA-1 gives 20 bytes, and SHA-256 and SM3 give 32. The result records which
            // algorithm produced the digest.
            hashLen = getHashLength(hashAlg);
            outputHashResult.alg = hashAlg;
            if (HashDataFrom.EXTERNAL_AND_CARD == hashDataFrom) {
                // The card returns its digest into a buffer sized for the algorithm, and the last
                // held chunk is sent with this final call rather than through hashUpdate.
                ByteResult hashResult = new ByteResult();
                hashResult.data = new byte[hashLen];
                retValue = cardApi.hashFinal(hashAlg, externalData, hashResult);
                if (0 != retValue) {
                    break;
                }
                outputHashResult.data = new byte[hashLen];
                // Only hashLen bytes are copied, so the caller gets a fresh array of exactly the
                // digest length.
                System.arraycopy(hashResult.data, 0, outputHashResult.data, 0, hashLen);
            } else {

                outputHashResult.data = new byte[hashLen];

                if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
                    // doFinal consumes the hasher. The next digest, sign or verify flow must call
                    // init again before reusing it.
                    byte[] hashValue = sha1Hasher.doFinal();
                    System.arraycopy(hashValue, 0, outputHashResult.data, 0, hashValue.length);
                } else if (HashAlg.TEID_ALG_SHA256 == hashAlg) {
                    byte[] hashValue = sha256Hasher.doFinal();
                    System.arraycopy(hashValue, 0, outputHashResult.data, 0, hashValue.length);
                } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
                    // SM3 writes straight into the caller's 32-byte array, while the SHA hashers
                    // return their own array, which is copied.
                    sm3Hasher.doFinal(outputHashResult.data);
                }
            }
            // Reset only on success, so the digest flow has to be started again with initHash
            // before the next digest.
            resetHashState();
            retValue = 0L;

        } while (false);
        return retValue;
    }

    /**
    * 获取设备中登录密码的最小长度和最大长度。
    * @param outputPinLenRange 输出参数，保存长度信息的容器。
    * @return 错误码 成功返回TEID_SUCCESS，否则返回错误码。
    * @brief 该功能将获取设备登录密码的长度。
    */
    public final long getPinLenRange(PinLenRange outputPinLenRange) {
        // Pass-through. The range comes from the card API and is not checked here.
        return cardApi.getPinLenRange(outputPinLenRange, 0);
    }

    /**
    * 从设备获取随机数。
    * @param randomLen 随机数的长度。
    * @param outputRandomResult 输出参数，大小与输入参数相同的数据缓冲区，用于存储输出数据。
    * @return 错误码 成功返回TEID_SUCCESS，否则返回错误码。
    * @brief 该函数将检索设备的随机数。
    */
    public final long generateRandom(RandomLen randomLen, ByteResult outputRandomResult) {
        // randomLen is passed to the card API unchanged, and the result buffer is filled there.
        return cardApi.generateRandom(randomLen, outputRandomResult, 0);
    }

    /**
    * 初始化签名。
    * @param signAlg 签名算法
    * @param hashDataFrom 签名数据来源
    * @return 错误码 成功返回TEID_SUCCESS，否则返回错误码。
    */
    public final long initSign(SignAlg signAlg, HashDataFrom hashDataFrom) {
        long retValue = 0;
        do {
            // Failure here returns before resetSignState, so an earlier sign flow keeps its flags.
            retValue = cardApi.checkAuthorized();
            if (0 != retValue) {
                break;
            }
            resetSignState();
            // Card-side digesting is rejected for signing. Only locally hashed data can be signed,
            // and the source is checked here but not stored.
            if (signAlg == null || hashDataFrom == null || HashDataFrom.EXTERNAL_AND_CARD == hashDataFrom) {
                retValue = 3759407109L;
                break;
            }
            HashAlgList preferredHashAlgList = new HashAlgList();
            HashAlg preferredHashAlg = HashAlg.TEID_ALG_AUTO;
            // Maps the signature algorithm to its digest. Any other constant keeps TEID_ALG_AUTO,
            // and resolveHashAlg then picks from the card's own signature list.
            switch (signAlg) {
                case TEID_ALG_SHA1_WITH_RSA:
                    preferredHashAlg = HashAlg.TEID_ALG_SHA1;
                    break;
                case TEID_ALG_SHA256_WITH_RSA:
                    preferredHashAlg = HashAlg.TEID_ALG_SHA256;
                    break;
                case TEID_ALG_SM3_WITH_SM2:
                    preferredHashAlg = HashAlg.TEID_ALG_SM3;
                    break;
                default:
                    break;
            }
            if (preferredHashAlgList.algList == null) {
                preferredHashAlgList.algList = new ArrayList<>();
            }
            preferredHashAlgList.algList.add(preferredHashAlg);
            boolean supportSignAlg = true;
            if (supportSignAlg == false) {
                retValue = 0L;
                break;
            }
            HashAlgList selectedAlgList = new HashAlgList();
            // An explicit digest the card does not list fails here with 3759407169, before any
            // hasher is touched.
            retValue = resolveHashAlg(preferredHashAlgList.algList.get(0), selectedAlgList);
            if (0 != retValue) {
                break;
            }
            // Overwrites the shared algorithm field, which also redirects any digest or verify
            // flow that was still open.
            hashAlg = selectedAlgList.algList.get(0);
            // SM2 signing seeds the SM3 digest with the value built by computeSm2Z, so message
            // data passed later is hashed after it.
            if (HashAlg.TEID_ALG_SM3 == hashAlg) {
                // The hasher is restarted before the card is queried. If the query fails,
                // signReady stays false and updateSign refuses data.
                sm3Hasher.init();

                AbilityInfo abilityInfo = new AbilityInfo();
                // The record supplies the identifier bytes used to build the seed. A failed query
                // leaves the SM3 hasher restarted but empty.
                retValue = getAbility(abilityInfo);
                if (0 != retValue) {
                    signReady = false;
                    break;
                }
                ByteResult rs = new ByteResult();
                retValue = computeSm2Z(abilityInfo, rs);
                if (0 != retValue) {
                    signReady = false;
                    break;
                }

                // The seed goes in first, so every updateSign chunk is hashed after it.
                sm3Hasher.update(rs.data);

                signReady = true;
            } else if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
                // The SHA paths get no prefix here. signFinal adds the fixed block to the finished
                // digest instead.
                signReady = sha1Hasher.init();
            } else if (HashAlg.TEID_ALG_SHA256 == hashAlg) {
                signReady = sha256Hasher.init();
            }
            retValue = 0L;
        } while (false);
        return retValue;
    }

    /**
    * 检索签名设备的签名算法和填充方法。
    * @param outputSignAlgInfo 输出参数，保存算法信息和填充信息的容器。
    * @return 错误码 成功返回TEID_SUCCESS，否则返回错误码。
    * @brief 该功能将检索设备的签名算法及其填充方法。
    */
    public final long getSignAlgInfo(SignAlgInfo outputSignAlgInfo) {
        long retValue;
        do {
            // Rejected with 3759407109 when the output holder is null, before any card query.
            if (outputSignAlgInfo == null) {
                retValue = 3759407109L;
                break;
            }
            AbilityInfo abilityInfo = new AbilityInfo();
            retValue = getAbility(abilityInfo);
            if (0 != retValue) {
                break;
            }
            // Only one algorithm is reported. For default or RSA types SHA-1 wins over SHA-256
            // when both flags are set, and SM2 reports SM3 only when its flag is set.
            if (UserAsymAlgType.TEID_USER_ASYM_ALG_DEFAULT.getValue() == abilityInfo.shUserAsymAlgType
                || UserAsymAlgType.TEID_USER_ASYM_ALG_RSA.getValue() == abilityInfo.shUserAsymAlgType) {
                if ((abilityInfo.hashItems & HashItemFlag.TEID_SHA1.getValue()) == HashItemFlag.TEID_SHA1.getValue()) {
                    outputSignAlgInfo.alg = SignAlg.TEID_ALG_SHA1_WITH_RSA;
                    retValue = 0;
                    break;
                } else if ((abilityInfo.hashItems & HashItemFlag.TEID_SHA256.getValue()) == HashItemFlag.TEID_SHA256.getValue()) {
                    outputSignAlgInfo.alg = SignAlg.TEID_ALG_SHA256_WITH_RSA;
                    retValue = 0;
                    break;
                }
            } else if (UserAsymAlgType.TEID_USER_ASYM_ALG_SM2.getValue() == abilityInfo.shUserAsymAlgType) {
                if ((abilityInfo.hashItems & HashItemFlag.TEID_SM3.getValue()) == HashItemFlag.TEID_SM3.getValue()) {
                    outputSignAlgInfo.alg = SignAlg.TEID_ALG_SM3_WITH_SM2;
                    retValue = 0;
                    break;
                }
            }
            // Reached when the type is unknown or the needed hash flag is missing.
            retValue = 3759407184L;
        } while (false);
        return retValue;
    }

    /**
    * 获取设备支持的签名算法列表。
    * @param outputSignAlgList 输出参数，保存签名算法列表的容器。
    * @return 错误码 成功返回TEID_SUCCESS，否则返回错误码。
    */
    public final long getSignAlgs(SignAlgList outputSignAlgList) {
        long retValue;
        do {
            if (outputSignAlgList == null) {
                retValue = 3759407109L;
                break;
            }

            AbilityInfo abilityInfo = new AbilityInfo();
            retValue = getAbility(abilityInfo);
            if (0 != retValue) {
                break;
            }
            // Reusing the output object is fine because the list is cleared first.
            if (outputSignAlgList.algList != null) {
                outputSignAlgList.algList.clear();
            } else {
                outputSignAlgList.algList = new ArrayList<>();
            }
            // For default and RSA types each available SHA digest adds its RSA variant, and an
            // empty result falls through to the failure code below.
            if (UserAsymAlgType.TEID_USER_ASYM_ALG_DEFAULT.getValue() == abilityInfo.shUserAsymAlgType
                || UserAsymAlgType.TEID_USER_ASYM_ALG_RSA.getValue() == abilityInfo.shUserAsymAlgType) {
                if ((abilityInfo.hashItems & HashItemFlag.TEID_SHA1.getValue()) == HashItemFlag.TEID_SHA1.getValue()) {
                    outputSignAlgList.algList.add(SignAlg.TEID_ALG_SHA1_WITH_RSA);
                }
                if ((abilityInfo.hashItems & HashItemFlag.TEID_SHA256.getValue()) == HashItemFlag.TEID_SHA256.getValue()) {
                    outputSignAlgList.algList.add(SignAlg.TEID_ALG_SHA256_WITH_RSA);
                }
                if (outputSignAlgList.algList.size() > 0) {
                    retValue = 0;
                    break;
                }
            } else if (UserAsymAlgType.TEID_USER_ASYM_ALG_SM2.getValue() == abilityInfo.shUserAsymAlgType) {
                if ((abilityInfo.hashItems & HashItemFlag.TEID_SM3.getValue()) == HashItemFlag.TEID_SM3.getValue()) {
                    outputSignAlgList.algList.add(SignAlg.TEID_ALG_SM3_WITH_SM2);
                    retValue = 0;
                    break;
                }
            }
            // 3759407184 is returned both for unknown algorithm types and for a known type without
            // a matching hash flag.
            retValue = 3759407184L;
        } while (false);
        return retValue;
    }

    /**
    * 使用签名设备的私钥对数据进行签名
    * @param outputSignResult 输出参数，接收签名结果的输出对象
    * @return 错误码 成功返回TEID_SUCCESS，否则返回错误码。
    */
    public final long signFinal(SignResult outputSignResult) {
        // Finishes the sign flow that initSign started and updateSign fed.
        long retValue;
        do {
            retValue = cardApi.checkAuthorized();
            if (0 != retValue) {
                break;
            }
            // Only updateSign with non-empty data sets signFinished.
            if (signFinished == false) {
                retValue = 3759407174L;
                break;
            }
            // Checked before any hasher is finished, so a null output object keeps the flow open
            // for another attempt.
            if (outputSignResult == null) {
                retValue = 3759407109L;
                break;
            }
            AlgorithmId containerAlg = null;
            HashResult hashResult = new HashResult();
            // Each branch finishes the hasher selected by initSign and builds the exact input for
            // the card. SHA-1 gives 15 + 20 = 35 bytes, SHA-256 gives 19 + 32 = 51 bytes, and SM3
            // gives the bare 32-byte digest.
            if (HashAlg.TEID_ALG_SHA1 == hashAlg) {

                byte[] hashValue = sha1Hasher.doFinal();

                Logger.logBytes("signFinal - hashResultDataSHA1", hashValue);

                // A null digest returns 3759407110 and skips resetSignState, because the break
                // leaves the outer loop.
                if (hashValue == null) {
                    retValue = 3759407110L;
                    break;
                }
                // Prefix first, then digest. verifySign later splits the card's result at the same
                // boundary.
                byte[] hashAlgOid = new byte[sha1Prefix.length + hashValue.length];
                System.arraycopy(sha1Prefix, 0, hashAlgOid, 0, sha1Prefix.length);
                System.arraycopy(hashValue, 0, hashAlgOid, sha1Prefix.length, hashValue.length);
                byte[] result;
                result = hashAlgOid;
                hashResult.alg = HashAlg.TEID_ALG_SHA1;
                hashResult.data = new byte[result.length];
                System.arraycopy(result, 0, hashResult.data, 0, result.length);
                containerAlg = AlgorithmId.TEID_ALG_RSA1024;
            } else if (HashAlg.TEID_ALG_SHA256 == hashAlg) {

                byte[] hashValue = sha256Hasher.doFinal();

                Logger.logBytes("signFinal - hashResultDataSHA256", hashValue);

                if (hashValue == null) {
                    retValue = 3759407110L;
                    break;
                }
                byte[] hashAlgOid = new byte[sha256Prefix.length + hashValue.length];
                System.arraycopy(sha256Prefix, 0, hashAlgOid, 0, sha256Prefix.length);
                System.arraycopy(hashValue, 0, hashAlgOid, sha256Prefix.length, hashValue.length);
                byte[] result;
                result = hashAlgOid;
                hashResult.alg = HashAlg.TEID_ALG_SHA256;
                hashResult.data = new byte[result.length];
                System.arraycopy(result, 0, hashResult.data, 0, result.length);
                containerAlg = AlgorithmId.TEID_ALG_RSA1024;
            } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
                int hashBytes = 0;
                hashBytes = getHashLength(hashAlg);
                hashResult.alg = HashAlg.TEID_ALG_SM3;
                hashResult.data = new byte[hashBytes];
                sm3Hasher.doFinal(hashResult.data);
                // SM3 digests are signed with the SM2 container algorithm. The seed added in
                // initSign is already inside this digest.
                containerAlg = AlgorithmId.TEID_ALG_SM2;
            }
            do {
                boolean valid = true;
                // containerAlg stays null only if hashAlg is none of the three digests. That case
                // ends with 3759407109.
                if (containerAlg == null) {
                    valid = false;
                }
                if (hashResult == null
                    || hashResult.data == null
                    || hashResult.data.length <= 0
                    || hashResult.alg == null) {
                    valid = false;
                }
                if (outputSignResult == null) {
                    valid = false;
                }
                if (valid != true) {
                    retValue = 3759407109L;
                    break;
                }
                // These lengths repeat the sizes built above: 35, 51 or 32 bytes. A mismatch is
                // reported as a bad argument.
                if (hashAlg == HashAlg.TEID_ALG_SHA1) {
                    if (hashResult.data.length != sha1Prefix.length + 20) {
                        retValue = 3759407109L;
                        break;
                    }
                } else if (hashAlg == HashAlg.TEID_ALG_SHA256) {
                    if (hashResult.data.length != sha256Prefix.length + 32) {
                        retValue = 3759407109L;
                        break;
                    }
                } else if (hashAlg == HashAlg.TEID_ALG_SM3) {
                    if (hashResult.data.length != 32) {
                        retValue = 3759407109L;
                        break;
                    }
                }

                AbilityInfo abilityInfo = new AbilityInfo();
                // The container is looked up again at signing time, so the card must still report
                // the same algorithm type as when initSign ran.
                retValue = getAbility(abilityInfo);
                if (0 != retValue) {
                    break;
                }
                byte[] containerIdBytes = getContainerId(abilityInfo);
                if (containerIdBytes == null) {
                    retValue = 3759407139L;
                } else {
                    if (HashAlg.TEID_ALG_SHA1 == hashAlg || HashAlg.TEID_ALG_SHA256 == hashAlg) {
                        outputSignResult.alg = AlgorithmId.TEID_ALG_RSA1024;
                        // The output buffer is allocated here: 128 bytes for RSA and 64 for SM2,
                        // as returned by getSignKeyBits. The caller's previous array is replaced.
                        outputSignResult.data = new byte[getSignKeyBits(outputSignResult.alg)];
                    } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
                        outputSignResult.alg = AlgorithmId.TEID_ALG_SM2;
                        outputSignResult.data = new byte[getSignKeyBits(outputSignResult.alg)];
                    }
                    outputSignResult.hashAlg = hashAlg;

                    Logger.logBytes("privateKeySign - container", containerIdBytes);
                    Logger.logBytes("privateKeySign - hashResult", hashResult.data);
                    Logger.logBytes("privateKeySign - signResult", outputSignResult.data);

                    // The same private-key call serves both RSA and SM2 containers. The signature
                    // buffer is passed as the output argument and the card's code is returned
                    // unchanged.
                    retValue = cardApi.rsaDecrypt(containerIdBytes, true, CryptoUsage.TEID_SIGN,
                        hashResult.data, outputSignResult.data, 0);
                }
            } while (false);
            // Runs after any outcome of the inner block, card errors included, so a new initSign
            // is required. Failures before the inner block skip it.
            resetSignState();
        } while (false);
        return retValue;
    }

    /**
    * 初始化使用证书的验签。
    * @param inputSignResult 签名结果，用于初始化验签。
    * @param hashDataFrom 签名数据来源，外部提供或智能卡内部提供。
    * @return 错误码 成功返回TEID_SUCCESS，否则返回错误码。
    */
    public final long initVerify(SignResult inputSignResult, HashDataFrom hashDataFrom) {
        long retValue;
        do {
            // An authorization failure returns before resetVerifyState, so a verification already
            // in progress is kept.
            retValue = cardApi.checkAuthorized();
            if (0 != retValue) {
                break;
            }
            resetVerifyState();
            // All fields the later steps read must be present, and card-side digesting is rejected
            // just as in initSign.
            if (inputSignResult == null
                || inputSignResult.alg == null
                || inputSignResult.data == null
                || inputSignResult.data.length <= 0
                || hashDataFrom == null
                || hashDataFrom == HashDataFrom.EXTERNAL_AND_CARD) {
                retValue = 3759407109L;
                break;
            }
            boolean supportSignAlg = false;
            // TEID_ALG_AUTO passes this check, but no digest is chosen for it below.
            if (inputSignResult.alg == AlgorithmId.TEID_ALG_AUTO
                || inputSignResult.alg == AlgorithmId.TEID_ALG_RSA1024
                || inputSignResult.alg == AlgorithmId.TEID_ALG_SM2) {
                supportSignAlg = true;
            }
            if (supportSignAlg == false) {
                retValue = 3759407109L;
                break;
            }
            // Stored before the card is queried. If a later step fails the reference remains, but
            // verifyReady stays false.
            this.signResult = inputSignResult;
            HashAlgList preferredHashAlgList = new HashAlgList();
            HashAlg preferredHashAlg = HashAlg.TEID_ALG_AUTO;
            AlgorithmId containerAlg = this.signResult.alg;
            SignAlgList supportedSignAlgList = new SignAlgList();
            boolean unknowError = false;
            // Fails with 3759407184 when the card offers no signature algorithm, for example an
            // SM2 card without the SM3 flag.
            retValue = getSignAlgs(supportedSignAlgList);
            if (0 != retValue) {
                break;
            }
            boolean supportSha1 = false;
            boolean supportSha256 = false;
            // Only the RSA variants are tracked. An SM2-only card leaves both false, so an RSA1024
            // signature then fails with 3759407169.
            for (SignAlg signAlgElement : supportedSignAlgList.algList) {
                if (signAlgElement == SignAlg.TEID_ALG_SHA1_WITH_RSA) {
                    supportSha1 = true;
                    continue;
                }
                if (signAlgElement == SignAlg.TEID_ALG_SHA256_WITH_RSA) {
                    supportSha256 = true;
                }
            }
            // RSA1024 takes the digest signFinal recorded; a result without one gets SHA-256 when the
            // card lists both RSA variants. SM2 always selects SM3, whatever the card's list holds.
            switch (containerAlg) {
                case TEID_ALG_RSA1024:
                    if (supportSha1 == true && supportSha256 == true) {
                        // Example: a card listing both RSA variants and a signature made by
                        // signFinal with SHA-256 selects SHA-256. The same signature with hashAlg
                        // null also selects SHA-256.
                        preferredHashAlg = this.signResult.hashAlg != null ? this.signResult.hashAlg : HashAlg.TEID_ALG_SHA256;
                    } else if (supportSha1 == true) {
                        preferredHashAlg = HashAlg.TEID_ALG_SHA1;
                    } else if (supportSha256 == true) {
                        preferredHashAlg = HashAlg.TEID_ALG_SHA256;
                    } else {
                        unknowError = true;
                    }
                    break;
                case TEID_ALG_SM2:
                    preferredHashAlg = HashAlg.TEID_ALG_SM3;
                    break;
                // For TEID_ALG_AUTO no digest is chosen. hashAlg becomes AUTO, no hasher starts
                // and verifyReady stays false, yet initVerify still returns 0. updateVerify then
                // returns 3759407175.
                default:
                    break;
            }
            if (unknowError == true) {
                retValue = 3759407169L;
                break;
            }
            if (preferredHashAlgList.algList == null) {
                preferredHashAlgList.algList = new ArrayList<>();
            }
            preferredHashAlgList.algList.add(preferredHashAlg);
            // Overwrites the shared algorithm field used by updateVerify and verifySign. It also
            // redirects any sign or digest flow still open.
            hashAlg = preferredHashAlgList.algList.get(0);
            if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
                // For SHA-1 and SHA-256, readiness follows the hasher's init result, so a failed
                // init leaves updateVerify returning 3759407175.
                verifyReady = sha1Hasher.init();
            } else if (HashAlg.TEID_ALG_SHA256 == hashAlg) {
                verifyReady = sha256Hasher.init();
            } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
                // The SM3 digest is seeded with the same computeSm2Z value as in initSign, so
                // signing and verifying hash the same leading bytes.
                sm3Hasher.init();

                AbilityInfo abilityInfo = new AbilityInfo();
                // A failed capability query or seed computation leaves verifyReady false and
                // returns the code. The SM3 hasher has already been restarted.
                retValue = getAbility(abilityInfo);
                if (0 != retValue) {
                    break;
                }
                ByteResult rs = new ByteResult();
                retValue = computeSm2Z(abilityInfo, rs);
                if (0 != retValue) {
                    break;
                }

                // After this seed, the data given to updateVerify must be the same as that given
                // to updateSign for the digests to match.
                sm3Hasher.update(rs.data);

                verifyReady = true;
            }
            retValue = 0L;

        } while (false);
        return retValue;
    }

    /**
    * 获取字符串信息。
    * @param outputStringResult 输出参数，字符串结果。
    * @return 错误码 成功返回TEID_SUCCESS，否则返回错误码。
    */
    public final long readCardNumber(StringResult outputStringResult) {
        // Pass-through. The string result is filled by the card API.
        return cardApi.readCardNumber(outputStringResult, 0);
    }

    /**
    * 设置读卡器。
    * @param cardReader 读卡器。
    * @return 错误码 成功返回TEID_SUCCESS，否则返回错误码。
    */
    public final long setCardReader(CardReader cardReader) {
        // Hands the reader to the card API. Nothing in this class stores it.
        return cardApi.setCardReader(cardReader);
    }

    /**
    * 验证智能卡中的用户 Pin。
    * @param pin 用户Pin。
    * @param outputPinResult Pin验证结果。
    * @return 错误码 成功返回TEID_SUCCESS，否则返回错误码。
    * @brief 该功能将验证智能卡的用户PIN。
    */
    public final long verifyUserPin(String pin, PinResult outputPinResult) {
        // Always verifies the user role's PIN. The outcome detail is left in outputPinResult by
        // the card API.
        return cardApi.verifyPin(PinReference.TEID_ROLE_USER, pin, outputPinResult, 0);
    }

    /**
    * 更改智能卡中的用户 Pin。
    * @param oldPin 旧用户Pin。
    * @param newPin 新用户Pin。
    * @param outputPinResult Pin更改结果。
    * @return 错误码 成功返回TEID_SUCCESS，否则返回错误码。
    * @brief 该功能将更改智能卡中的用户Pin。
    */
    public final long changeUserPin(String oldPin, String newPin, PinResult outputPinResult) {
        // User-role PIN change. Both strings are passed through without local length checks, and
        // getPinLenRange reports the range the card allows.
        return cardApi.changePin(PinReference.TEID_ROLE_USER, oldPin, newPin, outputPinResult, 0);
    }

    /**
    * 更新初始化的验签设备的加密操作。
    * @param inputData 源数据。
    * @return 错误码 成功返回TEID_SUCCESS，否则返回错误码。
    */
    public final long updateVerify(byte[] inputData) {
        long retValue;
        do {
            retValue = cardApi.checkAuthorized();
            if (0 != retValue) {
                break;
            }
            // 3759407175 is returned when initVerify did not finish, including a TEID_ALG_AUTO
            // signature, where no digest was chosen.
            if (verifyReady == false) {
                retValue = 3759407175L;
                break;
            }
            // Empty chunks are rejected, so verifyFinished is set only after real data has been
            // hashed.
            if (inputData == null || inputData.length <= 0) {
                retValue = 3759407109L;
                break;
            }
            // Chunks go to the hasher initVerify started. Calling updateVerify several times
            // hashes the concatenation of the chunks.
            if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
                sha1Hasher.update(inputData);
                verifyFinished = true;
            } else if (HashAlg.TEID_ALG_SHA256 == hashAlg) {
                sha256Hasher.update(inputData);
                verifyFinished = true;
            } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
                sm3Hasher.update(inputData);
                verifyFinished = true;
            }
            retValue = 0L;
        } while (false);
        return retValue;
    }

    /**
    * 锁定智能卡，其他线程须等待解锁
    * @return 错误码 该设备无法初始化则返回错误码. 成功则返回 TEID_SUCCESS.
    */
    public final long lockCard() {
        // Pass-through. The caller pairs it with unlockCard.
        return cardApi.lockCard(0);
    }

    /**
    * 完成验证签名的操作。
    * @param outputBoolResult 验签结果。
    * @return 错误码 成功返回TEID_SUCCESS，否则返回错误码。
    */
    public final long verifySign(BoolResult outputBoolResult) {
        // Finishes the flow started by initVerify, and requires at least one non-empty updateVerify
        // call.
        long retValue;
        do {
            retValue = cardApi.checkAuthorized();
            if (0 != retValue) {
                break;
            }
            // Also catches a second verifySign, because resetVerifyState cleared the flag after
            // the first.
            if (verifyFinished == false) {
                retValue = 3759407176L;
                break;
            }
            HashResult hashResult = new HashResult();
            // Rebuilds the same prefixed digest that signFinal would have sent to the card. For
            // SM3 it is the bare 32 bytes, including the seed.
            if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
                byte[] hashValue = sha1Hasher.doFinal();
                if (hashValue == null) {
                    retValue = 3759407110L;
                    break;
                }
                byte[] hashAlgOid = new byte[sha1Prefix.length + hashValue.length];
                System.arraycopy(sha1Prefix, 0, hashAlgOid, 0, sha1Prefix.length);
                System.arraycopy(hashValue, 0, hashAlgOid, sha1Prefix.length, hashValue.length);
                byte[] result;
                result = hashAlgOid;
                hashResult.alg = HashAlg.TEID_ALG_SHA1;
                hashResult.data = new byte[result.length];
                System.arraycopy(result, 0, hashResult.data, 0, result.length);
            } else if (HashAlg.TEID_ALG_SHA256 == hashAlg) {
                byte[] hashValue = sha256Hasher.doFinal();
                if (hashValue == null) {
                    retValue = 3759407110L;
                    break;
                }
                byte[] hashAlgOid = new byte[sha256Prefix.length + hashValue.length];
                System.arraycopy(sha256Prefix, 0, hashAlgOid, 0, sha256Prefix.length);
                System.arraycopy(hashValue, 0, hashAlgOid, sha256Prefix.length, hashValue.length);
                byte[] result;
                result = hashAlgOid;
                hashResult.alg = HashAlg.TEID_ALG_SHA256;
                hashResult.data = new byte[result.length];
                System.arraycopy(result, 0, hashResult.data, 0, result.length);
            } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
                int hashBytes = 0;
                hashBytes = getHashLength(hashAlg);
                hashResult.alg = HashAlg.TEID_ALG_SM3;
                hashResult.data = new byte[hashBytes];
                sm3Hasher.doFinal(hashResult.data);
            }
            // The signature stored by initVerify is the one checked, not one supplied to this
            // call.
            SignResult inputSignResult = this.signResult;
            do {
                boolean valid = true;
                if (hashResult == null
                    || hashResult.data == null
                    || hashResult.data.length <= 0
                    || hashResult.alg == null) {
                    valid = false;
                }
                // A null outputBoolResult is caught here too. The digest has already been
                // consumed, so the caller must restart with initVerify.
                if (inputSignResult == null
                    || inputSignResult.data == null
                    || inputSignResult.data.length <= 0) {
                    valid = false;
                }
                if (outputBoolResult == null) {
                    valid = false;
                }
                if (valid != true) {
                    retValue = 3759407109L;
                    break;
                }
                if (hashAlg == HashAlg.TEID_ALG_SHA1) {
                    if (hashResult.data.length != sha1Prefix.length + 20) {
                        retValue = 3759407109L;
                        break;
                    }
                    // RSA signatures must be exactly 128 bytes, matching the buffer signFinal
                    // creates. SM2 signatures must be 64 bytes.
                    if (inputSignResult.data.length != 128) {
                        retValue = 3759407109L;
                        break;
                    }
                } else if (hashAlg == HashAlg.TEID_ALG_SHA256) {
                    if (hashResult.data.length != sha256Prefix.length + 32) {
                        retValue = 3759407109L;
                        break;
                    }
                    if (inputSignResult.data.length != 128) {
                        retValue = 3759407109L;
                        break;
                    }
                } else if (hashAlg == HashAlg.TEID_ALG_SM3) {
                    if (hashResult.data.length != 32) {
                        retValue = 3759407109L;
                        break;
                    }
                    if (inputSignResult.data.length != 64) {
                        retValue = 3759407109L;
                        break;
                    }
                }

                AbilityInfo abilityInfo = new AbilityInfo();
                retValue = getAbility(abilityInfo);
                if (0 != retValue) {
                    break;
                }
                byte[] containerIdBytes = getContainerId(abilityInfo);
                if (containerIdBytes == null) {
                    retValue = 3759407139L;
                } else {
                    int dataExpectLen = 0;
                    byte[] publicResultData = null;
                    if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
                        dataExpectLen = sha1Prefix.length + 20;
                        publicResultData = new byte[dataExpectLen];
                        // The public-key call turns the 128-byte signature back into the 35-byte
                        // prefixed digest, written into publicResultData.
                        retValue = cardApi.rsaEncrypt(containerIdBytes, false, CryptoUsage.TEID_SIGN, inputSignResult.data, publicResultData, 0);
                        // Only the low 16 bits are compared. Any code whose low half is 8, for
                        // example 0x00010008, counts as a non-matching signature: the result is
                        // false and the call returns 0.
                        if ((0x0000FFFFL & retValue) == 8L) {
                            outputBoolResult.result = false;
                            retValue = 0L;
                            break;
                        } else if (0 != retValue) {
                            break;
                        }
                        // Two checks must both hold: the leading 15 bytes equal the fixed SHA-1
                        // block, and the following 20 bytes equal the locally computed digest.
                        byte[] oidData = new byte[sha1Prefix.length];
                        System.arraycopy(publicResultData, 0, oidData, 0, sha1Prefix.length);
                        boolean bSame1 = Arrays.equals(oidData, sha1Prefix);
                        byte[] temp = new byte[20];
                        System.arraycopy(publicResultData, sha1Prefix.length, temp, 0, 20);
                        byte[] temp2 = new byte[20];
                        // The local digest is taken after its own prefix. That prefix is the
                        // constant itself, so only the card's copy needs comparing.
                        System.arraycopy(hashResult.data, sha1Prefix.length, temp2, 0, 20);
                        boolean bSame2 = Arrays.equals(temp2, temp);
                        outputBoolResult.result = (bSame1 && bSame2);
                    } else if (HashAlg.TEID_ALG_SHA256 == hashAlg) {
                        dataExpectLen = sha256Prefix.length + 32;
                        // Same path as SHA-1 with a 51-byte expected result, split into a 19-byte
                        // prefix and a 32-byte digest.
                        publicResultData = new byte[dataExpectLen];

                        Logger.logBytes("待验签数据", inputSignResult.data);

                        retValue = cardApi.rsaEncrypt(containerIdBytes, false, CryptoUsage.TEID_SIGN, inputSignResult.data, publicResultData, 0);
                        Logger.logLong("publicKeyCalc", retValue);

                        // Same low-16-bit rule as SHA-1: a low half of 8 gives false with success,
                        // and any other non-zero code is returned as is.
                        if ((0x0000FFFFL & retValue) == 8L) {
                            outputBoolResult.result = false;
                            retValue = 0L;
                            break;
                        } else if (0 != retValue) {
                            break;
                        }

                        Logger.logBytes("验签结果", publicResultData);

                        byte[] oidData = new byte[sha256Prefix.length];
                        System.arraycopy(publicResultData, 0, oidData, 0, sha256Prefix.length);
                        Logger.logBytes("SHA256_OID", sha256Prefix);
                        Logger.logBytes("SHA256_OID_out", oidData);

                        // A match needs both the card's prefix and its digest bytes to agree with
                        // the local values.
                        boolean bSame1 = Arrays.equals(oidData, sha256Prefix);
                        byte[] temp = new byte[32];
                        System.arraycopy(publicResultData, sha256Prefix.length, temp, 0, 32);

                        Logger.logBytes("实际签名数据", temp);

                        Logger.logBytes("hash数据（含SHA256-OID）", hashResult.data);

                        byte[] temp2 = new byte[32];
                        System.arraycopy(hashResult.data, sha256Prefix.length, temp2, 0, 32);

                        Logger.logBytes("hash数据", temp2);

                        boolean bSame2 = Arrays.equals(temp2, temp);
                        outputBoolResult.result = (bSame1 && bSame2);
                    } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {

                        Logger.logBytes("hashResult", hashResult.data);
                        Logger.logBytes("signResult", inputSignResult.data);

                        // The card receives 96 bytes: the 32-byte SM3 digest first, then the
                        // 64-byte signature. The comparison is done on the card instead of here.
                        byte[] total = new byte[96];
                        System.arraycopy(hashResult.data, 0, total, 0, 32);
                        System.arraycopy(inputSignResult.data, 0, total, 32, 64);

                        Logger.logBytes("total", total);

                        // The signature array itself is passed as the output argument. The outcome
                        // is judged from the return code alone.
                        retValue = cardApi.rsaEncrypt(containerIdBytes, false, CryptoUsage.TEID_SIGN, total, inputSignResult.data, 0);
                        Logger.logLong("publicKeyCalc", retValue);
                        // Two specific low-half statuses mean a failed match and are turned into
                        // false with success. Any other non-zero code gives false and is returned.
                        // Zero means the card accepted the signature.
                        if ((0x0000FFFFL & retValue) == 27016L
                            || (0x0000FFFFL & retValue) == 25344L) {
                            outputBoolResult.result = false;
                            retValue = 0;
                        } else if (0 != retValue) {
                            outputBoolResult.result = false;
                        } else {
                            outputBoolResult.result = true;
                        }
                    }
                }
            } while (false);
            // Clears the flags and the stored signature after any outcome of the inner block, so
            // each verification needs a fresh initVerify.
            resetVerifyState();
        } while (false);
        return retValue;
    }

    /**
    * 更新初始化的签名设备的加密操作。
    * @param inputData 源数据。
    * @return 错误码 成功返回TEID_SUCCESS，否则返回错误码。
    */
    public final long updateSign(byte[] inputData) {
        long retValue;
        do {
            retValue = cardApi.checkAuthorized();
            if (0 != retValue) {
                break;
            }
            // 3759407173 is returned if initSign has not completed, including when its capability
            // query or seed computation failed.
            if (signReady == false) {
                retValue = 3759407173L;
                break;
            }
            // Empty or null chunks are refused, so signFinal can only follow real data.
            if (inputData == null || inputData.length <= 0) {
                retValue = 3759407109L;
                break;
            }
            // Chunks accumulate in the hasher that initSign started. signFinal signs the digest of
            // all chunks in order, after the SM3 seed where present.
            if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
                sha1Hasher.update(inputData);
                signFinished = true;
            } else if (HashAlg.TEID_ALG_SHA256 == hashAlg) {
                sha256Hasher.update(inputData);
                signFinished = true;
            } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
                sm3Hasher.update(inputData);
                signFinished = true;
            }
            retValue = 0L;
        } while (false);
        return retValue;
    }

    /**
    * 复位智能卡，清除应用选择和PIN状态。
    * @return 错误码 该设备无法初始化则返回错误码. 成功则返回 TEID_SUCCESS.
    */
    public final long resetCard() {
        // Card-level reset through the API. The local digest, sign and verify flags are not
        // cleared by it.
        return cardApi.resetCard(0);
    }

    /**
    * 更新初始化的摘要设备的加密操作。
    * @param inputData 源数据。
    * @return 错误码 成功返回TEID_SUCCESS，否则返回错误码。
    */
    public final long updateHash(byte[] inputData) {
        long retValue;
        do {
            retValue = cardApi.checkAuthorized();
            if (0 != retValue) {
                break;
            }
            if (hashReady == false) {
                retValue = 3759407171L;
                break;
            }
            if (inputData == null || inputData.length <= 0) {
                retValue = 3759407109L;
                break;
            }
            // In card mode each chunk is held back one call. Example: chunks A, B, C — call 1
            // stores A, call 2 sends A and stores B, call 3 sends B and stores C, and hashFinal
            // sends C.
            if (HashDataFrom.EXTERNAL_AND_CARD == hashDataFrom) {
                if (externalData != null) {
                    // A failed send returns the card's code and keeps the old chunk held, and the
                    // new chunk is not stored.
                    retValue = cardApi.hashUpdate(hashAlg, externalData);
                    if (0 != retValue) {
                        break;
                    }
                }
                externalData = new byte[inputData.length];
                System.arraycopy(inputData, 0, externalData, 0, inputData.length);
                hashFinished = true;
            } else {
                // The local path hashes immediately, and hashFinished marks that at least one
                // chunk went in.
                if (HashAlg.TEID_ALG_SHA1 == hashAlg) {
                    sha1Hasher.update(inputData);
                    hashFinished = true;
                } else if (HashAlg.TEID_ALG_SHA256 == hashAlg) {
                    sha256Hasher.update(inputData);
                    hashFinished = true;
                } else if (HashAlg.TEID_ALG_SM3 == hashAlg) {
                    sm3Hasher.update(inputData);
                    hashFinished = true;
                }
            }
            retValue = 0L;
        } while (false);
        return retValue;
    }

    /**
    * 解锁智能卡
    * @return 错误码 该设备无法初始化则返回错误码. 成功则返回 TEID_SUCCESS.
    */
    public final long unlockCard() {
        // Counterpart of lockCard, passed through to the card API.
        return cardApi.unlockCard(0);
    }

    /**
    * 重新选择智能卡应用，结束PIN会话。
    * @return 错误码 该设备无法初始化则返回错误码. 成功则返回 TEID_SUCCESS.
    */
    public final long release() {
        // Pass-through. The instance's stream flags are left as they are.
        return cardApi.release(0);
    }

    /**
    * 初始化设备。
    * @return 错误码 该设备无法初始化则返回错误码. 成功则返回 TEID_SUCCESS.
    */
    public final long initialize() {
        // The constructor creates the card API without opening it. This call performs the open.
        return cardApi.open();
    }

    /**
    * 断开与智能卡的连接，会话保留。
    * @return 错误码 该设备无法初始化则返回错误码. 成功则返回 TEID_SUCCESS.
    */
    public final long disconnect() {
        // Pass-through to the card API. The streaming state of this instance is left unchanged.
        return cardApi.disconnect(0);
    }

}
