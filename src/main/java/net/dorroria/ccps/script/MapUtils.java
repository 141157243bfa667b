/*
 * Gives scripts map constructors and null-tolerant wrappers around common map operations, where a
 * null map acts as empty and mutations on it do nothing, plus a helper that launches directions
 * through the external activities factory.
 */
package net.dorroria.ccps.script;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.external.ExternalActivitiesFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

public class MapUtils {


    @ScriptCallable
    public static HashMap<Object, Object> createNewMap() {
        return new HashMap<Object, Object>();
    }

    @ScriptCallable
    public static HashMap<Object, Object> createNewLinkedMap() {
        // Declared as HashMap, but the instance is a LinkedHashMap, so iteration follows insertion
        // order.
        return new LinkedHashMap<Object, Object>();
    }

    @ScriptCallable
    public static HashMap<Object, List<Map<String, String>>> createNewMapOfArrayMaps() {
        return new HashMap<Object, List<Map<String, String>>>();
    }

    @ScriptCallable
    public static Boolean isEmpty(Map<Object, Object> map) {
        if (map == null || map.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }


    @ScriptCallable
    public static Collection<Object> getValues(Map<Object, Object> map) {
        // Returns the map's live view, so later changes to the map show through it; a null map
        // yields a fresh empty list instead.
        if (map != null) {
            return map.values();
        }
        return ArrayUtils.createNewList();
    }

    @ScriptCallable
    public static Collection<Object> getKeys(Map<Object, Object> map) {
        if (map != null) {
            return map.keySet();
        }
        return ArrayUtils.createNewList();
    }


    @ScriptCallable
    public static void remove(Map<Object, Object> map, Object key) {
        if (map != null) {
            map.remove(key);
        }
    }

    @ScriptCallable
    public static void add(Map<Object, Object> map, Object key, Object value) {
        if (map != null) {
            map.put(key, value);
        }
    }


    @ScriptCallable
    public static Object get(Map<Object, Object> map, Object key) {
        if (map != null) {
            return map.get(key);
        }
        return null;
    }

    @ScriptCallable
    public static int size(Map<Object, Object> map) {
        if (map != null) {
            return map.size();
        }
        return 0;
    }

    @ScriptCallable
    public static void clear(Map<Object, Object> map) {
        if (map != null) {
            map.clear();
        }
    }


    @ScriptCallable
    public static void showDirectionsToPoint(Point point) {
        // Point keeps longitude in X and latitude in Y, so they are swapped here into the (lat,
        // lon) order that showDirections takes.
        double lat = point.getY();
        double lon = point.getX();
        showDirections(lat, lon);
    }

    @ScriptCallable
    public static void showDirections(double lat, double lon) {
        ExternalActivitiesFactory.getExternalActivities().showDirections(lat, lon);
    }
}
