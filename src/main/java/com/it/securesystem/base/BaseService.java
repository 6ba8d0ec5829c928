/*
 * Base for started services: onBind returns null, so clients cannot bind to a subclass unless it
 * overrides onBind.
 */
package com.it.securesystem.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

public abstract class BaseService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
