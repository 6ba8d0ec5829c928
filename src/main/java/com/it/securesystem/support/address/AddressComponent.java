/*
 * Gson-mapped address component holding a long and a short name. getName returns the long name, or
 * the short one when the long name is empty.
 */
package com.it.securesystem.support.address;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.utils.StringUtils;

import java.io.Serializable;

public class AddressComponent implements Serializable {
    @SerializedName("long_name")
    @Expose
    private String longName;
    @SerializedName("short_name")
    @Expose
    private String shortName;

    public String getLongName() {
        return StringUtils.nonNull(longName);
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }

    public String getShortName() {
        return StringUtils.nonNull(shortName);
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    /**
     * Address reads every field through this, so a component with only a short name still fills
     * its slot.
     */
    public String getName() {
        if (getLongName().isEmpty()) {
            return getShortName();
        }
        return getLongName();
    }
}
