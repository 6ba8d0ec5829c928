package com.it.securesystem.data.rest.directions.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * @purpose This class holds a step's encoded polyline
 */
public class PolyLine implements Serializable {
    @Expose
    @SerializedName("points")
    private String points;

    public String getPoints() {
        return points;
    }
}
