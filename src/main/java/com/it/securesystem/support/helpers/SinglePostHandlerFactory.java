/*
 * Wraps a Handler around one reusable Runnable so that at most one call is pending at a time. Each
 * post first removes the pending one, then runs the current Method later on the handler's thread.
 */
package com.it.securesystem.support.helpers;

import android.os.Handler;

public final class SinglePostHandlerFactory {
    /**
     * Uses Handler's no-argument constructor, so it must be called on a thread with a Looper, and
     * posts run on that thread.
     */
    public static SinglePostHandler Create() {
        return new PostHandler();
    }

    private static class PostHandler extends Handler implements SinglePostHandler {

        private final MethodRunnable<Executable> mRunnable = new MethodRunnable<>();

        @Override
        public void setMethod(Method method) {
            // Swaps the method without posting; a post already pending will run the new method,
            // because run reads it only when it executes.
            mRunnable.mMethod = method;
        }

        @Override
        public void postMethod(Method method) {
            removeCallbacks(mRunnable);
            mRunnable.mMethod = method;
            post(mRunnable);
        }

        @Override
        public void postCurrent() {
            removeCallbacks(mRunnable);
            post(mRunnable);
        }

        @Override
        public void postCurrentDelayed(long delay) {
            removeCallbacks(mRunnable);
            postDelayed(mRunnable, delay);
        }

        @Override
        public void postMethod(Method method, long delay) {
            removeCallbacks(mRunnable);
            mRunnable.mMethod = method;
            postDelayed(mRunnable, delay);
        }

        @Override
        public void stop() {
            // Cancels the pending run but keeps the method, so postCurrent can run it again.
            removeCallbacks(mRunnable);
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

    public interface SinglePostHandler {
        void postMethod(Method method);

        void postCurrent();

        void postCurrentDelayed(long delay);

        void postMethod(Method method, long delay);

        void setMethod(Method method);

        void stop();
    }

    public interface Method {
        void execute();
    }
}
