/*
 * A public-field pair whose toString returns the description, which is what a list that shows
 * items by their string form displays.
 */
package com.quanetro.procedures.models;

/**
 * One place suggestion of the autocomplete list: its place id and the text shown for it.
 */
public class PlaceAutoComplete {

    public CharSequence placeId;
    public CharSequence description;

    public PlaceAutoComplete(CharSequence placeId, CharSequence description) {
        this.placeId = placeId;
        this.description = description;
    }

    @Override
    public String toString() {
        return description.toString();
    }
}
