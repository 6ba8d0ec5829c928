/*
 * Holds one formatted address. Gson fills it from the formatted_address key, and it can be stored
 * with Java serialization.
 */
package com.it.securesystem.data.rest.directions.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.utils.StringUtils;

import java.io.Serializable;

/**
 * @purpose This class holds a formatted address result
 */
public class Result implements Serializable {
    @Expose
    @SerializedName("formatted_address")
    private String formattedAddress;

    /**
     * Returns the field through StringUtils.nonNull rather than the raw stored value.
     */
    public String getFormattedAddress() {
        return StringUtils.nonNull(formattedAddress);
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }
}
