/*
 * Records the state of one request under a request code fixed at construction. The status starts
 * as COMPLETED and is changed through setStatus; a message and a throwable can be attached.
 */
package com.it.securesystem.base.rest;

public final class RequestStatus {
    private final int mReqCode;
    private ReqStatus mStatus;
    private String mMsg;
    private Throwable mThrowable;

    public RequestStatus(int reqCode) {
        mReqCode = reqCode;
        mStatus = ReqStatus.COMPLETED;
    }

    public int getReqCode() {
        return mReqCode;
    }

    public ReqStatus getStatus() {
        return mStatus;
    }

    public void setStatus(ReqStatus status) {
        this.mStatus = status;
    }

    public String getMsg() {
        // A missing message is replaced by "" and stored, so later reads also get the empty
        // string.
        if (mMsg == null)
            mMsg = "";
        return mMsg;
    }

    public void setMsg(String msg) {
        this.mMsg = msg;
    }

    public Throwable getThrowable() {
        // When no throwable was set, an empty Throwable is created and kept, so callers never
        // receive null.
        if (mThrowable == null)
            mThrowable = new Throwable();
        return mThrowable;
    }

    public void setThrowable(Throwable throwable) {
        this.mThrowable = throwable;
    }

    public enum ReqStatus {
        STARTED, COMPLETED, FAILED
    }
}
