/*
 * A procedure whose value is a list of ImageItems, kept in the Images field and null until
 * setImageItemsList is called.
 */
package com.quanetro.procedures.models;

import java.io.Serializable;
import java.util.List;

public class MultipleImages extends BaseClass implements Serializable {

    public List<ImageItems> getImageItemsList() {
        return Images;
    }

    public void setImageItemsList(List<ImageItems> imageItemsList) {
        Images = imageItemsList;
    }

    private List<ImageItems> Images;
}
