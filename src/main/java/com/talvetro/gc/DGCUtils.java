/*
 * Validates mainland-China mobile numbers before they are used for login or binding.
 */
package com.talvetro.gc;

import java.util.regex.Pattern;

/**
 * SDK的工具方法。
 */
public final class DGCUtils {
    /**
     * 中国大陆的手机号：1开头的11位数字，第二位为3-9。
     */
    private static final Pattern CELLPHONE = Pattern.compile("^1[3-9]\\d{9}$");

    private DGCUtils() {
    }

    /**
     * 检查手机号的格式，null为不合法。
     */
    public static boolean checkCellphone(String cellphone) {
        // "13812345678" passes; "12812345678" fails on the second digit and a 10-digit number
        // fails on length.
        return cellphone != null && CELLPHONE.matcher(cellphone).matches();
    }
}
