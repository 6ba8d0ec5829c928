/*
 * A TextWatcher that ignores the before-change and on-change steps and passes the trimmed text to
 * a listener after each change.
 */
package com.it.securesystem.support.helpers;

import android.text.Editable;
import android.text.TextWatcher;

public final class TextChangeListener implements TextWatcher {
    private final ChangeListener mListener;

    public interface ChangeListener {
        void afterTextChange(String text);
    }

    /**
     * With no listener, edits are watched but nothing is reported.
     */
    public TextChangeListener() {
        mListener = null;
    }

    public TextChangeListener(ChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mListener != null) {
            // Leading and trailing spaces are removed before the listener sees the text.
            mListener.afterTextChange(s.toString().trim());
        }
    }
}
