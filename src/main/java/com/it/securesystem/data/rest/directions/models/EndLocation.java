package com.it.securesystem.data.rest.directions.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * @purpose This class holds the end point of a step; it is read but not used
 */
public class EndLocation implements Serializable {
    @Expose
    @SerializedName("lat")
    private Double lat;
    @Expose
    @SerializedName("lng")
    private Double lng;
}
