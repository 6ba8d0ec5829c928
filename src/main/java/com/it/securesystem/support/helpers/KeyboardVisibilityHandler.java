/*
 * Detects whether the soft keyboard is shown by listening to global layouts of a root view and
 * comparing the window's visible frame with the root height. attachKeyboardListeners registers the
 * listener at most once, and onDestroy removes it. In between, every layout pass reports true or
 * false to the callback, not only changes.
 */
package com.it.securesystem.support.helpers;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public final class KeyboardVisibilityHandler {

    /**
     * A simple value holder carrying a show flag; nothing in this class creates it.
     */
    public static class HomeBottomBarVisibilityEvent {
        public final boolean mShow;

        public HomeBottomBarVisibilityEvent(boolean show) {
            this.mShow = show;
        }
    }

    private final View mRootView;
    private final DataMethod<Boolean> mOnKeyboardStateChanged;
    private Activity mActivity;
    private boolean mIsKeyboardListenerAttached = false;

    public KeyboardVisibilityHandler(final View rootView,
                                     Activity activity,
                                     DataMethod<Boolean> onKeyboardStateChanged) {
        this.mRootView = rootView;
        this.mActivity = activity;
        this.mOnKeyboardStateChanged = onKeyboardStateChanged;
    }

    public void onDestroy() {
        if (mIsKeyboardListenerAttached) {
            mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardVisibilityListener);
        }
    }

    private final ViewTreeObserver.OnGlobalLayoutListener mKeyboardVisibilityListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (mActivity == null) {
                return;
            }
            Rect uiRectScreen = new Rect();
            mRootView.getWindowVisibleDisplayFrame(uiRectScreen);

            // Root view height minus visible frame height; a gap over 500 pixels counts as the
            // keyboard being open, for example 2000 - 1300 = 700 reports true.
            int heightDiff = mRootView.getRootView().getHeight() - (uiRectScreen.bottom - uiRectScreen.top);
            if (heightDiff > 500) {
                mOnKeyboardStateChanged.execute(true);
            } else {
                mOnKeyboardStateChanged.execute(false);
            }
        }
    };

    public void attachKeyboardListeners() {
        // This guard keeps the listener from being registered twice.
        if (mIsKeyboardListenerAttached) {
            return;
        }
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardVisibilityListener);
        mIsKeyboardListenerAttached = true;
    }

}
