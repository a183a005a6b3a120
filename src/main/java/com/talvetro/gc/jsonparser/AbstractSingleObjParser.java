/*
 * Parses responses whose result member is one JSON object into a single Property of the
 * getClassName type; null or empty text returns null, and a missing result object raises
 * JSONException.
 */
package com.talvetro.gc.jsonparser;

import com.talvetro.gc.property.Property;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 用来解析返回数据为对象的解析器
 * </p>
 */
public abstract class AbstractSingleObjParser extends AbstractParser {
    public AbstractSingleObjParser(String data) {
        super(data);
    }

    @Override
    public final Object parse() throws IOException, JSONException {
        Property property = null;
        if (null != dataSource && dataSource.length() > 0) {
            JSONObject obj = new JSONObject(dataSource);
            obj = obj.getJSONObject(RESULT);
            property = parseObject(obj);
        }
        return property;
    }
}
