/*
 * Types a string into an EditText one character at a time by posting one delayed append per
 * character on the view, 5 ms apart. Pending posts are kept so that a new animate or a release can
 * cancel them.
 */
package com.it.securesystem.support.helpers;

import android.util.LongSparseArray;
import android.widget.EditText;

public final class EditTextAnimator {
    private final EditText mEditText;
    private final LongSparseArray<DataRunnable<CharSequence>> mAnimatorArray = new LongSparseArray<>();

    public EditTextAnimator(EditText editText) {
        mEditText = editText;
    }

    public void animate(String text) {
        // Cancels any animation still running so that two strings never interleave.
        release();
        char[] charArr = text.toCharArray();
        int count = charArr.length;
        mEditText.setText("");
        for (int i = 0; i < count; i++) {
            long key = i;
            mAnimatorArray.put(key, new DataRunnable<CharSequence>(String.valueOf(charArr[i])) {
                @Override
                public void run() {
                    mEditText.append(getData());
                }
            });
            // Character i is appended after i*5 ms, so a 4-character string finishes at 15 ms.
            mEditText.postDelayed(mAnimatorArray.get(key), i * 5L);
        }
    }

    public void release() {
        long count = mAnimatorArray.size();
        for (int i = 0; i < count; i++) {
            mEditText.removeCallbacks(mAnimatorArray.get(mAnimatorArray.keyAt(i)));
        }
        mAnimatorArray.clear();
    }
}
