/*
 * Keeps one process-wide key/value store of string settings and exposes typed reads and writes to
 * scripts. A single lazily built instance owns a Properties table; setValues bulk-loads Property
 * entries and setValue writes or removes one key. The static ...ValueForKey helpers all go through
 * getInstance() and then an instance lookup that returns the caller's default when the key is null
 * or absent. Values are stored as strings and converted on read, so a key can be read as a string,
 * integer or boolean.
 */
package net.dorroria.ccps.properties;

import java.util.List;
import java.util.Properties;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.property.Property;
import net.dorroria.ccps.script.BooleanUtils;

public class PropertyManager {

    /**
     * Created on the first getInstance() call and reused after that; every static helper reads and
     * writes this one object.
     */
    private static PropertyManager instance;
    private Properties properties;

    private PropertyManager() {
        properties = new Properties();
    }

    /**
     * Lazily creates the instance with no locking, so the first call builds it and every later
     * call returns that same object.
     */
    @ScriptCallable
    public static PropertyManager getInstance() {
        if (instance == null) {
            instance = new PropertyManager();
        }
        return instance;
    }

    /**
     * A null list is ignored. Entries are applied in list order, so a duplicate key keeps the last
     * value.
     */
    public final void setValues(List<Property> propertiesList) {
        if (propertiesList != null) {
            for (Property property : propertiesList) {
                properties.setProperty(property.key, property.value);
            }
        }
    }

    /**
     * A stored value is parsed with Integer.parseInt, so "42" gives 42, while a non-numeric value
     * such as "abc" throws NumberFormatException instead of returning the default.
     */
    @ScriptCallable
    public Integer getIntegerPropertyValue(String key, Integer defaultValue) {
        if (key != null) {
            String val = properties.getProperty(key);
            if (val != null) {
                defaultValue = Integer.parseInt(val);
            }
        }
        return defaultValue;
    }
    
    /**
     * Same as the two-argument form with a default of false.
     */
    @ScriptCallable
    public static Boolean booleanValueForKey(String key) {
        return getInstance().getBooleanPropertyValue(key, false);
    }

    @ScriptCallable
    public static Boolean booleanValueForKey(String key, boolean defaultValue) {
        return getInstance().getBooleanPropertyValue(key, defaultValue);
    }    
    
    /**
     * A present value is converted by BooleanUtils.toBool; the default is used only when the key
     * is null or absent.
     */
    private Boolean getBooleanPropertyValue(String key, boolean defaultValue) {
        if (key != null) {
            String val = properties.getProperty(key);
            if (val != null) {
                return BooleanUtils.toBool(val);
            }
        }
        return defaultValue;
    }
    
    /**
     * Missing or null keys give an empty string rather than null.
     */
    @ScriptCallable
    public static String stringValueForKey(String key) {
        return stringValueForKey(key, "");
    }

    @ScriptCallable    
    public static String stringValueForKey(String key, String defaultValue) {
        return getInstance().getPropertyValue(key, defaultValue);
    }

    /**
     * Missing or null keys give null, because that is the default passed on.
     */
    @ScriptCallable
    public static Integer integerValueForKey(String key) {
        return integerValueForKey(key, null);
    }
    
    @ScriptCallable
    public static Integer integerValueForKey(String key, Integer defaultValue) {
        return getInstance().getIntegerPropertyValue(key, defaultValue);
    }    
    
    @ScriptCallable
    public String getPropertyValue(String key, String defaultValue) {
        if (key != null) {
            String property = properties.getProperty(key);
            if (property != null) {
                return property;
            }
        }
        return defaultValue;
    }
    
    /**
     * A null value removes the key instead of storing it, so a later read of that key falls back
     * to the caller's default.
     */
    @ScriptCallable
    public static void setValue(String key, String value) {
        if (value == null) {
            getInstance().properties.remove(key);
        }
        else {
            getInstance().properties.setProperty(key, value);
        }
    }

}
