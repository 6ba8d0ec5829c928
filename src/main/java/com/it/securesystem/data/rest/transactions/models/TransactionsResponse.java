/*
 * Gson envelope for the transactions endpoint. The success flag and msg arrive as strings, and the
 * data array is parsed into Transaction objects. The getters wrap the fields in the StringUtils
 * and CollectionUtils nonNull helpers.
 */
package com.it.securesystem.data.rest.transactions.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.utils.CollectionUtils;
import com.it.securesystem.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

public class TransactionsResponse implements Serializable {
    /**
     * Kept as a String, so callers compare its text rather than test a boolean.
     */
    @SerializedName("success")
    @Expose
    private String success;

    @SerializedName("msg")
    @Expose
    private String msg;

    @SerializedName("data")
    @Expose
    private List<Transaction> transactions;

    public String getSuccess() {
        return StringUtils.nonNull(success);
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public List<Transaction> getTransactions() {
        return CollectionUtils.nonNull(transactions);
    }

    public void setTransactions(List<Transaction> transactions) {
        this.transactions = transactions;
    }

    public String getMsg() {
        return StringUtils.nonNull(msg);
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
