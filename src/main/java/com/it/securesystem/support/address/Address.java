/*
 * Splits a geocoding result into fixed address fields by reading its component list from the end:
 * zip code, country, state, city and second street line. Any earlier components are joined into
 * the first street line. Each field is read in its own try block, so a short list leaves the
 * missing fields empty instead of failing construction. Getters pass every field through
 * StringUtils.nonNull.
 */
package com.it.securesystem.support.address;

import com.it.securesystem.support.Debug;
import com.it.securesystem.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

public class Address implements Serializable {
    private static final String TAG = Address.class.getSimpleName();

    private String formattedAddress;
    private String streetAddress1;
    private String streetAddress2;
    private String city;
    private String state;
    private String country;
    private String zipCode;

    /**
     * Package-private and built by AddressDataSource. Example: the six geocoder components
     * [street, neighborhood, city, state, country, postal] give zipCode=postal, country, state,
     * city and streetAddress2=neighborhood, and streetAddress1=street, since only index 0 lies
     * before the last five.
     */
    Address(AddressResult result) {
        this.formattedAddress = StringUtils.nonNull(result.getFormattedAddress());

        List<AddressComponent> components = result.getAddressComponents();
        try {
            zipCode = components.get(components.size() - 1).getName();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
            zipCode = "";
        }

        try {
            country = components.get(components.size() - 2).getName();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
            country = "";
        }

        try {
            state = components.get(components.size() - 3).getName();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
            state = "";
        }

        try {
            city = components.get(components.size() - 4).getName();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
            city = "";
        }

        try {
            streetAddress2 = components.get(components.size() - 5).getName();
        } catch (Exception e) {
            streetAddress2 = "";
            Debug.LogE(TAG, e);
        }

        StringBuilder builder = new StringBuilder();
        try {
            // Joins only non-empty names, each prefixed with ", ". So ["12 Main St", ""] ahead of
            // the last five yields ", 12 Main St" before trimming.
            for (int i = 0; i < components.size() - 5; i++) {
                if (!components.get(i).getName().isEmpty()) {
                    builder.append(", ").append(components.get(i).getName());
                }
            }
            // An empty builder throws here and streetAddress1 stays empty; the leading comma and
            // its space are removed.
            if (builder.charAt(0) == ',') {
                builder.delete(0, 2);
            }
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
        streetAddress1 = builder.toString();
    }

    public String getFormattedAddress() {
        return StringUtils.nonNull(formattedAddress);
    }

    public String getStreetAddress1() {
        return StringUtils.nonNull(streetAddress1);
    }

    public String getStreetAddress2() {
        return StringUtils.nonNull(streetAddress2);
    }

    public String getCity() {
        return StringUtils.nonNull(city);
    }

    public String getState() {
        return StringUtils.nonNull(state);
    }

    public String getCountry() {
        return StringUtils.nonNull(country);
    }

    public String getZipCode() {
        return StringUtils.nonNull(zipCode);
    }
}
