/*
 * Small string, URL, distance and storage helpers; getRealUrl is the only one that depends on the
 * server setting and on OkHttpClientManager.redirect.
 */
package org.drarira.Utils;

import android.os.Environment;

import java.util.Locale;

/**
 * 通用工具
 */
public class GeneralUtil {

    /** 接口服务器, 服务器返回的相对路径 (如 /Uploads/a.jpg) 都在它下面 */
    private static final String SERVER = "https://203.0.113.10";

    /** null 或 "" 为空 */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /** 11 位大陆手机号: 1 开头, 第二位 3-9 */
    public static boolean isPhoneNum(String str) {
        // Must match the whole string: "13812345678" passes, while "12812345678" fails on the
        // second digit and "+8613812345678" fails on the prefix.
        return str != null && str.matches("1[3-9]\\d{9}");
    }

    /** 服务器相对路径转为完整 URL, 已是完整 URL 的不变; 空路径为 "" */
    public static String getRealUrl(String path) {
        if (isEmpty(path)) {
            return "";
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        // The slash is added only when it is missing, so "Uploads/a.jpg" and "/Uploads/a.jpg" give
        // the same URL. The result then goes through redirect like every request URL.
        return OkHttpClientManager.redirect(SERVER + (path.startsWith("/") ? "" : "/") + path);
    }

    /** 距离 (米) 显示为 "850m" 或 "1.2km" */
    public static String getKiloMeter(String meter) {
        if (isEmpty(meter)) {
            return "";
        }
        double m = Double.parseDouble(meter);
        // "850.7" gives "850m" (truncated), and "1234" gives "1.2km". Locale.US keeps the decimal
        // point a dot. Text that is not a number throws NumberFormatException.
        return m < 1000 ? (int) m + "m" : String.format(Locale.US, "%.1fkm", m / 1000);
    }

    public static boolean isSdcardExisting() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
