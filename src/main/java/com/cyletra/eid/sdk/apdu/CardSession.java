/*
 * Wraps one card-reader session behind blocking calls that each return a long status code, where 0
 * means success. open turns a CardReader into a CardOpener and asks it for the SmartCardSession
 * kept in core; nearly every other method passes a guard first and then hands its arguments to
 * core. There are three guard tiers: checkState needs only both fields set, queryDeviceState also
 * needs the reader's own state to be 0, and checkReady also needs core.verifyDevice to report
 * true. open must come first, and close clears both fields, so calls made after close fail until
 * open runs again. The financial-card, card-number and certificate-info methods also build raw
 * command bytes and parse the card's replies here instead of leaving that to core.
 */
package com.cyletra.eid.sdk.apdu;

import com.cyletra.eid.sdk.abstractReader.CardReader;
import com.cyletra.eid.sdk.data.BoolResult;
import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.CertInfo;
import com.cyletra.eid.sdk.data.FinancialCardInfo;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.KEY_HANDLE_STRUCT;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;

import cn.telvotec.apdu.ByteUtil;
import cn.telvotec.apdu.Logger;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备管理类。
 */
public class CardSession {
    /**
     * Session returned by connector.createSession in open. Every operation except open delegates
     * to it. It is null before open, after a failed createSession and after close, and checkState
     * tests for exactly this.
     */
    private SmartCardSession core = null;
    /**
     * CardOpener built from the reader in open. Here it is used only to create core, but
     * checkState still requires it to be set.
     */
    private CardOpener connector = null;
    private static final String TAG = CardSession.class.getName();

    /**
     * 解析X509证书生成JSON格式证书信息。
     * @param cert 二进制格式证书数据。
     * @return string 类型,JSON格式的证书信息。
     */
    private String certToJson(byte[] cert) {
        // Parses the DER bytes with the Bouncy Castle "BC" provider and re-wraps the encoding as a
        // javax.security.cert.X509Certificate. It then puts nine fields into a JSONObject.
        // readCertInfo reads these back by the same key names, so renaming a key here breaks that
        // method. Any exception, including a missing BC provider or unparsable bytes, is logged
        // and leaves the result null.
        String jsonCert = null;
        X509Certificate X509cert = null;


        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(cert);
            CertificateFactory factory = CertificateFactory.getInstance("X.509", "BC");
            java.security.cert.Certificate pCert = factory.generateCertificate(bis);
            X509cert = X509Certificate.getInstance(pCert.getEncoded());

            String version = null;
            // The javax certificate reports a zero-based version, so 0, 1 and 2 map to "v1", "v2"
            // and "v3". Any other value is kept as its plain number, so 5 becomes "5".
            switch (X509cert.getVersion()) {
                case 0:
                    version = "v1";
                    break;
                case 1:
                    version = "v2";
                    break;
                case 2:
                    version = "v3";
                    break;
            }

            if (null == version) {
                version = String.valueOf(X509cert.getVersion());
            }

            String subjectDN = X509cert.getSubjectDN().toString();
            String issuerDN = X509cert.getIssuerDN().toString();

            // The pattern gives the date, a 24-hour time and the day-of-week name, and
            // Locale.CHINA makes that name appear in Chinese.
            SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss E", Locale.CHINA);

            String begdat = formater.format(X509cert.getNotBefore());
            String enddat = formater.format(X509cert.getNotAfter());

            // The serial is written as lowercase base-16 with no leading zeros, so a serial of 255
            // becomes "ff".
            String Serial = X509cert.getSerialNumber().toString(16);

            String sigAlgName = X509cert.getSigAlgName();

            String sigAlgOID = X509cert.getSigAlgOID();
            byte[] sigAlgParams = X509cert.getSigAlgParams();

            // org.json drops a key that is put with a null value, and readCertInfo's getString
            // would then throw. An empty string keeps the key present.
            if (null == sigAlgName) {
                sigAlgName = "";
            }

            JSONObject subObj = null;
            subObj = new JSONObject();
            subObj.put("version", version);
            subObj.put("serialNumber", Serial);
            subObj.put("beginDate", begdat);
            subObj.put("endDate", enddat);
            subObj.put("sigAlgOID", sigAlgOID);
            subObj.put("sigAlgName", sigAlgName);
            subObj.put("sigAlgParams", ByteUtil.toHex(sigAlgParams));
            subObj.put("subjectDN", subjectDN);
            subObj.put("issuerDN", issuerDN);

            Logger.log("cert info in JSON string: \"" + subObj.toString() + "\"");

            jsonCert = subObj.toString();

        } catch (Exception e) {
            Logger.log(e.toString());
        }

        return jsonCert;
    }

    /**
     * 检查连接器和操作器是否已经成功创建。
     * @return 状态码,只有为0时操作成功。
     */
    private long checkState() {
        // This is the cheapest guard and does no device input or output. It only proves that open
        // succeeded and close has not run since. It returns 3759276053 if either field is missing.
        if ((null == core) || (null == connector)) {
            return 3759276053L;
        }

        return 0L;
    }

    /**
     * 查询设备状态。
     * @return 状态码,只有为0时设备操作成功。
     */
    private long queryDeviceState() {
        // Adds the reader's own state, reached through core.reader, to checkState. Methods that
        // talk to the card directly without verifyDevice use this tier.
        long ret = checkState();
        if (0L == ret) {
            ret = core.reader.GetDeviceState();
        }
        return ret;
    }

    /**
     * 检查设备是否为Ready状态。
     * @return 状态码，只有为0时已经为Ready状态。
     */
    private long checkReady() {

        // This is the strictest tier. After the device query, verifyDevice must itself succeed and
        // set flag to true. A successful call that leaves the flag false becomes 3759276096, so
        // callers can tell "not ready" apart from a failed query.
        long ret = queryDeviceState();
        if (0L == ret) {
            BoolResult flag = new BoolResult();
            ret = core.verifyDevice(flag);
            if (0L == ret) {
                if (!flag.data) {
                    ret = 3759276096L;
                }
            }
        }

        return ret;
    }

    /**
     * 以阻塞方式获取设备状态。
     * @return 状态码，只有为0时获取信息成功。
     */
    public final long getDeviceState() {
        // Asks core for the state, whereas queryDeviceState asks the reader object directly.
        long ret = checkState();
        if (0L == ret) {
            ret = core.getDeviceState();
        }
        return ret;
    }

    /**
     * 以关闭设备操作。
     * @param intTimeout    保留参数
     * @return 状态码,只有为0时设备操作成功。
     */
    public final long close(int intTimeout) {
        long ret;
        ret = checkState();
        // Runs only when both fields are set, so a second close returns 3759276053 without
        // touching the device.
        if (0L == ret) {
            core.closeDevice();
            // Clearing both fields makes every later call except open fail at checkState.
            core = null;
            connector = null;
        }

        return ret;
    }


    /**
     * 释放硬件资源。
     *
     * @param intTimeout    保留参数
     * @return 状态码,只有为0时设备操作成功。
     */
    public final long release(int intTimeout) {
        long ret;
        // Unlike close, this needs the reader state to be 0. It keeps core and connector, so
        // openDevice can still be called on this object afterwards.
        ret = queryDeviceState();
        if (0L == ret) {
            core.closeDevice();
        }

        return ret;
    }

    /**
     * 以阻塞方式读取随机数。
     * @param iLen           指定读取随机数据的长度。
     * @param outData        输出指定长度随机数。
     * @param intTimeout     保留参数
     * @return 状态码，只有为0时设备操作成功，outData 有效。
     */
    public final long readRandom(int iLen, byte[] outData, int intTimeout) {
        long ret = checkReady();
        if (0L == ret) {
            // Arguments are checked only after checkReady passes. A device that is not ready
            // therefore reports its own code even when the arguments are also bad; the methods
            // below follow the same order.
            if (outData == null) {
                return 3759276037L;
            }
            if (iLen <= 0 || outData.length < iLen) {
                return 3759276037L;
            }
            ArrayList<Byte> randomData = new ArrayList<Byte>();

            // The copy loop runs whatever status core returns. Each byte core put into the list
            // goes to the front of outData, and bytes past that count stay as they were.
            ret = core.generateRandom(randomData,iLen);
            for (int i = 0; i < randomData.size(); i++) {
                outData[i] = randomData.get(i);
            }

        }

        return ret;
    }


/**
     * 打开读卡器并创建设备会话。
     *
     * @param reader     读卡器。
     * @return 状态码，只有为0时参数有效。
     */
    public final long open(CardReader reader) {
        long ret = 0L;

        // A null reader gives 3759276037, the same code the other methods use when an argument
        // check fails.
        if (reader == null) {
            ret = 3759276037L;
        } else {
            // The reader is opened only when its state is non-zero. If OpenDevice fails, its
            // status is returned at once and this object's fields are left as they were.
            if (0L != reader.GetDeviceState()) {//未连接设备,自动初始化SDK
                ret = reader.OpenDevice();
                if (ret != 0L) {
                    return ret;
                }
            }
            // Replaces any connector and session this object held before. If createSession gives
            // null, the new connector stays set, but checkState still fails because core is null.
            connector=new CardOpener(reader);
            core = connector.createSession();
            if (core == null) {
                ret = 3759276035L;
            } else {
                ret = 0L;
            }
        }

        return ret;
    }


    /**
     * 查询设备状态标志。
     *
     * @param flag     输出的标志。
     * @return 状态码，只有为0时参数有效。
     */
    public final long queryFlag(BoolResult flag) {
        // Uses queryDeviceState rather than checkReady because the flag it returns is what
        // checkReady tests. Callers can therefore read the flag while the device is not ready.
        long ret = 0L;
        ret = queryDeviceState();
        if (0L == ret) {
            if (flag == null) {
                ret = 3759276037L;
            } else {
                ret = core.verifyDevice(flag);
            }
        }
        return ret;
    }

    /**
     * 用于获取金融卡的信息.
     * @param cardinfo      输出的金融卡信息.
     * @param intTimeout     保留参数
     * @return 0表示成功，其他为失败.
     */
    public final long readFinancialCardInfo(FinancialCardInfo cardinfo, int intTimeout) {
        // Once the device state and argument checks pass, this always returns 0 and the result is
        // carried in cardinfo. reset runs first, so any field not found keeps its reset value.
        long ret = 0L;
        ret = queryDeviceState();
        if (0L == ret) {
            if (cardinfo == null) {
                ret = 3759276037L;
            } else {
                String[] selectPSECommand = {"00A404000E315041592E5359532E4444463031"
                        , "00A404000E325041592E5359532E4444463031"
                };

                String commandSelectApp[] = {"00A4040008A000000333010101"
                        , "00A4040008A000000333010102"
                        , "00A4040008A000000333010103"
                        , "00A4040008A000000333010106"
                };

                boolean findCard = false;
                byte[] sendApdu;

                ByteResult rsp = new ByteResult();
                ByteResult statusWord = new ByteResult();

                cardinfo.reset();

                int i = 0;
                // Tries each command of selectPSECommand in order. A successful select alone does
                // not stop the loop; only a hit in commandSelectApp sets findCard, so a card
                // answering the first command but no application also gets the second command.
                for (; i < selectPSECommand.length && findCard == false; ++i) {
                    sendApdu = ByteUtil.hexToBytes(selectPSECommand[i]);
                    ret = core.sendApdu(sendApdu, rsp, statusWord);
                    if (ret != 0) {
                        // When the low 16 bits of the status equal 0x6700, the same command is
                        // sent once more with a 00 byte appended. The inner loop uses the same
                        // retry.
                        if ((ret&0xFFFF) == 0x6700L) {
                            sendApdu = ByteUtil.hexToBytes(selectPSECommand[i] + "00");//兼容没有结束字节的问题
                            ret = core.sendApdu(sendApdu, rsp, statusWord);
                        }
                    }

                    if (ret == 0) {
                        // isOK becomes true as soon as any first-list command succeeds, even if no
                        // application from the second list is found later.
                        cardinfo.setIsOK(true);

                        UaiInfo.StringResult readCardNoResult = new UaiInfo.StringResult();

                        // readCardNo sends its own select commands, so the card's selected
                        // application has changed by the time the inner loop starts. The card
                        // number is read again, and overwritten, on each successful first-list
                        // command.
                        ret = readCardNo(readCardNoResult, 0);
                        if (0 == ret) {
                            cardinfo.setCardNo(readCardNoResult.strData);
                        } else {
                            cardinfo.setCardNo("");
                        }

                        for (int j = 0; j < commandSelectApp.length; j++) {
                            sendApdu = ByteUtil.hexToBytes(commandSelectApp[j]);
                            ret = core.sendApdu(sendApdu, rsp, statusWord);
                            if (ret != 0) {
                                if ((ret & 0xFFFF) == 0x6700L) {
                                    sendApdu = ByteUtil.hexToBytes(commandSelectApp[j] + "00");//兼容没有结束字节的问题
                                    ret = core.sendApdu(sendApdu, rsp, statusWord);
                                }
                            }

                            if (ret == 0) {
                                // The card type is the list index plus one: index 0 gives 1 and
                                // index 3 gives 4. The first command that succeeds in list order
                                // decides it.
                                if (j == 0) {
                                    cardinfo.setCardType(1);
                                } else if (j == 1) {
                                    cardinfo.setCardType(2);
                                } else if (j == 2) {
                                    cardinfo.setCardType(3);
                                } else if (j == 3) {
                                    cardinfo.setCardType(4);
                                }

                                findCard = true;
                                break;
                            }
                        }

                    }
                }
                // Statuses from the commands above are discarded here, so a caller must judge
                // success from cardinfo.
                ret = 0L;
            }
        }

        return ret;
    }

    /**
     * 计算哈希摘要
     *
     * @param iHashAlg       哈希算法标识
     * @param inData         输入待计算哈希摘要的数据。
     * @param outResult      输出哈希摘要结果
     * @param intTimeout     保留参数
     * @return 状态码，只有为0时设备操作成功，outResult 有效。
     */
    public final long hash(Constants.TEID_HASH_ALG iHashAlg, byte[] inData, ByteResult outResult, int intTimeout) {
        // inData must be non-empty and all four arguments non-null, otherwise the result is
        // 3759276037. The data goes to core as a Byte list together with a fixed value; intTimeout
        // is not used.
        long ret = checkReady();
        if (0L == ret) {
            if (iHashAlg == null || inData == null || inData.length <= 0 || outResult == null) {
                ret = 3759276037L;
            } else {

                ArrayList<Byte> data = null;
                if (inData != null) {
                    data = ByteUtil.toByteList(inData);
                }

                ret = core.hash(iHashAlg, data, outResult, 12288);
            }
        }

        return ret;
    }

    /**
     * 以阻塞方式验证PIN码。
     * @param pinRole        指定验证PIN码角色
     * @param strPin         用户输入的PIN。
     * @param UaiPinResult   外部实际传入此对象指针
     * @param intTimeout     保留参数
     * @return 状态码，只有为0时设备操作成功,此时剩余重试次数或锁定状态也有效。
     */
    public final long verifyPin(Constants.TEID_ROLE pinRole, String strPin, UaiInfo.PinResult UaiPinResult, int intTimeout) {
        // With a null UaiPinResult a temporary object receives core's result and is then dropped.
        // The caller gets only the status and no retry count or lock state. pinRole and strPin go
        // to core unchecked.
        long ret = checkReady();
        if (0L == ret) {
            if (UaiPinResult == null) {
                UaiInfo.PinResult uaiResult = new UaiInfo.PinResult();

                ret = core.verifyPin(pinRole, strPin, uaiResult);
            } else {
                ret = core.verifyPin(pinRole, strPin, UaiPinResult);
            }
        }

        return ret;
    }

    /**
     * 以阻塞方式修改PIN码。
     *
     * @param inRole         指定验证PIN码角色
     * @param lpOldPin       用户输入的旧PIN
     * @param lpNewPin       用户输入的新PIN
     * @param UaiPinResult 外部实际传入此对象指针
     * @param intTimeout     保留参数
     * @return 状态码，只有为0时设备操作成功,此时剩余重试次数或锁定状态也有效。
     */
    public final long changePin(Constants.TEID_ROLE inRole, String lpOldPin, String lpNewPin, UaiInfo.PinResult UaiPinResult, int intTimeout) {
        // Handles a null UaiPinResult the same way verifyPin does. The roles and both PINs go to
        // core unchecked.
        long ret = checkReady();
        if (0L == ret) {
            if (UaiPinResult == null) {
                UaiInfo.PinResult uaiResult = new UaiInfo.PinResult();

                ret = core.changePin(inRole, lpOldPin, lpNewPin, uaiResult);
            } else {
                ret = core.changePin(inRole, lpOldPin, lpNewPin, UaiPinResult);
            }
        }
        return ret;
    }

    /**
     * 以阻塞方式生成对称密钥。
     *
     * @param inAlgParam     输入，Enum TEID_SYMMERTIC_ALG 类型
     * @param inKey          对称密钥
     * @param keyId          密钥容器标识
     * @param keyType        密钥类型
     * @param inKeyModel     Enum TEID_END_ORDER 类型
     * @param uaiKeyResult     密钥句柄对象
     * @param intTimeout   保留参数
     * @return 状态码，只有为0时设备操作成功且uaiKeyResult有效。
     */
    public final long generateKey(Constants.TEID_SYMMERTIC_ALG inAlgParam, byte[] inKey, byte[] keyId, Constants.TEID_KEY_TYPE keyType, Constants.TEID_END_ORDER inKeyModel, KEY_HANDLE_STRUCT uaiKeyResult, int intTimeout) {
        // No argument is checked here; every parameter goes to core as given, except intTimeout.
        long ret = checkReady();
        if (0L == ret) {
            ret = core.generateKey(inAlgParam,inKey,keyId,keyType,inKeyModel,uaiKeyResult);
        }

        return ret;
    }

    public final long destroyKey(KEY_HANDLE_STRUCT uaiKeyResult) {

        // Needs a ready device and a non-null handle before core destroys the key.
        long ret = checkReady();
        if (0L == ret) {
            if (uaiKeyResult == null) {
               ret = 3759276037L;
            } else {
               ret = core.destroyKey(uaiKeyResult);
            }
        }

        return ret;
    }

    /**
     * 以阻塞方式对称算法加密数据。
     *
     * @param hKey           密钥句柄
     * @param inAlgParam     输入，Enum TEID_SYMMERTIC_MODE 类型
     * @param ivdata         初始向量
     * @param indata         明文数据
     * @param outEncData     外部传入实际接收数据
     * @param intTimeout     保留参数
     * @return 状态码，只有为0时设备操作成功且outEncData有效。
     */
    public final long symmetricEncrypt(KEY_HANDLE_STRUCT hKey, Constants.TEID_SYMMERTIC_MODE inAlgParam, byte[] ivdata, byte[] indata, ArrayList<Byte> outEncData, int intTimeout) {
        // Only the key handle is checked. The mode, IV, data and output list go to core as given,
        // and core fills outEncData.
        long ret = checkReady();
        if (0L == ret) {
            if (hKey == null) {
                return 3759276037L;
            }
            ret = core.encrypt(hKey,inAlgParam,ivdata,indata,outEncData);
        }

        return ret;
    }

    /**
     * 以阻塞方式导入密钥。
     *
     * @param inPubKey       公钥信息
     * @param inPartner      协商参数
     * @param intTimeout     保留参数
     * @return 状态码，只有为0时设备操作成功。
     */
    public final long importKey(KEY_HANDLE_STRUCT inPubKey, ArrayList<Byte> inPartner, int intTimeout) {
        long ret = checkReady();
        if (0L == ret) {
            // The assignment inside the return stores the error code in ret and returns it in the
            // same step. core also receives 0 as a third argument.
            if (inPubKey == null || inPartner == null) {
                return ret = 3759276037L;
            }

            ret = core.importKey(inPubKey,inPartner,0);
        }

        return ret;
    }

    /**
     * 以阻塞方式解密对称算法数据。
     * 参数详见 symmetricEncrypt
     *
     * @return 状态码，只有为0时设备操作成功且outResult有效。
     */
    public final long symmetricDecrypt(KEY_HANDLE_STRUCT inKey, Constants.TEID_SYMMERTIC_MODE inMode, byte[] inIvData, byte[] inData, ArrayList<Byte> outResult, int intTimeout) {
        long ret = checkReady();
        if (0L == ret) {
            // Mirrors symmetricEncrypt: only inKey is checked before core.decrypt fills outResult.
            if (inKey == null) {
                return 3759276037L;
            }
            ret = core.decrypt(inKey,inMode,inIvData,inData,outResult);
        }

        return ret;
    }


    /**
     * 以阻塞方式获取能力信息.
     *
     * @param uaiAbilityInfo UaiAbilityInfo 对象
     * @return 状态码，只有为0时设备操作成功且abilityInfo有效
     */
    public final long getAbilityInfo(UaiInfo.ABILITY_INFO uaiAbilityInfo) {
        // Needs a ready device and a non-null target object, which core fills.
        long ret = checkReady();
        if (0L == ret) {
            if (uaiAbilityInfo == null) {
               ret = 3759276037L;
            } else {
               ret = core.getAbilityInfo(uaiAbilityInfo);
            }
        }

        return ret;
    }

    /**
     * 以阻塞方式获取Pin限制长度.
     *
     * @param pinLimit       UaiPinLimit对象
     * @param intTimeout     保留参数
     * @return 状态码，只有为0时设备操作成功，且pinLimit有效
     */
    public final long getPinLimits(UaiInfo.PinMinMaxLen pinLimit, int intTimeout) {
        // Needs a ready device and a non-null pinLimit, which core fills with the lengths.
        long ret = checkReady();
        if (0L == ret) {
            if (pinLimit == null) {
               ret = 3759276037L;
            } else {
               ret = core.getPinLimits(pinLimit);
           }
        }

        return ret;
    }

    /**
     * Hex position of tag in a record, found tag by tag inside its 70 template (one- or two-byte
     * tags, lengths up to 81 xx), or -1, so that the tag's bytes inside other data are not taken.
     */
    private static int findTag(String record, String tag) {
        // Skips the 70 template header: "7081" plus one length byte is 6 hex characters, and "70"
        // plus a one-byte length is 4. Anything else is scanned from position 0.
        int pos = record.startsWith("7081") ? 6 : record.startsWith("70") ? 4 : 0;
        while (pos + 4 <= record.length()) {
            // A first tag byte whose low five bits are all set starts a two-byte tag, as in
            // BER-TLV. So "5F" takes 4 hex characters and "57" takes 2.
            int tagLen = (Integer.parseInt(record.substring(pos, pos + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            // Matches are tried only at tag starts and only when the length of the sought tag
            // agrees. This way a "57" sitting inside another element's value, or inside a two-byte
            // tag, is never returned.
            if (tag.length() == tagLen && record.startsWith(tag, pos))
                return pos;
            int len = Integer.parseInt(record.substring(pos + tagLen, pos + tagLen + 2), 16);
            // In the 81 form the real length is in the next byte. Adding 1 makes the jump also
            // pass over that byte: "57 81 90" gives len 0x90 + 1 = 145, and pos moves by 2 + 2 +
            // 290, landing just after the 144 value bytes.
            if (len == 0x81)
                len = Integer.parseInt(record.substring(pos + tagLen + 2, pos + tagLen + 4), 16) + 1;
            // Example: in "700C5F2002414257..." scanning starts at 4. "5F" is a two-byte tag with
            // length 02, so pos moves by 4 + 2 + 4 to 14, which is where "57" starts. The loop
            // stops once fewer than four hex characters remain.
            pos += tagLen + 2 + 2 * len;
        }
        return -1;
    }

    /**
     * 以阻塞方式读取卡面号
     *
     * @param stringResult   StringResult 对象
     * @param intTimeout     保留参数
     * @return 状态码，只有为0时设备操作成功且stringResult有效
     */
    public final long readCardNo(UaiInfo.StringResult stringResult, int intTimeout) {
        // Selects up to three applications in turn. For each one it reads a record and looks for
        // tag 57, then reads another record and looks for tag 5A. The first non-empty card number
        // found is returned with status 0. Otherwise the status of the last step taken is
        // returned.
        long ret;

        ret = queryDeviceState();
        if (0L == ret) {
            if (stringResult == null) {
                ret = 3759276037L;
            } else {

                // strData is cleared first, so it stays "" unless a number is found.
                stringResult.strData = "";
                ByteResult rsp = new ByteResult();
                ByteResult statusWord = new ByteResult();

                ret = 3759276033L;

                byte[] selectApdu = ByteUtil.hexToBytes("00A4040008A000000333010101");
                byte[] sendApdu;
                byte balanceQueryLastChar[] = {0x01, 0x02, 0x06};

                for (int i = 0; i < balanceQueryLastChar.length; i++) {
                    // The last byte of the same command array is overwritten in place with 0x01,
                    // 0x02 and then 0x06. Each round therefore selects a different application.
                    selectApdu[selectApdu.length - 1] = balanceQueryLastChar[i];
                    ret = core.sendApdu(selectApdu, rsp, statusWord);
                    if (ret == 0) {
                        //try read PAN from tag 57
                        sendApdu = ByteUtil.hexToBytes("00B2010C00");
                        ret = core.sendApdu(sendApdu, rsp, statusWord);
                        if (ret == 0) {
                            // The whole response is turned into hex, so findTag positions and
                            // lengths below count hex characters, two for each byte.
                            String recordHex = ByteUtil.toHex(rsp.arrData, rsp.arrData.length);
                            String panTrack = "";
                            int clen;
                            try {
                                int posTag57 = findTag(recordHex, "57");
                                if (posTag57 != -1) {
                                    // The length byte follows the tag directly. A value over 20
                                    // bytes makes continue skip the rest of this application,
                                    // including the tag 5A attempt.
                                    clen = Integer.valueOf(recordHex.substring(posTag57 + "57".length(), posTag57 + "57".length() + 2), 16);
                                    if (clen > 20) {
                                        continue;
                                    }
                                    try {
                                        // Example: the record "700A57086212345678D23012" gives tag
                                        // 57 at position 4 and length 08. The track is then the
                                        // next 16 hex characters, "6212345678D23012".
                                        String track = recordHex.substring(posTag57 + 4, posTag57 + 4 + 2 * clen);
                                        // The D separator ends the number: in the example above,
                                        // posD is 10 and the card number is "6212345678". A D at
                                        // position 0 leaves the number empty, so the search moves
                                        // on to tag 5A.
                                        int posD = track.indexOf("D");
                                        if (posD != -1) {
                                            panTrack = track.substring(0, posD);

                                            if((panTrack != null)&&!"".equals(panTrack))
                                            {
                                                stringResult.strData = panTrack;
                                                return ret;
                                            }
                                        }
                                    } catch (IndexOutOfBoundsException e) {
                                        // A length larger than the record throws here. The number
                                        // stays empty, so the tag 5A attempt still follows.
                                        panTrack = "";
                                    }
                                }

                                // Reached when tag 57 is missing, has no D separator, has an empty
                                // number or holds truncated data.
                                if((panTrack == null)||"".equals(panTrack)) {
                                    //try read PAN from tag 5A
                                    sendApdu = ByteUtil.hexToBytes("00b2011c00");
                                    ret = core.sendApdu(sendApdu, rsp, statusWord);
                                    if (ret == 0) {
                                        recordHex = ByteUtil.toHex(rsp.arrData, rsp.arrData.length);
                                        int posTag5A = findTag(recordHex, "5A");
                                        if (posTag5A != -1) {
                                            try {
                                                // Uses the same 20-byte limit as tag 57, but an
                                                // over-limit value here just moves on to the next
                                                // application.
                                                clen = Integer.valueOf(recordHex.substring(posTag5A + "5A".length(), posTag5A + "5A".length() + 2), 16);
                                                if (clen <= 20) {
                                                    String track = recordHex.substring(posTag5A + 4, posTag5A + 4 + 2 * clen);
                                                    // The PAN ends at the first F. A PAN of even digit
                                                    // count has no F pad and is the whole value.
                                                    int posF = track.indexOf("F");
                                                    // For example, "621234567890123F" gives 15 digits,
                                                    // while "6212345678901234" has no F and is taken
                                                    // whole.
                                                    String pan = -1 == posF ? track : track.substring(0, posF);

                                                    if((pan != null)&&!"".equals(pan))
                                                    {
                                                        stringResult.strData = pan;
                                                        return ret;
                                                    }
                                                }
                                            } catch (IndexOutOfBoundsException e) {
                                                // 数据不完整时继续尝试下一个应用
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Any other exception gives status 3759276033, and the loop goes
                                // on to the next application. If the last application throws, that
                                // code is what is returned.
                                e.printStackTrace();
                                ret = 3759276033L;
                            }

                        }

                    }
                }

            }

        }

        // Reached when no number was found. strData is then "", and ret holds the status of
        // whichever command or parse came last.
        return ret;
    }

    /**
     * 以阻塞方式获取容器信息
     *
     * @param container      容器名称
     * @param infoType       容器信息
     * @param intTimeout     保留参数
     * @return 状态码，只有为0时设备操作成功。
     */
    public final long getContainerInfo(byte[] container, Constants.TEID_CONTAINER_INFO infoType, int intTimeout) {
        long ret;

        // Only readiness is checked; the container and info type go to core unchecked.
        ret = checkReady();
        if (0L == ret) {
           ret = core.getContainerInfo(container,infoType);
        }

        return ret;
    }

    /**
     * 以阻塞方式读取证书数据
     *
     * @param container      容器名称
     * @param iType          密钥类型
     * @param certResult     输出的证书数据
     * @param intTimeout     保留参数
     * @return 状态码，只有为0时设备操作成功，且keyResult有效。
     */
    public final long readCertificate(byte[] container, Constants.TEID_KEY_TYPE iType, ByteResult certResult, int intTimeout) {
        long ret;
        ret = checkReady();
        if (0L == ret) {
            // An empty container array is rejected along with the null arguments.
            if (container == null || container.length == 0 || iType == null || certResult == null) {
               ret = 3759276037L;
            } else {

               ArrayList<Byte> certData = new ArrayList<Byte>();
               ret = core.readCertificate(container,iType,certData);
               if (ret == 0L) {
                   // The output array is sized exactly to the returned certificate data, replacing
                   // any array certResult held before.
                   certResult.arrData = new byte[certData.size()];
                   for (int i = 0; i<certData.size(); i++) certResult.arrData[i] = certData.get(i);
               }
            }
        }

        return ret;
    }
    /**
     * 以阻塞方式读证书信息
     *
     * @param container      容器名称
     * @param intKeyType     密钥类型
     * @param uaiCertInfo     UaiCertInfo对象
     * @return 状态码，只有为0时设备操作成功，且uaiCertInfo有效
     */
    public final long readCertInfo(byte[] container, Constants.TEID_KEY_TYPE intKeyType, CertInfo uaiCertInfo) {

        String[] strItems;
        int i = 0;
        long ret;

        // Works as a chain: readCertificate, then certToJson, then JSON parsing, then splitting
        // the issuer and subject names. uaiCertInfo is changed only when every step succeeds, so
        // on any failure it keeps its earlier values.
        ret = checkReady();
        if (0L == ret) {

            if (container == null || container.length == 0 || uaiCertInfo == null) {
                ret = 3759276037L;
            } else {
                //发送获取数字证书命令
                ByteResult certRes = new ByteResult();
                String certJson;
                JSONObject certInfo;

                // The certificate bytes come through readCertificate, which repeats the readiness
                // and argument checks, so intKeyType is checked for null only there.
                ret = readCertificate(container, intKeyType, certRes, 0);
                if (0 == ret) {
                    //解析证书
                    certJson = certToJson(certRes.arrData);
                    if ((null != certJson) && (certJson.length() > 0)) {
                        String issuerDefine;//颁发者信息
                        String subjectDefine;//主题信息
                        String certVersion;//证书版本
                        String serialNum;//证书序列号
                        String beginDate;//有效期起始时间
                        String endDate;//有效期结束时间
                        String sigAigoid;//签名算法OID
                        String sigAigname;//签名算法名称
                        String sigAigparam;//签名算法参数


                        try {
                            // Failing to parse certJson, or any getString on a missing key, throws
                            // JSONException. That is caught below and becomes 3759276033.
                            certInfo = new JSONObject(certJson);
                            //解析颁发者信息
                            issuerDefine = certInfo.getString("issuerDN");

                            //解析主题信息
                            subjectDefine = certInfo.getString("subjectDN");
                            //证书版本
                            certVersion = certInfo.getString("version");
                            //证书序列号
                            serialNum = certInfo.getString("serialNumber");
                            //起止日期
                            beginDate = certInfo.getString("beginDate");
                            endDate = certInfo.getString("endDate");

                            sigAigoid = certInfo.getString("sigAlgOID");
                            sigAigname = certInfo.getString("sigAlgName");
                            sigAigparam = certInfo.getString("sigAlgParams");


                            if ((null == issuerDefine)
                                    || (null == subjectDefine)
                                    || (null == certVersion)
                                    || (null == serialNum)
                                    || (null == beginDate)
                                    || (null == endDate)) {
                                ret = 3759276033L;
                            } else {
                                // The code is preset to 3759276037 because the catch below
                                // swallows any exception from the name splitting. A throw there
                                // therefore returns this code, never 0.
                                ret = 3759276037L;

                                try {
                                    /*解析颁发者信息*/
                                    strItems = issuerDefine.split(",");
                                    String strIssure = "";//颁发者
                                    String strIssureSN = "";//颁发者序列号
                                    String issure = "CN=";
                                    String issureSN = "OID.2.5.4.5=";
                                    String item = "";

                                    // The issuer name must split on commas into at least two
                                    // parts; otherwise the result is 3759276033.
                                    if (null != strItems && strItems.length >= 2) {
                                        // The last part containing "CN=" wins. Text before the
                                        // marker, such as a leading space, is dropped because the
                                        // substring starts at the marker position. For "CN=Test
                                        // CA, O=Org, OID.2.5.4.5=12345" the issuer becomes "Test
                                        // CA".
                                        for (i = 0; i < strItems.length; i++) {
                                            item = strItems[i];
                                            int pos = item.indexOf(issure);
                                            if (pos != -1) {
                                                strIssure = strItems[i].substring(pos + issure.length());
                                            }
                                        }

                                        // The same last-match rule finds the attribute written as
                                        // "OID.2.5.4.5=", so the example above gives "12345".
                                        for (i = 0; i < strItems.length; i++) {
                                            item = strItems[i];
                                            int pos = item.indexOf(issureSN);
                                            if (pos != -1) {
                                                strIssureSN = strItems[i].substring(pos + issureSN.length());
                                            }
                                        }

                                        // Both issuer values must be non-empty before the subject
                                        // is examined.
                                        if ((strIssure != null && strIssure.length() > 0)
                                                && (strIssureSN != null && strIssureSN.length() > 0)) {

                                            String strSubject = "";
                                            String quotedCn = "CN=\"";
                                            // The first part holding a common name decides the
                                            // subject. In the quoted form the marker and the last
                                            // character are removed, so CN="Test User" gives Test
                                            // User. The plain form CN=Test User keeps everything
                                            // after the marker.
                                            strItems = subjectDefine.split(",");
                                            if (null != strItems && strItems.length > 0) {
                                                for (i = 0; i < strItems.length; i++) {
                                                    int quotedPos = strItems[i].indexOf(quotedCn);
                                                    if (quotedPos != -1) {
                                                        strSubject = strItems[i].substring(quotedPos + quotedCn.length(), strItems[i].length() - 1);
                                                        break;
                                                    }
                                                    String plainCn = "CN=";
                                                    int plainPos = strItems[i].indexOf(plainCn);
                                                    if (plainPos != -1) {
                                                        strSubject = strItems[i].substring(plainPos + plainCn.length());
                                                        break;
                                                    }
                                                }

                                                // Every field is set together only here, with status
                                                // 0. An empty subject gives 3759276033 and leaves
                                                // uaiCertInfo untouched.
                                                if (strSubject.length() > 0) {
                                                    uaiCertInfo.setIssuer(strIssure);
                                                    uaiCertInfo.setIssuerSN(strIssureSN);
                                                    uaiCertInfo.setSubject(strSubject);
                                                    uaiCertInfo.setSN(serialNum);
                                                    uaiCertInfo.setVersion(certVersion);
                                                    uaiCertInfo.setBeginDate(beginDate);
                                                    uaiCertInfo.setEndDate(endDate);
                                                    uaiCertInfo.setSigAlgName(sigAigname);
                                                    uaiCertInfo.setSigAlgOID(sigAigoid);
                                                    uaiCertInfo.setSigAlgParams(sigAigparam);
                                                    ret = 0L;
                                                } else {
                                                    ret = 3759276033L;
                                                }
                                            } else {
                                                ret = 3759276033L;
                                            }
                                        } else {
                                            ret = 3759276033L;
                                        }
                                    } else {
                                        ret = 3759276033L;
                                    }

                                } catch (Exception e) {
                                    // 解析异常时保留参数错误码
                                }

                            }

                        } catch (JSONException e) {
                            Logger.log(e.toString());
                            ret = 3759276033L;
                        }//end try


                    } else {
                        ret = 3759276033L;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * 以阻塞方式获取公钥。
     *
     * @param container      容器名称
     * @param iType          密钥类型
     * @param keyResult      输出的密钥数据
     * @param intTimeout     保留参数
     * @return 状态码，只有为0时设备操作成功，且keyResult有效。
     */
    public final long loadPublicKey(byte[] container, Constants.TEID_KEY_TYPE iType, Constants.TEID_PUBLIC_KEY keyResult, int intTimeout) {
        // Only keyResult is checked; container and iType go to core unchecked.
        long ret = checkReady();
        if (0L == ret) {
            if (keyResult == null) {
               ret = 3759276037L;
            } else {
               ret = core.getPublicKey(container,iType,keyResult);
            }
        }
        return ret;
    }


    /**
     * 以阻塞方式加密数据，使公钥加密。
     *
     * @param container      容器名称
     * @param padding        是否填充
     * @param iType          密钥类型
     * @param inData         输入数据
     * @param outData        加密结果,外部实际传入的接收对象
     * @param intTimeout     保留参数
     * @return 状态码，只有为0时设备操作成功，且outData有效。
     */
    public final long asymEncrypt(byte[] container, boolean padding, Constants.TEID_KEY_TYPE iType, byte[] inData, byte[] outData, int intTimeout) {

        // inData and container are not checked here. outData may be null only when core returns no
        // bytes. Otherwise it must hold at least the returned count: 128 result bytes with a
        // 256-byte outData fill the first 128 and leave the rest alone.
        long ret = checkReady();
        if (0L == ret) {
             ArrayList<Byte> dataIn = ByteUtil.toByteList(inData);
             ArrayList<Byte> outDataList = new ArrayList<Byte>();
             ret = core.asymEncrypt(container, padding, iType, dataIn, outDataList);
             if (ret == 0L) {
                 if (((outData == null) && (outDataList.size() > 0))
                         || ((outData != null) && (outData.length < outDataList.size()))) {
                     ret = 3759276037L;
                 } else {
                     for (int i = 0; i < outDataList.size(); i++) {
                         outData[i] = outDataList.get(i);
                     }
                 }
             }
        }

        return ret;
    }

    /**
     * 以阻塞方式解密数据
     *
     * @param container      容器名称
     * @param padding        是否填充
     * @param iType          密钥类型
     * @param inData         输入数据
     * @param outData        输出数据,外部实际传入的接收对象
     * @param intTimeout     保留参数
     * @return 状态码，只有为0时设备操作成功。
     */
    public final long asymDecrypt(byte[] container, boolean padding, Constants.TEID_KEY_TYPE iType, byte[] inData, byte[] outData, int intTimeout) {
        // container must be non-null. inData goes through ByteUtil.toByteList unchecked.
        long ret = checkReady();
        if (0L == ret) {
            if (container == null){
                ret = 3759276037L;
            } else {
                ArrayList<Byte> dataIn = ByteUtil.toByteList(inData);
                ArrayList<Byte> dataOut = new ArrayList<Byte>();

                ret = core.asymDecrypt(container, padding, iType, dataIn,dataOut);
                if (ret == 0L){
                    // Unlike asymEncrypt, this requires outData even when the result is empty.
                    if (outData == null || outData.length < dataOut.size()) {
                        ret = 3759276037L;
                    } else {
                        for (int i = 0; i<dataOut.size(); i++) {
                            outData[i] = dataOut.get(i);
                        }
                    }
                }
            }
        }
        return ret;
    }

     /**
     * 以阻塞方式读取证书
     *
     * @param certBuffer     外部传入对象指针
     * @param intTimeout     保留参数
     * @return 状态码，只有为0时设备操作成功数据有效。
     */
    public final long getCertChain(byte[][] certBuffer, int intTimeout) {
        long ret;
        // certBuffer is a caller-allocated array of arrays, and core fills it.
        ret = checkReady();
        if (0L == ret) {
            if (certBuffer == null) {
               ret = 3759276037L;
            } else {
               ret = core.getCertChain(certBuffer);
            }
        }

        return ret;
    }

    /**

     * 打开设备。

     *

     * @return 状态码，只有为0时成功。

     */

    public final long openDevice() {

        long ret;

        // Needs both fields set and the reader state at 0, but not verifyDevice, because
        // core.openDevice is what brings the device up.
        ret = queryDeviceState();
        if (0L == ret) {

            ret = core.openDevice();

        }

        return ret;

    }
    /**

     * 复位设备。

     *

     * @param intTimeout        保留参数

     * @return 状态码，只有为0时设备操作成功数据有效。

     */

    public final long resetDevice(int intTimeout) {

        long ret;

        // Uses only checkState, with no device query. A reset can therefore be sent while the
        // reader reports a non-zero state or the device is not ready.
        ret = checkState();

        if (0L == ret) {

            ret = core.resetDevice();

        }

        return ret;
    }

    /**
     * 锁定设备.
     * @param intTimeout    保留参数
     * @return 状态码，只有为0时设备操作成功。
     */
    public final long lockDevice(int intTimeout) {
        long ret;
        // Uses the same checkState-only tier as resetDevice, so it does not depend on the device
        // being ready.
        ret = checkState();
        if (0L == ret) {
            ret = core.lockDevice();
        }

        return ret;
    }


    /**
     * 用于解锁设备.
     * @param intReserved   保留参数
     * @return 0表示成功，其他为失败
     */

    public final long unlockDevice(int intReserved) {
        long ret;
        // Uses checkState only, like lockDevice, so a device that is not ready can still be
        // unlocked.
        ret = checkState();
        if (0L == ret) {
            ret = core.unlockDevice();

        }

        return ret;

    }


    /**
     * 获取卡片状态.
     * @param intTimeout    保留参数
     * @return 0表示成功，其他为失败.
     */
    public final long getCardStatus(int intTimeout) {
        // Unlike the reset, lock and unlock calls above, this needs a fully ready device before
        // core is asked for the card status.
        long ret = checkReady();
        if (0L == ret) {
            ret = core.getCardStatus();
        }

        return ret;
    }

}
