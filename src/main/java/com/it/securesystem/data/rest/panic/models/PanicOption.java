/*
 * Represents one panic type a user can choose, read by Gson from the keys "panic_type_id",
 * "type_name" and "image", and Serializable so it can be passed between components. Each getter
 * returns its field through StringUtils.nonNull.
 */
package com.it.securesystem.data.rest.panic.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.utils.StringUtils;

import java.io.Serializable;

public class PanicOption implements Serializable {

    /**
     * The JSON key is panic_type_id, though the field and its getter are named id.
     */
    @SerializedName("panic_type_id")
    @Expose
    private String id;
    @SerializedName("type_name")
    @Expose
    private String name;
    @SerializedName("image")
    @Expose
    private String image;

    /**
     * @return never-nullable panic option ID.
     */
    public String getId() {
        return StringUtils.nonNull(id);
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return never-nullable panic option title.
     */
    public String getName() {
        return StringUtils.nonNull(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return never-nullable panic option image endpoint.
     */
    public String getImage() {
        return StringUtils.nonNull(image);
    }

    public void setImage(String image) {
        this.image = image;
    }

}
