/*
 * Reads and writes one int field of a Property through abstract get and set, writing a JSON number
 * on generate.
 */
package com.talvetro.gc.property;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IntProperty
        extends PrimitiveProperty {
    private String mPropertyName;

    public IntProperty(String propertyName) {
        mPropertyName = propertyName;
    }

    public void copy(Property lhs, Property rhs) {
        set(lhs, get(rhs));
    }

    @Override
    public void parse(Property obj, Object propertyValue) throws JSONException, IOException {
        // Null becomes 0 and an Integer is stored as is; other values are parsed from their text,
        // so "42" gives 42, while "4.5" or a number beyond int range fails parseInt and is
        // rethrown as JSONException.
        if (propertyValue == null) {
            set(obj, 0);
        } else if (propertyValue instanceof Integer) {
            set(obj, (Integer)propertyValue);
        } else {
            int int_value = 0;
            try {
                int_value = Integer.parseInt(propertyValue.toString());
                set(obj, int_value);
            } catch (Exception e) {
                throw new JSONException("IntProperty ---the value must be munber value = "+ propertyValue);
            }
        }
    }

    public abstract int get(Property obj);

    public abstract void set(Property obj, int value);

    public void generate(Property obj, JSONObject jsobj) throws IOException, JSONException {
        jsobj.put(mPropertyName, get(obj));
    }
}
