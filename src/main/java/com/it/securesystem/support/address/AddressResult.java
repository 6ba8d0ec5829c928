/*
 * Gson-mapped geocoding result holding the formatted address text and its address components.
 * Getters pass values through the null-guarding helpers, and setters let AddressDataSource fill
 * one from the platform Geocoder.
 */
package com.it.securesystem.support.address;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.utils.CollectionUtils;
import com.it.securesystem.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

public class AddressResult implements Serializable {
    @SerializedName("formatted_address")
    @Expose
    private String formattedAddress;

    @SerializedName("address_components")
    @Expose
    private List<AddressComponent> addressComponents;

    /**
     * When the field is null, items added to the returned list are kept only after the list is
     * passed to setAddressComponents.
     */
    public List<AddressComponent> getAddressComponents() {
        return CollectionUtils.nonNull(addressComponents);
    }

    public void setAddressComponents(List<AddressComponent> addressComponents) {
        this.addressComponents = addressComponents;
    }

    public String getFormattedAddress() {
        return StringUtils.nonNull(formattedAddress);
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }
}
