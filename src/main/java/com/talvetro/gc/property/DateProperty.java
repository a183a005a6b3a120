/*
 * Maps a Date field of a Property to epoch seconds in JSON through abstract get and set; generate
 * writes the seconds as text, for example 1500999 ms as "1500", or JSON null when unset.
 */
package com.talvetro.gc.property;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DateProperty
        extends PrimitiveProperty {
    static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private String mPropertyName;

    public DateProperty(String propertyName) {
        mPropertyName = propertyName;
    }

    public void copy(Property lhs, Property rhs) {
        set(lhs, get(rhs));
    }

    @Override
    public void parse(Property obj, Object propertyValue) throws JSONException, IOException {
        // The value is read as whole seconds and scaled to milliseconds, so 1500 becomes 1500000
        // ms; null, fractions or text fall into the catch and set null.
        try {
            set(obj, new Date(Long.parseLong(propertyValue.toString()) * 1000));
        } catch (Exception e) {
            set(obj, null);
        }
    }

    public abstract Date get(Property obj);

    public abstract void set(Property obj, Date value);

    public void generate(Property obj, JSONObject jsobj) throws IOException, JSONException {
        Date date = get(obj);
        if (date != null) {
            jsobj.put(mPropertyName, "" + date.getTime() / 1000);
        } else {
            jsobj.put(mPropertyName, JSONObject.NULL);
        }
    }
}
