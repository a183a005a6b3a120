/*
 * Reads and writes one String field of a Property through abstract get and set, storing other JSON
 * values by their text, so 42 becomes "42".
 */
package com.talvetro.gc.property;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StringProperty extends PrimitiveProperty {
    private String mPropertyName;

    public StringProperty(String propertyName) {
        mPropertyName = propertyName;
    }

    public void copy(Property lhs, Property rhs) {
        set(lhs, get(rhs));
    }

    @Override
    public void parse(Property obj, Object propertyValue) throws JSONException, IOException {
        if (propertyValue == null) {
            set(obj, null);
        } else {
            set(obj, propertyValue.toString());
        }
    }

    public abstract String get(Property obj);

    public abstract void set(Property obj, String value);

    public void generate(Property obj, JSONObject jsobj) throws IOException, JSONException {
        String cur = get(obj);
        // An unset field is written as an empty string instead of JSON null, so parsing the output
        // back gives "" rather than null.
        if (cur != null) {
            jsobj.put(mPropertyName, get(obj));
        } else {
            jsobj.put(mPropertyName, "");
        }
    }
}
