/*
 * Extends the base user reply with gender, country, address and ID number, each read by Gson from
 * its JSON key and returned through nonNull. Gender stays as raw text and becomes a Gender value
 * only on request, and update copies another whole record into this one, base fields included.
 */
package com.it.securesystem.data.rest.accounts.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.data.common.Gender;

import static com.it.securesystem.utils.StringUtils.nonNull;

public class UserDetailsResponse extends UserResponse {

    @Expose
    @SerializedName("gender")
    private String gender;

    @Expose
    @SerializedName("country")
    private String countryName;

    @Expose
    @SerializedName("address")
    private String address;

    @Expose
    @SerializedName("id_number")
    private String idNumber;

    public String getGender() {
        return nonNull(gender);
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCountryName() {
        return nonNull(countryName);
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getAddress() {
        return nonNull(address);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Converts the stored text with Gender.get on every call; nothing is cached, so a later
     * setGender changes the result.
     */
    public Gender getGENDER()
    {
        return Gender.get(getGender());
    }

    /**
     * Copies the base fields first, then address, country name, gender and ID number. Values are
     * read through getters, so they arrive already passed through nonNull.
     */
    public void update(UserDetailsResponse userDetails) {
        // This method overloads rather than overrides the base update, so a caller whose argument
        // is typed UserResponse reaches only the base copy and skips the four fields below.
        super.update(userDetails);
        setAddress(userDetails.getAddress());
        setCountryName(userDetails.getCountryName());
        setGender(userDetails.getGender());
        setIdNumber(userDetails.getIdNumber());
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getIdNumber() {
        return nonNull(idNumber);
    }
}
