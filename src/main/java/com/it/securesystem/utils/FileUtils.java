/*
 * Takes file names and extensions from URL paths, and creates camera temp files and Uris that
 * other apps can open. getName strips everything up to the last '/' or '\\', and getExtension uses
 * the last dot only when it lies after that separator. On a Windows-style file system, a ':' in
 * the last path component is rejected before an extension is looked up. On other systems that
 * check is skipped. A null byte anywhere in the path throws IllegalArgumentException.
 */
package com.it.securesystem.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public final class FileUtils
{
    public static final String IMAGE_EXTENSION = ".jpg";

    private FileUtils()
    {
    }

    private static final String TAG = FileUtils.class.getSimpleName();

    private static final char EXTENSION_SEPARATOR = '.';
    private static final char UNIX_SEPARATOR = '/';
    private static final char WINDOWS_SEPARATOR = '\\';
    private static final char SYSTEM_SEPARATOR = File.separatorChar;
    /**
     * Whichever of '/' and '\\' the system does not use. The static block below runs after
     * SYSTEM_SEPARATOR is set, because static initializers run in textual order.
     */
    private static char OTHER_SEPARATOR;

    static
    {
        if (isSystemWindows())
        {
            OTHER_SEPARATOR = UNIX_SEPARATOR;
        }
        else
        {
            OTHER_SEPARATOR = WINDOWS_SEPARATOR;
        }
    }

    private static final String EMPTY_STRING = "";
    private static final int NOT_FOUND = -1;

    public static String getFileNameWithExtension(String fileUrl) throws MalformedURLException
    {
        URL url = new URL(fileUrl);
        return getName(url.getPath());
    }

    /**
     * For ".../photo.jpg", the trailing extension "jpg" is removed, leaving "photo.". Every
     * remaining dot is then removed, giving "photo". A name without an extension passes through
     * unchanged, because removing "" changes nothing.
     */
    public static String getFileNameWithoutExtension(String fileUrl) throws MalformedURLException
    {
        URL url = new URL(fileUrl);
        String fileName = getName(url.getPath());
        fileName = fileName.substring(0, fileName.length() - getExtension(fileName).length());
        if (fileName.contains("."))
        {
            fileName = fileName.replace(".", "");
        }
        return fileName;
    }

    private static String getName(String filename)
    {
        if (filename == null)
        {
            return null;
        }
        failIfNullBytePresent(filename);
        // With no separator the index is -1, so the whole string is returned.
        return filename.substring(indexOfLastSeparator(filename) + 1);
    }

    private static void failIfNullBytePresent(String path)
    {
        int len = path.length();
        for (int i = 0; i < len; i++)
        {
            if (path.charAt(i) == 0)
            {
                throw new IllegalArgumentException("Null byte present in file/path name. There are no known legitimate use cases for such data, but several injection attacks may use it");
            }
        }
    }

    private static int indexOfLastSeparator(String filename)
    {
        if (filename == null)
        {
            return NOT_FOUND;
        }
        else
        {
            int lastUnixPos = filename.lastIndexOf(UNIX_SEPARATOR);
            int lastWindowsPos = filename.lastIndexOf(WINDOWS_SEPARATOR);
            // Both kinds of separator count on every system, so "a\\b/c.txt" gives index 3 and
            // name "c.txt".
            return Math.max(lastUnixPos, lastWindowsPos);
        }
    }

    public static String getExtension(String filename) throws IllegalArgumentException
    {
        if (filename == null)
        {
            return null;
        }
        else
        {
            int index = indexOfExtension(filename);
            if (index == NOT_FOUND)
            {
                return EMPTY_STRING;
            }
            else
            {
                return filename.substring(index + 1);
            }
        }
    }

    private static int indexOfExtension(String filename) throws IllegalArgumentException
    {
        if (filename == null)
        {
            return NOT_FOUND;
        }
        else
        {
            if (isSystemWindows())
            {
                int offset = getAdsCriticalOffset(filename);
                if (filename.indexOf(':', offset) != NOT_FOUND)
                {
                    throw new IllegalArgumentException("NTFS ADS separator (':') in file name is forbidden.");
                }
            }
            int extensionPos = filename.lastIndexOf(EXTENSION_SEPARATOR);
            int lastSeparator = indexOfLastSeparator(filename);
            // A dot before the last separator belongs to a directory name, so "dir.v2/file" has no
            // extension.
            return lastSeparator > extensionPos ? NOT_FOUND : extensionPos;
        }
    }

    /**
     * Returns the index where the last path component starts, or 0 if there is no separator. A
     * drive colon such as the one in "C:\\x.txt" comes before this offset and is allowed.
     */
    private static int getAdsCriticalOffset(String fileName)
    {
        int offset1 = fileName.lastIndexOf(SYSTEM_SEPARATOR);
        int offset2 = fileName.lastIndexOf(OTHER_SEPARATOR);
        if (offset1 == NOT_FOUND)
        {
            return offset2 == NOT_FOUND ? 0 : offset2 + 1;
        }
        else if (offset2 == NOT_FOUND)
        {
            return offset1 + 1;
        }
        return Math.max(offset1, offset2) + 1;
    }

    private static boolean isSystemWindows()
    {
        return SYSTEM_SEPARATOR == WINDOWS_SEPARATOR;
    }

    public static File createTempFile() throws IOException
    {
        // The current time in milliseconds is the name prefix, and the OS adds a unique suffix
        // before ".jpg".
        return File.createTempFile(String.valueOf(System.currentTimeMillis()), IMAGE_EXTENSION);
    }

    public static Uri getFileUri(Context context, File file)
    {
        // API 19 and below get a plain file Uri. Newer versions go through FileProvider under the
        // authority "<package>.provider", which must match a provider the app declares.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? Uri.fromFile(file) : FileProvider.getUriForFile(context, context.getPackageName().concat(".provider"), file);
    }
}
