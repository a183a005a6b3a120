/*
 * Reads and writes one float field of a Property through abstract get and set, writing a JSON
 * number under the stored name on generate.
 */
package com.talvetro.gc.property;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FloatProperty extends PrimitiveProperty {
    private String mPropertyName;

    public FloatProperty(String propertyName) {
        mPropertyName = propertyName;
    }

    public void copy(Property lhs, Property rhs) {
        set(lhs, get(rhs));
    }

    @Override
    public void parse(Property obj, Object propertyValue) throws JSONException, IOException {
        // Null becomes 0; any other value is parsed from its text, so "2.5" gives 2.5 and text
        // that is not a number throws NumberFormatException.
        if (propertyValue == null) {
            set(obj, 0);
        } else {
            set(obj, Float.parseFloat(propertyValue.toString()));
        }
    }

    public abstract float get(Property obj);

    public abstract void set(Property obj, float value);

    public void generate(Property obj, JSONObject jsobj) throws IOException, JSONException {
        jsobj.put(mPropertyName, get(obj));
    }
}
