/*
 * String helpers: null-to-default conversion, empty and blank tests, word capitalization, parsing
 * of flags and integers, phone-number normalization with libphonenumber, and query-string URL
 * building. Parse failures are logged through Debug.LogE and replaced with a default rather than
 * thrown.
 */
package com.it.securesystem.utils;

import android.net.Uri;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.it.securesystem.support.Debug;

import java.util.HashMap;
import java.util.Locale;

public final class StringUtils
{
    private StringUtils()
    {
    }

    /**
     * Any non-null object is turned into a string with toString, so a number 5 gives "5".
     */
    public static String nonNull(Object o)
    {
        return o == null ? "" : o.toString();
    }

    public static CharSequence nonNull(CharSequence cs)
    {
        return cs == null ? "" : cs;
    }

    public static String nonNull(String s)
    {
        return s == null ? "" : s;
    }

    public static String nonNull(String s, String defaultStr)
    {
        return s == null ? defaultStr : s;
    }

    public static boolean isEmpty(String s)
    {
        return s == null || s.isEmpty();
    }

    /**
     * Unlike isEmpty, this trims first, so "  " counts as empty here.
     */
    public static boolean isNotEmpty(String s)
    {
        return s != null && !s.trim().isEmpty();
    }

    public static boolean isBlank(String s)
    {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Passing null as the delimiter array makes whitespace the delimiter, so "hello WORLD" gives
     * "Hello World".
     */
    public static String capitalize(String str)
    {
        return capitalize(str, true, null);
    }

    /**
     * With toLower set, a null str becomes "" before the empty check. Without it, null comes back
     * as null. An empty delimiter array returns str without capitalizing, though it may already be
     * lowercased.
     */
    public static String capitalize(String str, boolean toLower, char... delimiters)
    {
        if (toLower)
            str = nonNull(str).toLowerCase();

        int delimLen = delimiters == null ? -1 : delimiters.length;
        if (isEmpty(str) || delimLen == 0)
            return str;

        char[] buffer = str.toCharArray();
        boolean capitalizeNext = true;

        for (int i = 0; i < buffer.length; i++)
        {
            char ch = buffer[i];
            if (isDelimiter(ch, delimiters))
                capitalizeNext = true;
            else if (capitalizeNext)
            {
                buffer[i] = Character.toTitleCase(ch);
                capitalizeNext = false;
            }
        }

        return new String(buffer);
    }

    private static boolean isDelimiter(char ch, char[] delimiters)
    {
        if (delimiters == null)
        {
            return Character.isWhitespace(ch);
        }
        else
        {
            for (char delimiter : delimiters)
            {
                if (ch == delimiter)
                    return true;
            }

            return false;
        }
    }

    public static boolean isOne(String str)
    {
        return str != null && str.trim().equalsIgnoreCase("1");
    }

    public static boolean isTrue(String str)
    {
        return str != null && str.trim().equalsIgnoreCase("true");
    }

    /**
     * Read once when the class loads, from the country of the default locale at that moment.
     */
    public final static String DEFAULT_REGION = Locale.getDefault().getCountry();
    private static final String TAG = StringUtils.class.getSimpleName();

    /**
     * Only numbers starting with '+' or '0' are parsed. A country code or trunk prefix is dropped,
     * so "+1 650 253 0000" gives "6502530000". On a parse failure, an input shorter than 5
     * characters gives "", and a longer one is returned unchanged.
     */
    public static String extractPhoneNumber(String number)
    {
        try
        {
            if (number.startsWith("+") || number.startsWith("0"))
                number = String.valueOf(PhoneNumberUtil.getInstance().parse(number, DEFAULT_REGION).getNationalNumber()).trim();
        }
        catch (NumberParseException e)
        {
            Debug.LogE(TAG, e);

            if (number.length() < 5)
                return "";
        }

        return nonNull(number);
    }

    /**
     * Parameters are appended in HashMap iteration order, which is not insertion order.
     * Uri.Builder encodes each key and value.
     */
    public static String buildUrl(String url, HashMap<String, String> params)
    {
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();

        for (String key : params.keySet())
            uriBuilder.appendQueryParameter(key, params.get(key));

        return uriBuilder.build().toString();
    }

    public static boolean isNotBlank(String s)
    {
        return !isBlank(s);
    }

    /**
     * Any exception, including for null or "12a", is logged and gives defaultValue.
     */
    public static int getIntValue(String str, int defaultValue)
    {
        try
        {
            return Integer.parseInt(str);
        }
        catch (Exception e)
        {
            Debug.LogE(TAG, e);
            return defaultValue;
        }
    }

    /**
     * Both sides are trimmed before comparing, so " a" and "a " are equal. A null string1 gives
     * false.
     */
    public static boolean trimEquals(String string1, String string2)
    {
        return string1 != null && string1.trim().equals(string2.trim());
    }
}
