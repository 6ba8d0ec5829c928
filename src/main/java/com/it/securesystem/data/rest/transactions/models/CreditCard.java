/*
 * Holds one card entry from the server's card list as Gson fills it, and returns its fields with
 * nulls replaced through StringUtils.nonNull. A few getters derive display values: a masked
 * number, an expiry string and a default-card flag read from the string the server sends. The
 * class is Serializable, so a whole card can go through Java serialization.
 */
package com.it.securesystem.data.rest.transactions.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.utils.StringUtils;

import java.io.Serializable;

public class CreditCard implements Serializable
{
    @SerializedName( "id" )
    @Expose
    private String id;
    @SerializedName( "is_default" )
    @Expose
    private String isDefault;
    @SerializedName( "last_four" )
    @Expose
    private String lastFourDigits;
    @SerializedName( "payment_brand" )
    @Expose
    private String cardType;
    @SerializedName( "expiry_month" )
    @Expose
    private String expiryMonth;
    @SerializedName( "expiry_year" )
    @Expose
    private String expiryYear;
    @SerializedName( "card_holder_name" )
    @Expose
    private String holderName;

    public String getId()
    {
        return StringUtils.nonNull( id );
    }

    public void setId( String id )
    {
        this.id = id;
    }

    public String getIsDefault()
    {
        return StringUtils.nonNull( isDefault );
    }

    public void setIsDefault( String isDefault )
    {
        this.isDefault = isDefault;
    }

    /**
     * The server sends is_default as a string; only a value that StringUtils.trimEquals finds
     * equal to "1" counts as default.
     */
    public boolean isDefaultCard()
    {
        return StringUtils.trimEquals( isDefault, "1" );
    }

    public String getLastFourDigits()
    {
        return StringUtils.nonNull( lastFourDigits );
    }

    public void setLastFourDigits( String lastFourDigits )
    {
        this.lastFourDigits = lastFourDigits;
    }

    public String getCardType()
    {
        return StringUtils.nonNull( cardType );
    }

    public void setCardType( String cardType )
    {
        this.cardType = cardType;
    }

    /**
     * The card holds only its last digits, so the leading groups are a fixed mask: "1234" becomes
     * "XXXX-XXXX-XXXX-1234". A null or empty value returns "" instead of a bare mask.
     */
    public String getFormattedCardNo()
    {
        if ( StringUtils.isNotEmpty( lastFourDigits ) )
        {
            return "XXXX-XXXX-XXXX-"
                    .concat( lastFourDigits );
        }
        else
            return "";
    }

    public String getHolderName()
    {
        return StringUtils.nonNull( holderName );
    }

    public void setHolderName( String holderName )
    {
        this.holderName = holderName;
    }

    public String getExpiryMonth()
    {
        return StringUtils.nonNull( expiryMonth );
    }

    public void setExpiryMonth( String expiryMonth )
    {
        this.expiryMonth = expiryMonth;
    }

    public String getExpiryYear()
    {
        return StringUtils.nonNull( expiryYear );
    }

    public void setExpiryYear( String expiryYear )
    {
        this.expiryYear = expiryYear;
    }

    /**
     * Joins the null-safe month and year with "/" in whatever form the server sent them, with no
     * padding or validation.
     */
    public String getExpiresOn()
    {
        return getExpiryMonth()
                .concat( "/" )
                .concat( getExpiryYear() );
    }
}
