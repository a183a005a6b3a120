package com.talvetro.gc.property;

import com.talvetro.gamecenter.resource.Account;
import com.talvetro.gamecenter.resource.Coins;
import com.talvetro.gamecenter.resource.Game;
import com.talvetro.gamecenter.resource.Options;
import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gamecenter.resource.PlayerOptions;
import com.talvetro.gamecenter.resource.Security;
import com.talvetro.gamecenter.resource.ServerError;
import com.talvetro.gamecenter.resource.Session;
import com.talvetro.gamecenter.resource.UpdateInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for resources. Subclass types must be registered in the static block before they can
 * be parsed or shallow-copied.
 */
public abstract class Property implements Serializable {

    /**
     * {@code DEFAULT_UNSET_FIELD} indicates that a field of the resource was not set.
     */
    public static final int DEFAULT_UNSET_FIELD = -1;


    private static final long serialVersionUID = 2707559104317898946L;

    /**
     * A map from subclass to property class that was registered with {@code registerSubclass}.
     */
    private static HashMap<Class<? extends Property>, PropertyClass> sSubclassMap =
            new HashMap<Class<? extends Property>, PropertyClass>();

    /**
     * A map from subclass name to property class that was registered with {@code registerSubclass}.
     */
    private static HashMap<String, PropertyClass> sNameMap =
            new HashMap<String, PropertyClass>();

    static {
        // Each call adds the class to sSubclassMap and, if it has a className, to sNameMap. A
        // later entry with the same key replaces an earlier one.
        registerSubclass(getPropertyClass());
        registerSubclass(ServerError.getPropertyClass());
        registerSubclass(Account.getResourceClass());
        registerSubclass(Player.getPropertyClass());
        registerSubclass(Player.FriendsOrFollowers.getPropertyClass());
        registerSubclass(Options.getResourceClass());
        registerSubclass(Security.getResourceClass());
        registerSubclass(PlayerOptions.getResourceClass());
        registerSubclass(Game.getPropertyClass());
        registerSubclass(Game.CursorGames.getResourceClass());
        registerSubclass(Coins.getResourceClass());
        registerSubclass(UpdateInfo.getResourceClass());
        registerSubclass(Session.getResourceClass());
    }

    private static void registerSubclass(PropertyClass resourceClass) {
        sSubclassMap.put(resourceClass.objectClass, resourceClass);
        // Entries without a className, such as Property itself, can be found by Class only, not by
        // name.
        if (resourceClass.className != null) {
            sNameMap.put(resourceClass.className, resourceClass);
        }
    }

    /**
     * Returns the {@link PropertyClass} representing the type of
     * the given subclass of {@code Property}.
     *
     * @param subclass the class to look at
     * @return the corresponding PropertyClass, or null if no property class is known for the class.
     *
     * @hide
     */
    public static PropertyClass getKlass(Class<?> subclass) {
        return sSubclassMap.get(subclass);
    }

    /**
     * Returns the {@link PropertyClass} with the given className, or null.
     *
     * @hide
     */
    public static PropertyClass getKlass(String klassName) {
        // This is the lookup the JSON parsers use, so parser class names must equal the registered
        // className.
        return sNameMap.get(klassName);
    }

    /**
     * Returns the {@link com.talvetro.gc.property.PropertyClass} object that represents class {@link Property}.
     *
     * @return The {@link com.talvetro.gc.property.PropertyClass} representation of {@link Property}.
     */
    public static PropertyClass getPropertyClass() {
        // Its className is null and its factory returns null, so Property itself cannot be built
        // by the parser.
        return new PropertyClass(Property.class, null) {
            public Property factory() {
                return null;
            }
        };
    }

    /**
     * Makes a shallow copy of the property.
     * <p>Both objects must be of exactly the same type.
     */
    public final void shallowCopy(Property otherResource) {
        // Both objects must have exactly the same runtime class. A subclass on either side throws.
        if (otherResource.getClass() != getClass()) {
            throw new UnsupportedOperationException(
                    "You can only shallowCopy the same type of resource");
        }
        unguardedShallowCopy(otherResource);
    }

    /**
     * Makes a shallow copy of the property, just like {@link #shallowCopy(Property)},
     * but with the relaxed requirement that the type of "other" be  higher up in the
     * class hierarchy than "this".
     *
     * @param otherResource A property whose type is the type of this or one of its superclasses.
     */
    public final void shallowCopyAncestorType(Property otherResource) {
        Class<?> thisClass = getClass();
        Class<?> otherClass = otherResource.getClass();
        // When the other object is exactly Property, the hierarchy check is skipped.
        if (otherClass != Property.class) {
            // Walks from this class up toward Property. It stops early when it reaches otherClass,
            // which means otherClass is an ancestor of this class.
            while (thisClass != otherClass && thisClass != Property.class) {
                thisClass = thisClass.getSuperclass();
            }
            if (thisClass == Property.class) {
                throw new UnsupportedOperationException(otherClass.getName() +
                        " is not a superclass of " + getClass().getName());
            }
        }
        unguardedShallowCopy(otherResource);
    }

    final private void unguardedShallowCopy(Property otherResource) {
        // The other object's class must be registered, or klass is null and the next line throws
        // NullPointerException. Only the fields that class declares are copied.
        PropertyClass klass = Property.getKlass(otherResource.getClass());
        for (Map.Entry<String, AbstractProperty> entry : klass.properties.entrySet()) {
            AbstractProperty prop = entry.getValue();
            // Lists and nested objects are shared by reference, not copied.
            if (prop instanceof PrimitiveProperty) {
                ((PrimitiveProperty) prop).copy(this, otherResource);
            } else if (prop instanceof ArrayProperty) {
                ((ArrayProperty) prop).set(this, ((ArrayProperty) prop).get(otherResource));
            } else if (prop instanceof NestedProperty) {
                ((NestedProperty) prop).set(this, ((NestedProperty) prop).get(otherResource));
            }
        }
    }

}
