package com.talvetro.gc.property;

/**
 * Common type of the entries of {@link PropertyClass#properties}: a primitive value, a nested
 * object or a list.
 */
public abstract class AbstractProperty {
}
