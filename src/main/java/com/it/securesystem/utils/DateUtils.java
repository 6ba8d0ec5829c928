/*
 * Converts date strings between SimpleDateFormat patterns and formats the current time, with the
 * device's default locale for both.
 */
package com.it.securesystem.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils
{
    public static final String DISPLAY_DATE_FORMAT = "dd-MMM-yy";
    public static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private DateUtils()
    {
    }

    /**
     * Typical use is SERVER_FORMAT to DISPLAY_DATE_FORMAT. New formatters are built on every call,
     * so no SimpleDateFormat instance is shared between threads.
     */
    public static String formatDate(String date, String sourceFormat, String targetFormat) throws ParseException
    {
        SimpleDateFormat inputFormat = new SimpleDateFormat(sourceFormat, Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat(targetFormat, Locale.getDefault());
        Date sourceDate = inputFormat.parse(date);
        return outputFormat.format(sourceDate);
    }

    public static String getCurrentDate(String dateFormat)
    {
        return new SimpleDateFormat(dateFormat, Locale.getDefault()).format(new Date(System.currentTimeMillis()));
    }
}
