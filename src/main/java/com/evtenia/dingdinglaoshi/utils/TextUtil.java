/*
 * Text helpers for display: width-based truncation, phone validation and masking, joining page
 * numbers, and mapping numbers and audit codes to Chinese labels.
 */
package com.evtenia.dingdinglaoshi.utils;

import android.text.TextUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {
    //5个字符及以内不压缩
    public static String ellipsize(String beforeShow) {
        if (TextUtils.isEmpty(beforeShow)) {
            return "";
        }
        if (beforeShow.length() <= 5) {
            return beforeShow;
        }

        // CJK and related characters count as width 2 and all others as 1. The loop checks the
        // width before adding each character, so it stops at the first index where the width has
        // already reached 10. For "一二三四五六", the width hits 10 after five characters, index becomes
        // 5 and the result is "一二三四五...".
        int length = 0;
        int index = 0;
        for (int i = 0; i < beforeShow.length(); i++) {
            if (length >= 10) {
                index = i;
                break;
            }
            if (isCjkChar(beforeShow.charAt(i))) {
                length += 2;
            } else {
                length += 1;
            }
        }
        String afterShow;
        // If the loop never broke, the string fits in width 10 and is kept whole: ten ASCII
        // letters end with length 10 but index 0. A kept prefix can reach width 11 when a wide
        // character crosses the limit, as with nine letters, then an ideograph, then more text.
        if (length < 10 || index == 0) {
            afterShow = beforeShow;
        } else {
            afterShow = beforeShow.substring(0, index);
            afterShow += "...";
        }
        return afterShow;
    }

    /**
     * General punctuation and full-width forms are included as well, so dashes, curly quotes and
     * full-width letters also count as wide.
     */
    private static boolean isCjkChar(char ch) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(ch);
        // CJK字符
        return (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                // CJK标点符号
                || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION
                || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                // 中文全角字符
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS);
    }

    /**
     * 手机号正则表达式
     */
    private static final String PHONE_PATTERN = "[1][345789]\\d{9}";

    /**
     * The whole string must match: 11 digits, a leading 1, then 3, 4, 5, 7, 8 or 9. Null or empty
     * input gives false.
     */
    public static boolean isMobileNumber(String cellPhoneOrTel) {
        boolean isTelNumber = false;
        if (cellPhoneOrTel != null && !"".equals(cellPhoneOrTel)) {
            Pattern p = Pattern.compile(PHONE_PATTERN);
            Matcher m = p.matcher(cellPhoneOrTel);
            isTelNumber = m.matches();
        }
        return isTelNumber;
    }

    /**
     * Hides the middle four digits of every 11-digit run, so 13812345678 becomes 138****5678; null
     * input throws.
     */
    public static String maskPhone(String phone) {
        return phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
    }

    /**
     * A null or empty list gives "0"; otherwise the values are joined with 、, so [3, 5, 8] becomes
     * "3、5、8".
     */
    public static String joinPages(List<Integer> pages) {
        if (pages == null || pages.isEmpty()) {
            return "0";
        } else {
            StringBuilder builder = new StringBuilder("");
            int length = pages.size();
            for (int i = 0; i < length; i++) {
                builder.append(pages.get(i));
                if (i != length - 1) {
                    builder.append("、");
                }
            }
            return builder.toString();
        }
    }

    /**
     * Unlike toChineseGradeNumeral in GradeUtils, numbers outside 1 to 12 come back as decimal
     * digits, so 13 becomes "13".
     */
    public static String toChineseNumeral(int number) {
        String result;
        switch (number) {
            case 1:
                result = "一";
                break;
            case 2:
                result = "二";
                break;
            case 3:
                result = "三";
                break;
            case 4:
                result = "四";
                break;
            case 5:
                result = "五";
                break;
            case 6:
                result = "六";
                break;
            case 7:
                result = "七";
                break;
            case 8:
                result = "八";
                break;
            case 9:
                result = "九";
                break;
            case 10:
                result = "十";
                break;
            case 11:
                result = "十一";
                break;
            case 12:
                result = "十二";
                break;
            default:
                result = number + "";
        }

        return result;
    }

    /**
     * Only codes 1, 3, 4 and 5 have labels; any other code returns an empty string.
     */
    public static String getAuditStatusText(int status) {
        String statusText = "";

        switch (status) {
            case 4:
                statusText = "准备上架中";
                break;
            case 1:
                statusText = "审核中";
                break;
            case 5:
                statusText = "申请上架失败";
                break;
            case 3:
                statusText = "审核未通过";
                break;
        }
        return statusText;
    }
}
