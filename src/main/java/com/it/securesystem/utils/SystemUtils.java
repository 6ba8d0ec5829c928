package com.it.securesystem.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.it.securesystem.support.CommonConstants;
import com.it.securesystem.support.Debug;
import com.it.securesystem.support.helpers.VoidMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.concurrent.ExecutionException;

public final class SystemUtils
{
    private static final String TAG = SystemUtils.class.getSimpleName();

    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] CALL_PERMISSIONS = {Manifest.permission.CALL_PHONE};
    private static final String[] CAPTURE_PERMISSIONS = {Manifest.permission.CAMERA};
    private static final String[] WRITE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private SystemUtils()
    {
    }

    /**
     * Runs the method and logs, under tag, any exception it throws instead of passing it on.
     */
    public static void tryCatch(String tag, VoidMethod method)
    {
        try
        {
            method.execute();
        }
        catch (Exception e)
        {
            Debug.LogE(tag, String.valueOf(e.getMessage()), e);
        }
    }

    /**
     * Both fine and coarse must be granted, the same rule FusedLocation applies.
     */
    public static boolean hasLocationPermissions(Context context)
    {
        return hasPermissions(context, LOCATION_PERMISSIONS);
    }

    public static void requestLocationPermissions(Activity activity, int requestCode)
    {
        ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, requestCode);
    }

    public static boolean hasCallPermissions(Context context)
    {
        return hasPermissions(context, CALL_PERMISSIONS);
    }

    /**
     * Asked through the fragment, so the result reaches its onRequestPermissionsResult.
     */
    public static void requestCallPermission(Fragment fragment, int requestCode)
    {
        fragment.requestPermissions(CALL_PERMISSIONS, requestCode);
    }

    public static boolean hasCapturePermissions(Context context)
    {
        return hasPermissions(context, CAPTURE_PERMISSIONS);
    }

    public static void requestCapturePermissions(Fragment fragment, int requestCode)
    {
        fragment.requestPermissions(CAPTURE_PERMISSIONS, requestCode);
    }

    public static boolean hasWritePermissions(Context context)
    {
        return hasPermissions(context, WRITE_PERMISSIONS);
    }

    public static void requestWritePermissions(Fragment fragment, int requestCode)
    {
        fragment.requestPermissions(WRITE_PERMISSIONS, requestCode);
    }

    private static boolean hasPermissions(Context context, String[] permissions)
    {
        for (String permission : permissions)
        {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * One-button alert; a null action just closes it.
     */
    public static void displayAlert(Context context, String message, int positiveLabel, VoidMethod positiveAction)
    {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positiveLabel, (dialog, which) -> execute(positiveAction))
                .show();
    }

    /**
     * Not cancelable, so one of the two actions always runs (a null one only closes the alert).
     * A null title shows none.
     */
    public static void displayAlert(Context context, String title, int message, int positiveLabel, int negativeLabel,
                                    VoidMethod positiveAction, VoidMethod negativeAction)
    {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveLabel, (dialog, which) -> execute(positiveAction))
                .setNegativeButton(negativeLabel, (dialog, which) -> execute(negativeAction))
                .show();
    }

    private static void execute(VoidMethod method)
    {
        if (method != null)
            method.execute();
    }

    /**
     * Hides the keyboard of the dialog's focused view, or of the activity's when the dialog is
     * null.
     */
    public static void hideKeyboard(Context context, Dialog dialog)
    {
        if (context == null)
            return;
        View view = dialog != null ? dialog.getCurrentFocus()
                : context instanceof Activity ? ((Activity) context).getCurrentFocus() : null;
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && manager != null)
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The SIM's own number without country code or trunk zero, or "" when unknown. Needs
     * READ_PHONE_STATE, which the callers check first.
     */
    public static String getPhoneNumber(Context context)
    {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? "" : StringUtils.extractPhoneNumber(StringUtils.nonNull(manager.getLine1Number()));
    }

    public static boolean isGpsEnabled(Context context)
    {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Opens the system location settings, where the user can switch location on.
     */
    public static void requestEnableLocation(Context context)
    {
        if (context != null)
            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Places the call directly, so CALL_PHONE must already be granted.
     */
    public static void makePhoneCall(Context context, String number)
    {
        context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:".concat(number))));
    }

    /**
     * Blocks, so it must run off the main thread. The image is scaled to the attachment limits
     * and written as a JPEG temp file.
     */
    public static File handleUriForImage(Context context, Uri uri) throws ExecutionException, InterruptedException, IOException
    {
        return writeImage(context, uri, CommonConstants.MAX_ATTACHMENT_WIDTH, CommonConstants.MAX_ATTACHMENT_HEIGHT, CommonConstants.MAX_ATTACHMENT_QUALITY);
    }

    /**
     * Same as above with maxSize as both the width and height limit and the given JPEG quality.
     */
    public static File handleUriForImage(Context context, Uri uri, int maxSize, int quality) throws ExecutionException, InterruptedException, IOException
    {
        return writeImage(context, uri, maxSize, maxSize, quality);
    }

    /**
     * The file comes from FileUtils.createTempFile, in the app's cache directory.
     */
    private static File writeImage(Context context, Uri uri, int width, int height, int quality) throws ExecutionException, InterruptedException, IOException
    {
        Bitmap bitmap = ImageUtils.getImage(context, uri, width, height).get();
        File file = FileUtils.createTempFile();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return file;
    }

    /**
     * Saves into the public Downloads directory under the URL's last path segment and notifies
     * when done.
     */
    public static void startDownload(DownloadManager downloadManager, String url)
    {
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        downloadManager.enqueue(request);
    }

    /**
     * SHA-1 of the first signing certificate as upper-case hex pairs joined by ':', or null when
     * it cannot be read.
     */
    public static String getCertificateSHA1Fingerprint(Context context)
    {
        try
        {
            byte[] certificate = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)
                    .signatures[0].toByteArray();
            StringBuilder builder = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA1").digest(certificate))
            {
                if (builder.length() > 0)
                    builder.append(':');
                builder.append(String.format("%02X", b));
            }
            return builder.toString();
        }
        catch (Exception e)
        {
            Debug.LogE(TAG, e);
            return null;
        }
    }
}
