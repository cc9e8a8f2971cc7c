/*
 * Holds a cloud graph's name and an editable flag, which may be null as a Boolean object.
 */
package com.elnero.cloud;

public class CloudGraph {

    public static final String CLOUD_SYMBOL = "\u2601 "; // U+2601
    private final String name;
    private final Boolean editable;

    public CloudGraph(String name, Boolean editable) {
        this.name = name;
        this.editable = editable;
    }

    public String getName() {
        return name;
    }

    public Boolean isEditable() {
        return editable;
    }
}
