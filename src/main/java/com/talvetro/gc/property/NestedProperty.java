/*
 * Subclasses bind one field of a parent object to another Property: the stored type tells the
 * parser what to create, and the get and set pair reads and writes that field on the given parent.
 */
package com.talvetro.gc.property;

/**
 * A field holding another Property object; the parser builds it from the class given here.
 */
public abstract class NestedProperty extends AbstractProperty {

    private Class<? extends Property> mType;

    public NestedProperty(Class<? extends Property> type) {
        mType = type;
    }

    public Class<? extends Property> getType() {
        return mType;
    }

    public abstract void set(Property obj, Property value);

    public abstract Property get(Property obj);
}
