/*
 * Shows and hides a view with a delay so that brief states do not flicker. show makes the view
 * visible only after the delay, and once visible it stays at least that long before hide takes
 * effect. Pending show and hide posts are cancelled whenever the view attaches or detaches.
 */
package com.it.securesystem.support.helpers;

import android.view.View;

public class SmoothView {
    private final long mDelay;
    /**
     * Holds -1 while the view has not been made visible by a delayed show.
     */
    private long mStartTime;
    private boolean mPostedHide;
    private boolean mPostedShow;
    private boolean mDismissed;
    private final View mView;

    private final Runnable mDelayedHide;
    private final Runnable mDelayedShow;

    public SmoothView(View view, long delay) {
        mView = view;
        mDelay = delay;
        mStartTime = -1;
        mPostedHide = false;
        mPostedShow = false;
        mDismissed = false;

        mDelayedHide = () -> {
            mPostedHide = false;
            mStartTime = -1;
            mView.setVisibility(View.GONE);
        };

        mDelayedShow = () -> {
            mPostedShow = false;
            // Skips showing if hide has been called since this show was posted.
            if (!mDismissed) {
                mStartTime = System.currentTimeMillis();
                mView.setVisibility(View.VISIBLE);
            }
        };

        mView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                removeCallbacks();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                removeCallbacks();
            }
        });
    }

    private void removeCallbacks() {
        mView.removeCallbacks(mDelayedHide);
        mView.removeCallbacks(mDelayedShow);
        mPostedHide = false;
        mPostedShow = false;
    }

    public synchronized void hide() {
        mDismissed = true;
        mView.removeCallbacks(mDelayedShow);
        mPostedShow = false;
        long diff = System.currentTimeMillis() - mStartTime;
        // Example with a delay of 500: shown at 1000 and hidden at 1200 gives a diff of 200, so
        // the view goes after 300 more ms.
        if (diff >= mDelay || mStartTime == -1) {
            mView.setVisibility(View.GONE);
        } else {
            if (!mPostedHide) {
                mView.postDelayed(mDelayedHide, mDelay - diff);
                mPostedHide = true;
            }
        }
    }

    public synchronized void show() {
        // Resets the start time so that a later hide measures from when this show actually
        // displays the view.
        mStartTime = -1;
        mDismissed = false;
        mView.removeCallbacks(mDelayedHide);
        mPostedHide = false;
        if (!mPostedShow) {
            mView.postDelayed(mDelayedShow, mDelay);
            mPostedShow = true;
        }
    }
}
