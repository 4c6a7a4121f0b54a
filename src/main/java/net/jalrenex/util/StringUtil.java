/*
 * Small helpers for turning text into numbers and plain text.
 */
package net.jalrenex.util;

public class StringUtil {

    /** The trimmed decimal value of s, or 0 when s is null or not a number. */
    public static int parseInt(String s) {
        try {
            // " 42 " gives 42; "4.2" or "" gives 0.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** s without its HTML tags. */
    public static String trimHtmlTags(String s) {
        return s == null ? null : s.replaceAll("<[^>]*>", "");
    }
}
