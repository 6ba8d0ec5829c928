/*
 * Gson model for one transaction record, mapping snake_case JSON keys such as last_four and
 * transaction_amt onto private String fields marked @Expose. Getters pass each stored field
 * through StringUtils.nonNull, while setters store values as given. Two derived getters build
 * display text: a masked card number, and the amount followed by a currency symbol. Implementing
 * Serializable lets instances be put into a Bundle or Intent.
 */
package com.it.securesystem.data.rest.transactions.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.utils.StringUtils;

import java.io.Serializable;

public class Transaction implements Serializable {

    @SerializedName("last_four")
    @Expose
    private String lastFourDigits;

    @SerializedName("transaction_id")
    @Expose
    private String transactionId;

    @SerializedName("created_at")
    @Expose
    private String createdAt;

    @SerializedName("payment_status")
    @Expose
    private String paymentStatus;

    @SerializedName("transaction_amt")
    @Expose
    private String transactionAmount;

    @SerializedName("transaction_type")
    @Expose
    private String transactionType;

    public String getLastFourDigits() {
        return StringUtils.nonNull(lastFourDigits);
    }

    public void setLastFourDigits(String lastFourDigits) {
        this.lastFourDigits = lastFourDigits;
    }

    /**
     * Reads the raw field rather than the getter. For lastFourDigits "1234" the result is
     * "XXXX-XXXX-XXXX-1234"; when StringUtils.isNotEmpty rejects the field, the result is an empty
     * string with no mask.
     */
    public String getFormattedCardNo() {
        return StringUtils.isNotEmpty(lastFourDigits) ? "XXXX-XXXX-XXXX-".concat(lastFourDigits) : "";
    }

    public String getTransactionId() {
        return StringUtils.nonNull(transactionId);
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getCreatedAt() {
        return StringUtils.nonNull(createdAt);
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getPaymentStatus() {
        return StringUtils.nonNull(paymentStatus);
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public String getTransactionAmount() {
        return StringUtils.nonNull(transactionAmount);
    }

    public void setTransactionAmount(String transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public String getTransactionType() {
        return StringUtils.nonNull(transactionType);
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }
    /**
     * Trims the amount before deciding. An amount of "  150.00 " becomes "150.00 R", while a blank
     * amount stays empty so no lone symbol is shown.
     */
    public String getTransactionAmountWithCurrency() {
        String amount = getTransactionAmount().trim();
        try {
            amount = (amount.isEmpty() ? "" : amount.concat(" ").concat(getCurrencySymbol()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return amount;
    }

    /**
     * A fixed symbol, so every amount gets the same label whatever the record contains.
     */
    private String getCurrencySymbol(){
        return "R";
    }
}
