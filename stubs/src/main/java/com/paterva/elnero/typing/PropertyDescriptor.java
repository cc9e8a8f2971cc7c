/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.typing;

public class PropertyDescriptor {

    private final String name;

    public PropertyDescriptor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
