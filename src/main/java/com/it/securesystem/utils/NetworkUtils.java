/*
 * Reports whether the device currently has a connected active network.
 */
package com.it.securesystem.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils
{
    private NetworkUtils()
    {
    }

    /**
     * Returns true only when an active network exists and reports itself connected. A null
     * context, missing ConnectivityManager or no active network gives false.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        if (context == null)
            return false;
        boolean result = false;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null)
            return false;
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null)
        {
            if (networkInfo.isConnected())
                result = true;
        }
        else
        {
            result = false;
        }
        return result;
    }
}
