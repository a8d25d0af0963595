/*
 * Static string helpers for an LCDUI Font: cutting a string to a pixel width, wrapping it into
 * lines that fit, splitting on '&', and building a run of asterisks. The split and wrap methods
 * fill a String array that grows through resizeArray when full. That array is trimmed to the exact
 * count before it is returned.
 */
package com.tencent.mbox;

import javax.microedition.lcdui.Font;

public final class TextUtil {

    /**
     * Keeps the longest prefix whose summed char widths stay within width: with char width 6 and
     * width 15 it keeps two chars, since the third brings the sum to 18.
     */
    public static String truncateToWidth(String src, int width, Font font) {
        char[] chars = src.toCharArray();
        StringBuffer sb = new StringBuffer();
        int currentWidth = 0;
        for (int i = 0; i < chars.length; i++) {
            currentWidth += font.charWidth(chars[i]);
            if (currentWidth > width) {
                break;
            }
            sb.append(chars[i]);
        }
        return sb.toString();
    }

    /**
     * Splits on '&' and drops empty pieces, so "a&&b&" gives {"a", "b"}, and an empty string gives
     * a zero-length array. The array starts at six slots and grows by three when full.
     */
    public static String[] splitOnAmpersand(String src, char ch) {
        String[] strs = {
            null,
            null,
            null,
            null,
            null,
            null
        };
        char chars[] = src.toCharArray();
        StringBuffer sb = new StringBuffer();
        int fromIndex = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] != '&') {
                sb.append(chars[i]);

            } else {
                if (sb.length() > 0) {
                    if (fromIndex == strs.length) {
                        strs = resizeArray(strs, fromIndex + 3);
                    }
                    strs[fromIndex] = sb.toString();
                    fromIndex++;
                    sb.delete(0, sb.length());
                }
            }
        }

        if (sb.length() > 0) {
            if (fromIndex == strs.length) {
                strs = resizeArray(strs, fromIndex + 1);
            }
            strs[fromIndex] = sb.toString();
            fromIndex++;
        }

        if (fromIndex < strs.length) {
            return resizeArray(strs, fromIndex);
        }
        return strs;
    }

    /**
     * Builds lines whose width stays strictly below width; the char that reaches width starts the
     * next line. With char width 4 and width 10, "abcd" gives {"ab", "cd"}. Returns null when one
     * char alone is wider than width.
     */
    public static String[] wrapText(String source, Font font, int width) {
        String[] str = {
            null,
            null,
            null
        };
        char[] chars = source.toCharArray();
        StringBuffer sb = new StringBuffer();
        int currentWidth = 0;
        int fromIndex = 0;
        for (int i = 0; i < chars.length; i++) {
            currentWidth += font.charWidth(chars[i]);
            if (currentWidth < width) {
                sb.append(chars[i]);

            } else {
                currentWidth = font.charWidth(chars[i]);
                if (currentWidth > width) {
                    return null;
                }
                if (fromIndex == str.length) {
                    str = resizeArray(str, fromIndex + 3);
                }
                str[fromIndex] = sb.toString();
                fromIndex++;
                sb.delete(0, sb.length());
                sb.append(chars[i]);
            }
        }
        if (sb.length() > 0) {
            if (fromIndex == str.length) {
                str = resizeArray(str, fromIndex + 1);
            }
            str[fromIndex] = sb.toString();
            fromIndex++;
        }
        if (fromIndex < str.length) {
            return resizeArray(str, fromIndex);
        }
        return str;
    }

    /**
     * Returns a new array of length count holding the first entries, truncating when count is
     * smaller and padding with null when it is larger; an equal count returns arr itself.
     */
    private static String[] resizeArray(String[] arr, int count) {
        int i = 0;
        if (count < arr.length) {
            String[] tmp = new String[count];
            for (i = 0; i < count; i++) {
                tmp[i] = arr[i];
            }
            arr = new String[tmp.length];
            for (i = 0; i < count; i++) {
                arr[i] = tmp[i];
            }
            return arr;
        }
        if (count > arr.length) {
            String[] tmp = new String[arr.length];
            for (i = 0; i < arr.length; i++) {
                tmp[i] = arr[i];
            }
            arr = new String[count];
            for (i = 0; i < tmp.length; i++) {
                arr[i] = tmp[i];
            }
        }

        return arr;
    }

    /**
     * Returns numElements asterisks, or an empty string for a zero or negative count.
     */
    public static String stars(int numElements) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < numElements; i++) {
            sb.append('*');
        }
        return sb.toString();
    }

}
