/*
 * Null-tolerant string helpers for blank checks, token splitting and thousands grouping of whole
 * numbers.
 */
package com.eltarix.bookchecker.b2client.FileUtil;

import java.text.DecimalFormat;
import java.util.StringTokenizer;

public class StringUtil {
    /**
     * empty 검사
     *
     * @param str
     * @return
     */
    public static boolean isEmpty(String str) {
        // Whitespace-only text counts as empty, so "  " gives true.
        return (str == null || str.trim().equals(""));
    }

    /**
     * string split
     *
     * @param str
     * @param delim
     * @return
     */
    public static String[] split(String str, String delim) {
        if (StringUtil.isEmpty(str)) {
            return null;
        }
        // StringTokenizer treats delim as a set of single characters and skips empty tokens. So
        // "a,,b" with "," gives ["a", "b"], and ",," gives null rather than an empty array.
        StringTokenizer st = new StringTokenizer(str, delim);

        int token = st.countTokens();
        if (token <= 0) {
            return null;
        }

        String[] retFuncs = new String[token];
        int idx = 0;
        while (st.hasMoreTokens()) {
            retFuncs[idx++] = st.nextToken();
        }

        return retFuncs;
    }

    /**
     * 3자리수 마다 콤마를 붙여준 형태로 String 반환 (예: 1234 -> 1,234)
     *
     * @param amount
     * @return
     */
    public static String makeComma(String amount) {
        if (amount.length() == 0) {
            return "";
        }

        // Only an optional sign and digits parse, so "12.5" or "1,000" throw
        // NumberFormatException. "-1234567" becomes "-1,234,567".
        long amount_lVal = Long.parseLong(amount);
        DecimalFormat formatter = new DecimalFormat("###,###");
        String resultVal = formatter.format(amount_lVal);

        return resultVal;
    }
}
