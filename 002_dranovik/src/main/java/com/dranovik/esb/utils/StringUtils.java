/*
 * Small string helpers for emptiness checks, trimming, and extracting the text between two
 * markers.
 */
package com.dranovik.esb.utils;

/**
 * 字符串工具类, 所有方法对null安全
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        // A string of only whitespace counts as not empty here.
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static String trim(String str) {
        return str == null ? null : str.trim();
    }

    /**
     * 截取open与close之间的第一段字符串, 任一标记不存在时返回null
     */
    public static String substringBetween(String str, String open, String close) {
        if (str == null || open == null || close == null) {
            return null;
        }
        int start = str.indexOf(open);
        if (start < 0) {
            return null;
        }
        // The search for close starts after the end of open, so the two markers never overlap;
        // "<A>x</A>" with "<A>" and "</A>" gives "x".
        int end = str.indexOf(close, start + open.length());
        if (end < 0) {
            return null;
        }
        return str.substring(start + open.length(), end);
    }
}
