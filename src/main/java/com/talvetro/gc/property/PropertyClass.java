/*
 * Per-type descriptor for parsing. objectClass and className identify the type, the properties map
 * ties JSON keys to field handlers, and factory makes blank instances for those handlers to fill.
 */
package com.talvetro.gc.property;

import java.util.HashMap;

/**
 * Describes a Property subclass: its class, its registered name, how to build an instance and
 * which JSON keys fill which fields.
 */
public abstract class PropertyClass {

    public final Class<? extends Property> objectClass;

    public final String className;

    /**
     * JSON key to property; filled by the resource class that creates this object.
     */
    public final HashMap<String, AbstractProperty> properties = new HashMap<String, AbstractProperty>();

    public PropertyClass(Class<? extends Property> objectClass, String className) {
        this.objectClass = objectClass;
        this.className = className;
    }

    /**
     * Anonymous subclasses implement this, as UpdateInfo does, returning a new empty instance of
     * objectClass.
     */
    public abstract Property factory();
}
