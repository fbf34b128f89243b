package org.drarira.Bean;

/**
 * 接口返回的外层结构: code 为结果码("10000" 成功), message 为提示, resultCode 为数据
 */
public class M_Bean<T> {
    String code;
    String message;
    T resultCode;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getResultCode() {
        return resultCode;
    }
}
