// Stand-in for the DynamicToast library (not served here): only what the app calls.
package com.pranavpandey.android.dynamic.toasts;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.ColorUtils;

/**
 * Short toasts drawn as a plain TextView in the background colour applied through {@link Config}.
 */
public class DynamicToast {

    private static int sBackgroundColor = Color.DKGRAY;

    public static Toast make(Context context, CharSequence text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        TextView view = new TextView(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding / 2, padding, padding / 2);
        view.setText(text);
        view.setBackgroundColor(sBackgroundColor);
        view.setTextColor(ColorUtils.calculateLuminance(sBackgroundColor) > 0.5 ? Color.BLACK : Color.WHITE);
        toast.setView(view);
        return toast;
    }

    /**
     * Colour settings; they take effect on {@link #apply()}.
     */
    public static class Config {

        private static final Config sInstance = new Config();

        private int mBackgroundColor = sBackgroundColor;

        public static Config getInstance() {
            return sInstance;
        }

        public Config setDefaultBackgroundColor(int color) {
            mBackgroundColor = color;
            return this;
        }

        public void apply() {
            sBackgroundColor = mBackgroundColor;
        }
    }
}
