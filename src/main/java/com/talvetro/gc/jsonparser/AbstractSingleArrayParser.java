/*
 * Parses responses whose result member is a JSON array, turning each element into the getClassName
 * type and returning an ArrayList of Property, or null for null or empty text; a missing result
 * array raises JSONException.
 */
package com.talvetro.gc.jsonparser;

import com.talvetro.gc.property.Property;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractSingleArrayParser extends AbstractParser {
    public AbstractSingleArrayParser(String data) {
        super(data);
    }

    @Override
    public final Object parse() throws IOException, JSONException {
        ArrayList<Property> properties = null;
        if (null != dataSource && dataSource.length() > 0) {
            JSONObject obj = new JSONObject(dataSource);
            JSONArray array = obj.getJSONArray(RESULT);
            properties = parseArray(getClassName(), array);
        }
        return properties;
    }
}
