/*
 * Holds one step of a route leg as Gson maps it: a start location, an end location and an encoded
 * polyline. Only the polyline has accessors.
 */
package com.it.securesystem.data.rest.directions.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * @purpose This class holds a single step of a route leg
 */
public class Step implements Serializable {

    @Expose
    @SerializedName("start_location")
    private StartLocation startLocation;
    @Expose
    @SerializedName("end_location")
    private EndLocation endLocation;
    @Expose
    @SerializedName("polyline")
    private PolyLine polyLine;

    /**
     * Can return null when the step JSON has no polyline key.
     */
    public PolyLine getPolyLine() {
        return polyLine;
    }

    public void setPolyLine(PolyLine polyLine) {
        this.polyLine = polyLine;
    }
}
