/*
 * Gson model for the card-list reply: a "success" string, a message, and the list of cards that
 * TransactionsController.requestCreditCards passes to its caller.
 */
package com.it.securesystem.data.rest.transactions.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.utils.CollectionUtils;
import com.it.securesystem.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

public class CreditCardResponse implements Serializable
{
    @SerializedName( "success" )
    @Expose
    private String success;
    @SerializedName( "msg" )
    @Expose
    private String msg;
    @SerializedName( "card_list" )
    @Expose
    private List<CreditCard> cards;

    /**
     * The flag arrives as a string; only a value that StringUtils.trimEquals finds equal to "1"
     * counts as success.
     */
    public boolean isSuccess()
    {
        return StringUtils.trimEquals( success, "1" );
    }

    public String getSuccess()
    {
        return StringUtils.nonNull( success );
    }

    public void setSuccess( String success )
    {
        this.success = success;
    }

    public String getMsg()
    {
        return StringUtils.nonNull( msg );
    }

    public void setMsg( String msg )
    {
        this.msg = msg;
    }

    /**
     * Passed through CollectionUtils.nonNull so callers can iterate without a null check.
     */
    public List<CreditCard> getCards()
    {
        return CollectionUtils.nonNull( cards );
    }

    public void setCards( List<CreditCard> cards )
    {
        this.cards = cards;
    }
}
