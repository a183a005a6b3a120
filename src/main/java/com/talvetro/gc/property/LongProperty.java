/*
 * Reads and writes one long field of a Property through abstract get and set, writing a JSON
 * number on generate.
 */
package com.talvetro.gc.property;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LongProperty extends PrimitiveProperty {
    private String mPropertyName;

    public LongProperty(String propertyName) {
        mPropertyName = propertyName;
    }

    public void copy(Property lhs, Property rhs) {
        set(lhs, get(rhs));
    }

    @Override
    public void parse(Property obj, Object propertyValue) throws JSONException, IOException {
        // Null becomes 0; other values are parsed from their text, so "9" gives 9, and non-integer
        // text throws NumberFormatException.
        if (propertyValue == null) {
            set(obj, 0);
        } else {
            set(obj, Long.parseLong(propertyValue.toString()));
        }
    }

    /**
     * Parses decimal text and forwards to the abstract long setter.
     */
    public void set(Property obj, String val) {
        set(obj, Long.valueOf(val));
    }

    public abstract long get(Property obj);

    public abstract void set(Property obj, long value);

    public void generate(Property obj, JSONObject jsobj) throws IOException, JSONException {
        jsobj.put(mPropertyName, get(obj));
    }
}
