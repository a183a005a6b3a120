/*
 * Reads and writes one boolean field of a Property through abstract get and set, converting loose
 * JSON values on parse and writing a JSON boolean under the stored name on generate.
 */
package com.talvetro.gc.property;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BooleanProperty
        extends PrimitiveProperty {
    private String mPropertyName;

    public BooleanProperty(String propertyName) {
        mPropertyName = propertyName;
    }

    @Override
    public void copy(Property lhs, Property rhs) {
        set(lhs, get(rhs));
    }

    @Override
    public void parse(Property obj, Object propertyValue) throws JSONException, IOException {
        if (propertyValue == null) {
            set(obj, false);
        } else {
            // After trimming, true, 1 and yes in any case give true, so " YES " or the number 1 is
            // true; null, 0 or any other text gives false.
            String strValue = propertyValue.toString().trim();
            if (strValue.equalsIgnoreCase("true") || strValue.equalsIgnoreCase("1") ||
                    strValue.equalsIgnoreCase("YES")) {
                set(obj, true);
            } else {
                set(obj, false);
            }
        }
    }

    public abstract boolean get(Property obj);

    public abstract void set(Property obj, boolean value);

    public void generate(Property obj, JSONObject jsobj) throws IOException, JSONException {
        jsobj.put(mPropertyName, get(obj));
    }
}
