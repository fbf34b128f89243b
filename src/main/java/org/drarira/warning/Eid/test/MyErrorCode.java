/*
 * Turns the numeric result codes of the eID card stack into Chinese text for display. A full code
 * is read as a layer base in its upper bits plus a 16-bit error type in its low bits.
 * getErrorDescription splits the two and asks getLayerDescription to name the base. For the user
 * layer it then appends the type number; for every other layer it picks a fixed message from a
 * long chain of exact-equality tests against the constants declared here. The low-16-bit constants
 * come in two groups, small library codes and card status words in the 0x6xxx and 0x9xxx ranges,
 * and the same chain handles both under every non-user layer.
 */
package org.drarira.warning.Eid.test;

/**
 * Holds only static final primitive constants and two static lookups with no state of their own,
 * so the same code always yields the same text.
 */
public class MyErrorCode
{
    /**
     * The small codes from here down fill only the low 16 bits of a full code and are looked up by
     * name only after getErrorDescription has masked off a layer base. On their own, with base 0,
     * they are printed as raw decimal numbers: a bare 5 gives 结果码:5, not 参数错误. The one exception
     * is a whole code of 0.
     */
    public static final long ERR_SUCCESS = 0x00000000;
    public static final long ERR_UNKNOWN = 0x00000001;//未知错误
    public static final long ERR_NOT_SUPPORT = 0x00000002;//功能不支持
    public static final long ERR_BAD_CARD_OBJ = 0x00000003;//卡对象错误
    public static final long ERR_BAD_CARDDEV_OBJ = 0x00000004;//卡设备对象错误
    public static final long ERR_INVALID_PARAM = 0x00000005;//参数错误
    public static final long ERR_BAD_LEN = 0x00000006;//数据长度错误
    public static final long ERR_BAD_ALG = 0x00000007;//算法错误
    public static final long ERR_BAD_PADDING = 0x00000008;//填充或反填充错误
    public static final long ERR_BAD_IV = 0x00000009;//初始化向量错误
    public static final long ERR_BAD_KEY = 0x0000000A;//密钥错误
    public static final long ERR_BAD_MODE = 0x0000000B;//对称算法模式错误
    public static final long ERR_BAD_ROLE = 0x0000000C;//错误的角色
    public static final long ERR_BAD_FILE_ID = 0x0000000D;//文件ID错误
    public static final long ERR_BAD_DIR_NAME = 0x0000000E;//目录名错误
    public static final long ERR_FILE_EXIST = 0x0000000F;//指定的文件已存在
    public static final long ERR_FILE_NOT_EXIST = 0x00000010;//指定的文件不存在
    public static final long ERR_BAD_KEY_TYPE = 0x00000011;//密钥类型错误
    public static final long ERR_CONTAINER_EXIST = 0x00000012;//指定的容器已存在
    public static final long ERR_CONTAINER_NOT_EXIST = 0x00000013;//指定的容器不存在
    public static final long ERR_INVALID_CONTAINER = 0x00000014;//无效的容器
    public static final long ERR_NOT_INIT = 0x00000015;//未完成初始化
    public static final long ERR_LIST_DEV = 0x00000016;//枚举设备错误
    public static final long ERR_DEV_HANDLE = 0x00000017;//设备句柄错误
    public static final long ERR_DEV_NAME = 0x00000018;//设备名错误
    public static final long ERR_NO_DEV = 0x00000019;//无法找到设备
    public static final long ERR_DEVICE_OPEN = 0x0000001A;//打开设备失败
    public static final long ERR_FUNC_ADDRESS = 0x0000001B;//加载函数地址错误
    public static final long ERR_NO_MEMORY = 0x0000001C;//没有足够的内存
    public static final long ERR_BAD_PIN_LEN = 0x0000001D;//PIN码长度错误
    public static final long ERR_BAD_FILE_OFFSET = 0x0000001E;//文件偏移错误
    public static final long ERR_SESSION_INDEX = 0x0000001F;//会话密钥索引错误
    public static final long ERR_USER_CANCEL = 0x00000020;//用户已取消
    public static final long ERR_OPEN_MUTEX = 0x00000021;//打开互斥错误
    public static final long ERR_NO_OPEN_DEV = 0x00000022;//无法找到已打开的设备
    public static final long ERR_NO_ABILITY_DATA = 0x00000023;//未找到能力文件
    public static final long ERR_BAD_CARD_NAME = 0x00000024;//设备名错误
    public static final long ERR_BAD_FILESYSTEM = 0x00000025;//文件系统错误
    public static final long ERR_KEYTYPE_NO_SUITE = 0x00000026;//指定的算法与密钥类型不匹配
    public static final long ERR_MULTI_DEVICE = 0x00000027;//不允许插入多个设备
    public static final long ERR_CALC = 0x00000028;//计算错误
    public static final long ERR_NO_SN_BIND = 0x00000029;//没有绑定SN
    /**
     * Numbering goes from 0x29 straight to 0x30. The types 0x2A to 0x2F therefore match no
     * constant, and under a layer base they read 未知错误码.
     */
    public static final long ERR_DEV_DISABLE = 0x00000030;//设备错误
    public static final long ERROR_READ_HASHMAP_FAILED = 0x00000031;//读取HashMap错误
    public static final long ERROR_READ_EID_NUM_FAILED = 0x00000032;//读取eID号错误
    public static final long ERROR_PADDING_TYPE = 0x00000033;//填充类型错误
    public static final long ERROR_PADDING_DATA_LENGTH = 0x00000034;//填充数据长度错误
    public static final long ERROR_UNPADDING_DATA = 0x00000035;//反填充数据错误
    public static final long ERR_DEV_NOT_OPEN = 0x00000036;//设备未打开
    public static final long ERR_DEV_OPEN_FAILED = 0x00000037;//设备打开失败
    public static final long ERR_CARD_LOCK = 0x00000038;//eID卡已被锁定
    public static final long ERR_PIN_FAILED = 0x00000039;//PIN校验失败
    public static final long ERR_NOT_EID_CARD = 0x00000040;//当前卡片非eID卡，请使用eID卡来进行该操作。
    /**
     * Declaration order does not follow value order here (0x42 before 0x41, and 0x51 before 0x50
     * below). Every lookup tests the exact value, so source order has no effect on the result.
     */
    public static final long ERR_ASYM_ALG_NOT_SUPPORTED = 0x00000042;//指定的非对称算法不支持
    public static final long ERR_HASH_ALG_NOT_SUPPORTED = 0x00000041;//指定的Hash算法不支持
    public static final long ERR_HASH_NOT_INIT = 0x00000043;//Hash未init
    public static final long ERR_HASH_NOT_UPDATE = 0x00000044;//Hash未update
    public static final long ERR_SIGN_NOT_INIT = 0x00000045;//签名未init
    public static final long ERR_SIGN_NOT_UPDATE = 0x00000046;//签名未update
    public static final long ERR_VERIFY_NOT_INIT = 0x00000047;//验签未init
    public static final long ERR_VERIFY_NOT_UPDATE = 0x00000048;//验签未update
    public static final long ERR_NOT_FOUND_SUPPORTED_HASH_ALG = 0x00000049;//未找到支持的Hash算法
    public static final long ERR_INVALID_APP_INFO = 0x00000051;//应用专用信息对象未初始化
    public static final long ERR_NOT_FOUND_SUPPORTED_SIGN_ALG = 0x00000050;//未找到支持的签名算法
    /**
     * 0x52 is the highest library code. That keeps the whole library group well below the lowest
     * status word, 0x6282, so the two groups can share the low 16 bits without colliding.
     */
    public static final long ERR_NOT_SUPPORTED_RANDOM_LEN = 0x00000052;//不支持的随机数长度


    /**
     * The L suffix keeps these bases positive. Without it, 0xE0100000 would be a negative int
     * literal that sign-extends to 0xFFFFFFFFE0100000 when widened to long, and the masked base
     * tested in getLayerDescription would never equal it.
     */
    public static final long ERR_BASE_CARD = 0xE0100000L;//卡片应用层
    public static final long ERR_BASE_CONTEXT = 0xE0110000L;//应用上下文环境层
    public static final long ERR_BASE_UAI = 0xE0120000L;//统一应用接口层
    public static final long ERR_BASE_CARDDEVICE = 0xE0130000L;//卡设备层
    /**
     * Example: 0xE0140039 is this eID base plus type 0x39, which getErrorDescription maps to
     * PIN校验失败.
     */
    public static final long ERR_BASE_EID = 0xE0140000L;//eID层错误
    /**
     * Under this base the type is not looked up in the chain; its number is appended in decimal
     * instead.
     */
    public static final long ERR_BASE_USER = 0xE0150000L;//用户层错误




    //63 CX 校验失败，X表示剩余错误次数



    public static final long  ERR_LE_WRONG = 0x00006C00;//6CXX长度错误（Le不正确，‘XX’表示实际长度）
    public static final long  ERR_SAFE_MSG_MISSING = 0x00006987;//安全报文数据项丢失
    public static final long  ERR_SAFE_MSG_WRONG = 0x00006988;//安全报文数据项不正确

    public static final long  ERR_NOT_EF = 0x00006986;//不满足命令执行的条件（不是当前的EF）
    public static final long ERR_NOT_SAFE = 0x00006982;//安全状态不满足
    public static final long  ERR_CMD_FILE_INCOM = 0x00006981;//命令与文件结构不相容
    public static final long  ERR_CMD_UN_ACCEPT = 0x00006901;//（命令不接受）无效状态
    public static final long  ERR_FCI_P2_INVALID = 0x00006284;//FCI格式与P2指定的不符
    public static final long  ERR_FILE_INVALID = 0x00006283;//选择文件无效
    public static final long  ERR_FILE_SHORT = 0x00006282;//文件长度小于Le

    /**
     * 0x6300 keeps its own message. Masked with 0x63C0 it gives 0x6300, not 0x63C0, so the
     * remaining-tries branch passes it by and the exact test for this constant is reached.
     */
    public static final long ERR_NODATA_OR_INVALID = 0x00006300;//无数据或导入的数据无效
    public static final long ERR_MEMORY = 0x00006581;//内存错误


    public static final long ERR_LC_OR_LE = 0x00006700;//Lc或Le有错
    public static final long ERR_SAFE_MSG_NOT_SUPPORT = 0x00006882;//不支持安全报文
    public static final long ERR_CONDITION_INVALID = 0x00006985;//使用条件不满足
    public static final long ERR_DATA_INVALID = 0x00006984;//引用数据无效

    /**
     * The 0x93xx and 0x94xx words here are matched only as exact values, like the 0x6xxx ones.
     */
    public static final long ERR_ABNORMAL_CODE = 0x00009401;//功能（算法或其它）不支持
    public static final long ERR_KEY_NOTFOUND = 0x00009403;//密钥未找到
    public static final long ERR_INS_WRONG = 0x00006D00;//不正确的INS
    public static final long ERR_MAC_WRONG = 0x00009302;//MAC无效
    public static final long ERR_APP_LOCK = 0x00009303;//应用已被永久锁定

    public static final long ERR_DATA_WRONG = 0x00006F00;//数据无效
    /**
     * For this code getErrorDescription shows a card-locked prompt asking to unlock, not the text
     * in the trailing comment.
     */
    public static final long ERR_AUTHEN_METHOD_LOCKED = 0x00006983;//认证方法已经被锁定（如PIN），或无卡储值钱包文件与基本文件ID号不符


    public static final long ERR_CLA_WRONG = 0x00006E00;//不正确的CLA
    public static final long ERR_DATA_PARAM_WRONG = 0x00006A80;//数据域参数不正确
    public static final long ERR_FILE_MISSING = 0x00006A82;//没有找到文件
    public static final long ERR_RECORD_MISSING = 0x00006A83;//没有找到记录
    public static final long ERR_NO_SPACE = 0x00006A84;//没有足够的空间
    public static final long ERR_P1_P2_WRONG = 0x00006A86;//P1，P2参数不正确
    public static final long ERR_DATA_MISSING = 0x00006A88;//未找到引用数据
    public static final long ERR_FUN_NOT_SUPPORT = 0x00006A81;//功能不支持
    /**
     * 0x6B00 is matched exactly. Its bits do not contain 0x63C0 (0x6B00 & 0x63C0 is 0x6300), so it
     * reaches its own branch.
     */
    public static final long ERR_GREATER_THAN_EF = 0x00006B00;//参数错误（偏移地址超出了EF）



    /**
     * Returns text for any long and never null. A whole code of 0 gives 操作成功. A recognised layer
     * base gives either the user-layer text with the type number, or the fixed message for the
     * type (未知错误码 when none matches). Anything else gives 结果码: followed by the whole code in
     * decimal.
     */
    public static String getErrorDescription(long lCode)
    {
        // Every path below assigns a new value, so this empty initial value is never returned.
        String strDescription = "";

        // Only a whole code of exactly 0 returns here, without any lookup.
        if (ERR_SUCCESS == lCode)
        {
            strDescription = "操作成功";
        }
        else
        {
            // ~0x0000FFFFL is 0xFFFFFFFFFFFF0000, so base keeps every bit above the low 16,
            // including the top 32 bits of the long. A code must therefore arrive zero-extended.
            // Widening the negative int 0xE0140039 gives 0xFFFFFFFFE0140039, whose base matches no
            // layer, so the result is the raw decimal form with a minus sign.
            long base = lCode & ~0x0000FFFFL;
            // Example: 0xE0140039 splits into base 0xE0140000 (eID layer) and errorType 0x39, and
            // the chain below turns that into PIN校验失败.
            long errorType = lCode & 0x0000FFFFL;

            // getLayerDescription returns an empty string, not null, for an unrecognised base, so
            // the length test below is how "no known layer" is detected.
            strDescription = getLayerDescription(base);

            if(strDescription.length()>0)
            {
                if(base == ERR_BASE_USER)
                {
                    // errorType is concatenated as a decimal long. For example, 0xE015001A reads
                    // 用户层错误结果码 ：26, and no type constant is consulted for this layer.
                    strDescription += "结果码 ：" + errorType;
                }
                else
                {
                    // For the other layers the layer name is overwritten, not prefixed, so callers
                    // lose which layer failed. A layer base with type 0 also reads 操作成功.
                    if(ERR_SUCCESS == errorType)
                    {
                        strDescription = "操作成功";
                    }
                    else if(ERR_UNKNOWN == errorType)
                    {
                        strDescription = "未知错误";
                    }
                    else if (ERR_NOT_SUPPORT == errorType)
                    {
                        // This is the library code 0x02. The status word 0x6A81 further down has
                        // its own, slightly different text, 功能不支持.
                        strDescription = "函数不支持";
                    }
                    else if (ERR_BAD_CARD_OBJ == errorType)
                    {
                        strDescription = "卡对象错误";
                    }
                    else if (ERR_BAD_CARDDEV_OBJ == errorType)
                    {
                        strDescription = "卡设备对象错误";
                    }
                    else if (ERR_INVALID_PARAM == errorType)
                    {
                        strDescription = "参数错误";
                    }
                    else if (ERR_BAD_LEN == errorType)
                    {
                        strDescription = "数据长度错误";
                    }
                    else if (ERR_BAD_ALG == errorType)
                    {
                        strDescription = "算法错误";
                    }
                    else if (ERR_BAD_PADDING == errorType)
                    {
                        strDescription = "填充或反填充错误";
                    }
                    else if (ERR_BAD_IV == errorType)
                    {
                        strDescription = "初始化向量错误";
                    }
                    else if (ERR_BAD_KEY == errorType)
                    {
                        strDescription = "密钥错误";
                    }
                    else if (ERR_BAD_MODE == errorType)
                    {
                        strDescription = "对称算法模式错误";
                    }
                    else if (ERR_BAD_ROLE == errorType)
                    {
                        strDescription = "错误的角色";
                    }
                    else if (ERR_BAD_FILE_ID == errorType)
                    {
                        strDescription = "文件ID错误";
                    }
                    else if (ERR_BAD_DIR_NAME == errorType)
                    {
                        strDescription = "目录名错误";
                    }
                    else if (ERR_FILE_EXIST == errorType)
                    {
                        strDescription = "指定的文件已存在";
                    }
                    else if (ERR_FILE_NOT_EXIST == errorType)
                    {
                        strDescription = "指定的文件不存在";
                    }
                    else if (ERR_BAD_KEY_TYPE == errorType)
                    {
                        strDescription = "密钥类型错误";
                    }
                    else if (ERR_CONTAINER_EXIST == errorType)
                    {
                        strDescription = "指定的容器已存在";
                    }
                    else if (ERR_CONTAINER_NOT_EXIST == errorType)
                    {
                        strDescription = "指定的容器不存在";
                    }
                    else if (ERR_INVALID_CONTAINER == errorType)
                    {
                        strDescription = "无效的容器";
                    }
                    else if (ERR_NOT_INIT == errorType)
                    {
                        strDescription = "未完成初始化";
                    }
                    else if (ERR_LIST_DEV == errorType)
                    {
                        strDescription = "枚举设备错误";
                    }
                    else if (ERR_DEV_HANDLE == errorType)
                    {
                        strDescription = "设备句柄错误";
                    }
                    else if (ERR_DEV_NAME == errorType)
                    {
                        strDescription = "设备名错误";
                    }
                    else if (ERR_NO_DEV == errorType)
                    {
                        strDescription = "无法找到设备";
                    }
                    else if (ERR_DEVICE_OPEN == errorType)
                    {
                        strDescription = "打开设备失败";
                    }
                    else if (ERR_FUNC_ADDRESS == errorType)
                    {
                        strDescription = "加载函数地址错误";
                    }
                    else if (ERR_NO_MEMORY == errorType)
                    {
                        strDescription = "没有足够的内存";
                    }
                    else if (ERR_BAD_PIN_LEN == errorType)
                    {
                        strDescription = "PIN码长度错误";
                    }
                    else if (ERR_BAD_FILE_OFFSET == errorType)
                    {
                        strDescription = "文件偏移错误";
                    }
                    else if (ERR_SESSION_INDEX == errorType)
                    {
                        strDescription = "会话密钥索引错误";
                    }
                    else if (ERR_USER_CANCEL == errorType)
                    {
                        strDescription = "用户已取消";
                    }
                    else if (ERR_OPEN_MUTEX == errorType)
                    {
                        strDescription = "打开互斥错误";
                    }
                    else if (ERR_NO_OPEN_DEV == errorType)
                    {
                        strDescription = "无法找到已打开的设备";
                    }
                    else if (ERR_NO_ABILITY_DATA == errorType)
                    {
                        strDescription = "未找到能力文件";
                    }
                    else if (ERR_BAD_CARD_NAME == errorType)
                    {
                        // ERR_BAD_CARD_NAME (0x24) gets the same text as ERR_DEV_NAME (0x18), so
                        // the message alone does not tell those two codes apart.
                        strDescription = "设备名错误";
                    }
                    else if (ERR_BAD_FILESYSTEM == errorType)
                    {
                        strDescription = "文件系统错误";
                    }
                    else if (ERR_KEYTYPE_NO_SUITE == errorType)
                    {
                        strDescription = "指定的算法与密钥类型不匹配";
                    }
                    else if (ERR_MULTI_DEVICE == errorType)
                    {
                        strDescription = "不允许插入多个设备";
                    }
                    else if (ERR_CALC == errorType)
                    {
                        strDescription = "计算错误";
                    }
                    else if (ERR_NO_SN_BIND == errorType)
                    {
                        strDescription = "没有绑定SN";
                    }
                    else if (ERR_DEV_DISABLE == errorType)
                    {
                        strDescription = "设备错误";
                    }
                    else if (ERROR_READ_HASHMAP_FAILED == errorType)
                    {
                        strDescription = "读取HashMap错误";
                    }
                    else if (ERROR_READ_EID_NUM_FAILED == errorType)
                    {
                        strDescription = "读取eID号错误";
                    }
                    else if (ERROR_PADDING_TYPE == errorType)
                    {
                        strDescription = "填充类型错误";
                    }
                    else if (ERROR_PADDING_DATA_LENGTH == errorType)
                    {
                        strDescription = "填充数据长度错误";
                    }
                    else if (ERROR_UNPADDING_DATA == errorType)
                    {
                        strDescription = "反填充数据错误";
                    }
                    else if (ERR_DEV_NOT_OPEN == errorType)
                    {
                        strDescription = "设备未打开";
                    }
                    else if (ERR_DEV_OPEN_FAILED == errorType)
                    {
                        strDescription = "设备打开失败";
                    }
                    else if (ERR_CARD_LOCK == errorType)
                    {
                        // ERR_CARD_LOCK (0x38) and a 63C0 status word with no tries left both
                        // produce this exact text.
                        strDescription = "eID卡已被锁定";
                    }
                    else if (ERR_PIN_FAILED == errorType)
                    {
                        strDescription = "PIN校验失败";
                    }
                    else if (ERR_NOT_EID_CARD == errorType)
                    {
                        strDescription = "当前卡片非eID卡，请使用eID卡来进行该操作。";
                    }
                    else if ((errorType & 0x000063C0) == 0x000063C0)
                    {
                        // 低4位为剩余错误次数
                        if (0 == (errorType & 0x0000000f))
                        {
                            // This branch takes any error type with all bits of 0x63C0 set, not
                            // just 0x63C0 to 0x63CF. It is tested before the later status-word
                            // branches, so a value with those bits set never reaches them. No
                            // tries left means the PIN is blocked.
                            strDescription = "eID卡已被锁定";
                        }
                        else
                        {
                            // Example: errorType 0x63C3 passes the mask test, its low nibble is 3,
                            // and the result is 密码错误,剩余错误次数为3. Only the low 4 bits are read, so at
                            // most 15 remaining tries can be reported.
                            strDescription = "密码错误," + "剩余错误次数为" + String.format("%d",(errorType & 0x0000000f));
                        }
                    }
                    else if (ERR_FILE_SHORT == errorType)
                    {
                        strDescription = "文件长度小于Le";
                    }
                    else if (ERR_FILE_INVALID == errorType)
                    {
                        strDescription = "选择文件无效";
                    }
                    else if (ERR_FCI_P2_INVALID == errorType)
                    {
                        strDescription = "FCI格式与P2指定的不符";
                    }
                    else if (ERR_NODATA_OR_INVALID == errorType)
                    {
                        // Reached for 0x6300, as worked through at the constant's declaration.
                        strDescription = "无数据或导入的数据无效";
                    }
                    else if (ERR_MEMORY == errorType)
                    {
                        strDescription = "内存错误";
                    }
                    else if (ERR_LC_OR_LE == errorType)
                    {
                        strDescription = "Lc或Le有错";
                    }
                    else if (ERR_SAFE_MSG_NOT_SUPPORT == errorType)
                    {
                        strDescription = "不支持安全报文";
                    }
                    else if (ERR_CMD_UN_ACCEPT == errorType)
                    {
                        strDescription = "（命令不接受）无效状态";
                    }
                    else if (ERR_CMD_FILE_INCOM == errorType)
                    {
                        strDescription = "命令与文件结构不相容";
                    }
                    else if (ERR_NOT_SAFE == errorType)
                    {
                        strDescription = "安全状态不满足";
                    }
                    else if (ERR_CONDITION_INVALID == errorType)
                    {
                        strDescription = "使用条件不满足";
                    }
                    else if (ERR_DATA_INVALID == errorType)
                    {
                        strDescription = "引用数据无效";
                    }
                    else if (ERR_AUTHEN_METHOD_LOCKED == errorType)
                    {
                        // The text shown here differs from the one in the ERR_AUTHEN_METHOD_LOCKED
                        // declaration comment, which also mentions a file-ID mismatch.
                        strDescription = "卡片已锁死，请解锁后再尝试。";
                    }
                    else if (ERR_NOT_EF == errorType)
                    {
                        strDescription = "不满足命令执行的条件（不是当前的EF）";
                    }
                    else if (ERR_SAFE_MSG_MISSING == errorType)
                    {
                        strDescription = "安全报文数据项丢失";
                    }
                    else if (ERR_SAFE_MSG_WRONG == errorType)
                    {
                        strDescription = "安全报文数据项不正确";
                    }
                    else if (ERR_DATA_PARAM_WRONG == errorType)
                    {
                        strDescription = "数据域参数不正确";
                    }
                    else if (ERR_FUN_NOT_SUPPORT == errorType)
                    {
                        strDescription = "功能不支持";
                    }
                    else if (ERR_FILE_MISSING == errorType)
                    {
                        strDescription = "没有找到文件";
                    }
                    else if (ERR_RECORD_MISSING == errorType)
                    {
                        strDescription = "没有找到记录";
                    }
                    else if (ERR_NO_SPACE == errorType)
                    {
                        strDescription = "没有足够的空间";
                    }
                    else if (ERR_P1_P2_WRONG == errorType)
                    {
                        strDescription = "P1，P2参数不正确";
                    }
                    else if (ERR_DATA_MISSING == errorType)
                    {
                        strDescription = "未找到引用数据";
                    }
                    else if (ERR_GREATER_THAN_EF == errorType)
                    {
                        strDescription = "参数错误（偏移地址超出了EF）";
                    }
                    else if (ERR_LE_WRONG == errorType)
                    {
                        // Only the exact value 0x6C00 arrives here; the returned text still shows
                        // the XX placeholder rather than the actual length.
                        strDescription = "6CXX长度错误（Le不正确，‘XX’表示实际长度）";
                    }
                    else if (ERR_INS_WRONG == errorType)
                    {
                        strDescription = "不正确的INS";
                    }
                    else if (ERR_CLA_WRONG == errorType)
                    {
                        strDescription = "不正确的CLA";
                    }
                    else if (ERR_DATA_WRONG == errorType)
                    {
                        strDescription = "数据无效";
                    }
                    else if (ERR_MAC_WRONG == errorType)
                    {
                        strDescription = "MAC无效";
                    }
                    else if (ERR_APP_LOCK == errorType)
                    {
                        strDescription = "应用已被永久锁定";
                    }
                    else if (ERR_ABNORMAL_CODE == errorType)
                    {
                        strDescription = "功能（算法或其它）不支持";
                    }
                    else if (ERR_KEY_NOTFOUND == errorType)
                    {
                        strDescription = "密钥未找到";
                    }
                    else if (ERR_HASH_ALG_NOT_SUPPORTED == errorType)
                    {
                        strDescription = "指定的Hash算法不支持";
                    }
                    else if (ERR_ASYM_ALG_NOT_SUPPORTED == errorType)
                    {
                        strDescription = "指定的非对称算法不支持";
                    }
                    else if (ERR_HASH_NOT_INIT == errorType)
                    {
                        strDescription = "Hash未init";
                    }
                    else if (ERR_HASH_NOT_UPDATE == errorType)
                    {
                        strDescription = "Hash未update";
                    }
                    else if (ERR_SIGN_NOT_INIT == errorType)
                    {
                        strDescription = "签名未init";
                    }
                    else if (ERR_SIGN_NOT_UPDATE == errorType)
                    {
                        strDescription = "签名未update";
                    }
                    else if (ERR_VERIFY_NOT_INIT == errorType)
                    {
                        strDescription = "验签未init";
                    }
                    else if (ERR_VERIFY_NOT_UPDATE == errorType)
                    {
                        strDescription = "验签未update";
                    }
                    else if (ERR_NOT_FOUND_SUPPORTED_HASH_ALG == errorType)
                    {
                        strDescription = "未找到支持的Hash算法";
                    }
                    else if (ERR_NOT_FOUND_SUPPORTED_SIGN_ALG == errorType)
                    {
                        strDescription = "未找到支持的签名算法";
                    }
                    else if (ERR_INVALID_APP_INFO == errorType)
                    {
                        strDescription = "应用专用信息对象未初始化";
                    }
                    else if (ERR_NOT_SUPPORTED_RANDOM_LEN == errorType)
                    {
                        strDescription = "不支持的随机数长度";
                    }
                    else
                    {
                        // Any low-16-bit value that none of the tests above matches ends here.
                        // Examples are 0x2C, 0x4B and the status word 0x6A87 (0x6A87 & 0x63C0 is
                        // 0x6280, so it misses the tries branch too).
                        strDescription = "未知错误码";
                    }
                }
            }
            else
            {
                // Reached when the base names no layer. For example, a bare status word 0x6A82
                // with no layer base gives 结果码:27266, the decimal form of the whole code.
                strDescription = "结果码:" + lCode;
            }
        }

        return  strDescription;
    }



    /**
     * Compares the already masked base exactly against the six ERR_BASE constants and returns that
     * layer's name. Any other value, including 0, gives an empty string, which is the signal
     * getErrorDescription tests for.
     */
    private static String getLayerDescription(long baseLong)
    {
        // Each branch below assigns str, so the null set here is never returned.
        String str=null;
        if (baseLong == ERR_BASE_CARD)
        {
            str = "卡片应用层 ";
        }else if (baseLong == ERR_BASE_CONTEXT)
        {
            str ="应用上下文环境层";
        }
        else if (baseLong == ERR_BASE_UAI)
        {
            str = "统一应用接口层 ";
        }
        else if (baseLong == ERR_BASE_CARDDEVICE)
        {
            str = "卡设备层 ";
        }
        else if (baseLong == ERR_BASE_EID)
        {
            str = "eID层错误";
        }
        else if (baseLong == ERR_BASE_USER)
        {
            str =  "用户层错误";
        }
        else
        {
            // Returning "" rather than null lets the caller call length() without a null check.
            str =  "";
        }

        return str;
    }
}
