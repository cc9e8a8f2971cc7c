/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.core;

import com.paterva.elnero.typing.PropertyDescriptor;

import java.util.LinkedHashMap;
import java.util.Map;

public class ElneroEntity {

    private final Guid id;
    private final String type;
    private final String value;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public ElneroEntity(Guid id, String type, String value) {
        this.id = id;
        this.type = type;
        this.value = value;
    }

    public Guid getID() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public Object getValue(PropertyDescriptor property) {
        return properties.get(property.getName());
    }

    public void setValue(PropertyDescriptor property, Object propertyValue) {
        properties.put(property.getName(), propertyValue);
    }
}
