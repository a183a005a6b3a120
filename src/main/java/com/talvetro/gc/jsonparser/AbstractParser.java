/*
 * Turns a JSON response into Property objects using the PropertyClass registry. A subclass names
 * its root type through getClassName, its parse picks the top-level value, and parseObject or
 * parseArray hand each JSON object to parseJsonObject. That method creates an instance with the
 * class factory, then walks the object's keys, looks up each key's AbstractProperty in the class's
 * properties map and dispatches by kind: primitives parse the raw value, while nested objects and
 * arrays recurse. Keys with no registered property are skipped silently.
 */
package com.talvetro.gc.jsonparser;

import android.util.Log;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.ArrayProperty;
import com.talvetro.gc.property.NestedProperty;
import com.talvetro.gc.property.PrimitiveProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 *     用来解析json格式文件的抽象类,需要注意的是,
 * 所有的数据都放在一个result字段对应的json中,结构如下：
 * <p>
 * {
 * "result":{
 * }
 * }
 * <p>
 *     PS:后台返回的json请以此格式返回,否则解析时候会异常.
 * </p>
 */
public abstract class AbstractParser {
    protected static final String RESULT = "result";

    /**
     * Raw JSON text given to the constructor; AbstractSingleObjParser and
     * AbstractSingleArrayParser treat null or empty text as no data.
     */
    protected String dataSource;

    public AbstractParser(String data) {
        dataSource = data;
    }

    abstract protected String getClassName();

    /**
     * 根据字段名和对应的PropertyClass获取每个字段不同类型的Property对象
     */
    protected AbstractProperty getProperty(String propertyName, PropertyClass klass) {
        // Returns null when the class registers no property under this JSON key, which makes
        // parseJsonObject skip the key.
        return ( klass.properties.get(propertyName) );
    }

    protected ArrayList<Property> parseArray(String className, JSONArray array) throws JSONException, IOException {
        // A missing array yields null rather than an empty list; each element must be a JSON
        // object, otherwise getJSONObject throws.
        if (null == array)
            return null;
        int len = array.length();
        ArrayList<Property> resources = new ArrayList<Property>(len);
        for (int i = 0; i < len; ++i) {
            resources.add(parseObject(className, array.getJSONObject(i)));
        }

        return (resources);
    }

    /**
     * 解析json数据,并且输出各种Property对象或者对象列表
     */
    public abstract Object parse() throws IOException, JSONException;

    final protected Property parseObject(JSONObject obj) throws IOException, JSONException {
        String className = getClassName();
        PropertyClass klass = Property.getKlass(className);
        if (klass == null) {
            throw new JSONException("unknown class \'" + className + "\'");
        }

        return (parseJsonObject(klass, obj));
    }

    private Property parseObject(String className, JSONObject obj) throws IOException, JSONException {
        PropertyClass klass = Property.getKlass(className);
        if (klass == null) {
            throw new JSONException("unknown class \'" + className + "\'");
        }

        return (parseJsonObject(klass, obj));
    }

    private Property parseJsonObject(PropertyClass klass, JSONObject obj) throws JSONException, IOException {
        if (klass == null) {
            throw new JSONException("klass is \'null\' !");
        }

        Property property = klass.factory();

        Iterator<String> it = obj.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object value = obj.get(key);
            // JSON null is mapped to Java null so property parsers apply their own defaults, such
            // as 0 or false.
            if (value == JSONObject.NULL)
                value = null;

            AbstractProperty prop = getProperty(key, klass);
            if (prop != null) {
                if (prop instanceof PrimitiveProperty) {
                    PrimitiveProperty pprop = (PrimitiveProperty) prop;
                    pprop.parse(property, value);
                }else if (prop instanceof NestedProperty) {
                    NestedProperty nprop = (NestedProperty) prop;
                    nprop.set(property, parseJsonObject(com.talvetro.gc.property.Property.getKlass(nprop.getType()),
                            (JSONObject)value));
                }else if (prop instanceof ArrayProperty) {
                    ArrayProperty aprop = (ArrayProperty) prop;
                    // The element class is mapped to its registered name, which parseArray
                    // resolves back through getKlass.
                    aprop.set(property, parseArray(Property.getKlass(aprop.elementType()).className, (JSONArray)value));
                }else {
                    Log.e("Parser", "unknown property!");
                }

            }
        }

        return (property);
    }
}
