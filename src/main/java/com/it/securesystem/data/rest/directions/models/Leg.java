/*
 * Gson fills the three fields from one leg object of the directions JSON by their serialized keys,
 * and the getters return them as read, so each is null when its key is absent.
 */
package com.it.securesystem.data.rest.directions.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * @purpose This class holds one leg of a route: its addresses and steps
 */
public class Leg implements Serializable {
    @Expose
    @SerializedName("start_address")
    private String startAddress;
    @Expose
    @SerializedName("end_address")
    private String endAddress;
    /**
     * Kept in the order the JSON array lists them.
     */
    @Expose
    @SerializedName("steps")
    private List<Step> steps;

    public String getStartAddress() {
        return startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public List<Step> getSteps() {
        return steps;
    }
}
