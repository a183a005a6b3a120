package com.talvetro.gc.property;

import java.io.IOException;

import org.json.JSONException;

/**
 * A field holding a single value that is read straight from a JSON value.
 */
public abstract class PrimitiveProperty extends AbstractProperty {

    /**
     * Converts the JSON value (null for JSON null) and stores it into obj.
     */
    public abstract void parse(Property obj, Object propertyValue) throws JSONException, IOException;

    /**
     * Copies the value of rhs into lhs.
     */
    public abstract void copy(Property lhs, Property rhs);
}
