/*
 * Describes a list-valued field by the Property subclass of its elements, which AbstractParser
 * uses to parse each entry; subclasses provide get and set.
 */
package com.talvetro.gc.property;

import java.util.List;

public abstract class ArrayProperty
        extends AbstractProperty {

    private Class<? extends Property> mElementType;

    public ArrayProperty(Class<? extends Property> elementType) {
        mElementType = elementType;
    }

    public Class<? extends Property> elementType() { return mElementType; }

    public abstract List<? extends Property> get(Property obj);
    public abstract void set(Property obj, List<?> value);
}
