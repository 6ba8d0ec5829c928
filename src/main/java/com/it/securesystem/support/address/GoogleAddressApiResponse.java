/*
 * Gson-mapped top-level geocoding reply with the list of results and the status string.
 * AddressDataSource treats a reply as usable only when the status equals "ok" ignoring case, and
 * then reads the first result.
 */
package com.it.securesystem.support.address;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.utils.CollectionUtils;
import com.it.securesystem.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

class GoogleAddressApiResponse implements Serializable {

    @SerializedName("results")
    @Expose
    private List<AddressResult> addressResults;
    @SerializedName("status")
    @Expose
    private String status;

    public List<AddressResult> getAddressResults() {
        return CollectionUtils.nonNull(addressResults);
    }

    public void setAddressResults(List<AddressResult> addressResults) {
        this.addressResults = addressResults;
    }

    public String getStatus() {
        return StringUtils.nonNull(status);
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
