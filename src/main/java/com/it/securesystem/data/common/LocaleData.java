/*
 * Holds a country's name, phone dial code and two-letter code, which Gson fills from the JSON keys
 * phone-code, name and alpha-2. Each getter passes its field through StringUtils.nonNull and trims
 * the result, and toString shows the country name.
 */
package com.it.securesystem.data.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.utils.StringUtils;

import java.io.Serializable;

public class LocaleData implements Serializable {

    @SerializedName("phone-code")
    @Expose
    private String dialCode;

    @SerializedName("name")
    @Expose
    private String countryName;

    @SerializedName("alpha-2")
    @Expose
    private String countryCode;

    /**
     * Leaves dial code and country code null; their getters still pass them through
     * StringUtils.nonNull before trimming.
     */
    public LocaleData(String countryName) {
        this.countryName = countryName;
    }

    public LocaleData() {
    }

    public LocaleData(String countryName, String dialCode, String countryCode) {
        this.countryName = countryName;
        this.dialCode = dialCode;
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return StringUtils.nonNull(countryName).trim();
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getDialCode() {
        return StringUtils.nonNull(dialCode).trim();
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }

    public String getCountryCode() {
        return StringUtils.nonNull(countryCode).trim();
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public String toString() {
        return getCountryName();
    }

    /**
     * Copies through the source's getters, so the values stored here are already trimmed, and a
     * null argument throws NullPointerException.
     */
    public void update(LocaleData localeData) {
        setDialCode(localeData.getDialCode());
        setCountryName(localeData.getCountryName());
        setCountryCode(localeData.getCountryCode());
    }
}
