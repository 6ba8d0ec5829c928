/*
 * Runs methods on a dedicated background thread through a single reusable Runnable, so a new post
 * replaces any pending one.
 */
package com.it.securesystem.support.helpers;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public final class ThreadedHandlerFactory {
    /**
     * Each call starts a new HandlerThread; getLooper waits until that thread's looper is ready.
     */
    public static ThreadedHandler Create(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new PostHandler(thread.getLooper());
    }

    private static class PostHandler extends Handler implements ThreadedHandler {

        private final MethodRunnable<Executable> mRunnable = new MethodRunnable<>();

        private PostHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void postMethod(Method method) {
            // Removing the pending run first keeps at most one run queued.
            removeCallbacks(mRunnable);
            mRunnable.mMethod = method;
            post(mRunnable);
        }

        @Override
        public void stop() {
            removeCallbacks(mRunnable);
        }

        @Override
        public void release() {
            // Cancels the pending run and quits the looper; the thread then ends, and later posts
            // are not run.
            stop();
            getLooper().quit();
        }
    }

    private static final class MethodRunnable<T> implements Runnable {

        private Method mMethod;

        @Override
        public void run() {
            // A post with no method set does nothing.
            if (mMethod != null) {
                mMethod.execute();
            }
        }
    }

    @FunctionalInterface
    public interface Executable {
        void execute();
    }

    public interface ThreadedHandler {
        void postMethod(Method method);

        void stop();

        void release();
    }

    public interface Method {
        void execute();
    }
}
