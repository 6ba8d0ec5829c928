package com.it.securesystem.support.helpers;

/**
 * Runnable that carries one value for its run(), which subclasses supply.
 */
public abstract class DataRunnable<T> implements Runnable {
    private final T mData;

    public DataRunnable(T data) {
        mData = data;
    }

    public T getData() {
        return mData;
    }
}
