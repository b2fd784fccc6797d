/*
 * Implements named enumeration constants on a plain class. Each subclass instance registers itself
 * by name in a static registry keyed by its runtime class, and the protected static lookups read
 * that registry. Equality, ordering and hashing depend on the runtime class plus the name.
 * Registration happens in the constructor, so a class's constants appear in the registry only
 * after that class has been initialized.
 */
package com.sap.banking.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to represent a named enumeration.
 * Use like this:
 * public static class Days extends Enum {
 * private Days(String name) {
 * super(name);
 * }
 * public static final Days MONDAY = new Days("Monday");
 * public static final Days TUESDAY = new Days("Tuesday");
 * public static final Days WEDNESDAY = new Days("Wednesday");
 * public static final Days THURSDAY = new Days("Thursday");
 * public static final Days FRIDAY = new Days("Friday");
 * }
 * <p/>
 * Now in your code:
 * <p/>
 * Days today = Days.WEDNESDAY;
 * <p/>
 */
@SuppressWarnings("unchecked")
public class Enum implements Comparable {
    private static Logger logger = LoggerFactory.getLogger(Enum.class);


    /**
     * Stores the enums and their corresponding names.
     * Map< class, Map<String( name), enum>>
     */
    private static final Map<Class<? extends Enum>, Map<String, Enum>> _enumMaps =
            new HashMap<Class<? extends Enum>, Map<String, Enum>>();

    /**
     * The name. Must be unique within the class.
     */
    private String _name;

    /**
     * Protected zero-argument constructor.
     */
    protected Enum() {
    }

    /**
     * Create a new Enum. This should be called in the subclass from a static
     * initializer like this:
     * public static final Days MONDAY = new Days("Monday");
     *
     * @param name the enum name. Must be unique within the class.
     */
    protected Enum(String name) {
        if (logger.isDebugEnabled()) {
            logger.debug("Adding enum " + name);
        }

        // The name is stored before registering. A blank or duplicate name throws
        // IllegalArgumentException from addToEnumMap; inside a static initializer this surfaces as
        // ExceptionInInitializerError.
        _name = name;
        addToEnumMap(name);
    }

    /**
     * Returns the enum name.
     *
     * @return the name.
     */
    public String getName() {
        return _name;
    }

    /**
     * Compares this enum by name with another enum of the same class.
     *
     * @param other the object to compare this instance with.
     * @return the result of comparing the names.
     * @throws ClassCastException if the argument is not of the same class as this object.
     */
    public int compareTo(Object other) {
        // Names compare in String order, so "Monday" sorts before "Tuesday" because 'M' precedes
        // 'T'. An object of a different class, even a sibling subclass, throws ClassCastException,
        // and null throws NullPointerException from getClass.
        if (other == this) {
            return 0;
        } else if (!other.getClass().equals(getClass())) {
            throw new ClassCastException("Invalid enum type " + other.getClass().getName());
        } else {
            return getName().compareTo(((Enum) other).getName());
        }
    }

    /**
     * Compares this object to the specified object. The result is <code>true</code>
     * if and only if the argument is not <code>null</code> and is a
     * <code>Enum</code> object of the same class as this object
     * and with the same name.
     *
     * @param other the object to compare this instance with.
     * @return <code>true</code> if the specified object is class and name equal to this object; <code>false</code> otherwise.
     */
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        } else if (other == this) {
            return true;
        } else if (!other.getClass().equals(getClass())) {
            return false;
        } else {
            return getName().equals(((Enum) other).getName());
        }
    }

    /**
     * Returns a hash code value for this object.
     *
     * @return a hash code value for this object.
     */
    public int hashCode() {
        // Mixes the class and name hashes so it agrees with equals: equal objects share both class
        // and name, and so the same hash.
        return 7 + getClass().hashCode() + 3 * getName().hashCode();
    }

    /**
     * Returns a string representation of this object.
     */
    public String toString() {
        // returns the class and name of the enumeration
        StringBuffer buf = new StringBuffer(getClass().getSimpleName()).append("[").append(getName()).append("]");
        return buf.toString();
    }

    /**
     * Add this enum to the static member set.
     *
     * @param name name of enum
	 */
    protected void addToEnumMap(String name) {
        // trimToNull rejects null, empty and whitespace-only names, but a name with surrounding
        // spaces is stored untrimmed, so " Monday" and "Monday" are different keys.
        if (StringUtils.trimToNull(name) == null) {
            throw new IllegalArgumentException("Enum name cannot be empty.");
        }

        // Keyed by the runtime class, so each subclass has its own name space; the same name may
        // appear once in Days and once in another subclass.
        Class<? extends Enum> enumClass = getClass();
        if (logger.isDebugEnabled()) {
            logger.debug("Adding enum " + name + " of class " + enumClass.getName());
        }


        Map<String, Enum> enumMap = _enumMaps.get(enumClass);

        if (enumMap == null) {
            // first time we were called on this class.
            // create the map for the class name
            enumMap = new HashMap<String, Enum>();
            _enumMaps.put(enumClass, enumMap);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Got enumMap");
        }

        // A second constant with the same name in the same class is rejected rather than replacing
        // the first, so getEnum keeps returning the first instance.
        if (enumMap.get(name) != null) {
            // this already exists
            if (logger.isDebugEnabled()) {
                logger.debug("Enum " + name + " of type " + getClass().getName() + " already exists");
            }
            throw new IllegalArgumentException("Enum " + name + " of type " + getClass().getName() + " already exists");
        }

        // add the enum
        enumMap.put(name, this);
    }

    /**
     * Get the enumerated value.
     *
     * @param enumClass
     * @param name      the enum name.
     * @return the enum.
     */
    protected static Enum getEnum(Class<? extends Enum> enumClass, String name) {
        // Returns null both when the class has no constants and when the name is unknown.
        return (_enumMaps.get(enumClass) == null) ? null : _enumMaps.get(enumClass).get(name);
    }

    /**
     * Return a new list of the Enums for the specified class.
     *
     * @param enumClass The enum class
     * @return a list of the enums.
     */
    protected static List<? extends Enum> getEnumList(Class<? extends Enum> enumClass) {
        // Returns a new list copied from the map values, so callers may change it without touching
        // the registry; the order follows the HashMap, not the order of declaration.
        return (_enumMaps.get(enumClass) == null) ? new ArrayList<Enum>() : new ArrayList<Enum>(_enumMaps.get(enumClass).values());
    }

    /**
     * Return an unmodifiable Map of the Enums for the specified class.
     *
     * @param enumClass The enum class
     * @return a map of the enums.
     */
    protected static Map<String, ? extends Enum> getEnumMap(Class<? extends Enum> enumClass) {
        // For a known class the result is a read-only view that reflects later registrations; for
        // an unknown class it is a fresh, writable, empty HashMap that is not kept.
        return (_enumMaps.get(enumClass) == null) ? new HashMap<String, Enum>() :
                Collections.unmodifiableMap(_enumMaps.get(enumClass));
    }

    /**
     * Return an iterator of the Enums for the specified class.
     *
     * @param enumClass The enum class
     * @return an iterator of the enums.
     */
    protected static Iterator<? extends Enum> iterator(Class<? extends Enum> enumClass) {
        // Iterates over a copy, so registering more constants during iteration does not disturb
        // it.
        return getEnumList(enumClass).iterator();
    }
}
