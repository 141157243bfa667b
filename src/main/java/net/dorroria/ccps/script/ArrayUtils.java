/*
 * Static list, set, map and stack helpers that scripts use in place of the Java collection
 * constructors. Most of them accept null and return null, an empty list or a default instead of
 * failing. The sort methods change the list they are given and return that same list. sortList
 * adapts a script function into a Comparator through Functions.callFunction. Besides sortList's
 * comparator, none of the helpers keep state between calls.
 */
package net.dorroria.ccps.script;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.function.Functions;

public class ArrayUtils {

    @ScriptCallable
    public static List<List<Object>> breakArrayIntoPages(List<Object> objects, int pageSize) {
        List<List<Object>> pages = new ArrayList<List<Object>>();
        List<Object> curPage = null;
        int curSize = 0;
        for (Object object : objects) {
            if (curPage == null) {
                curPage = new ArrayList<Object>();
            }
            curPage.add(object);
            curSize++;
            if (curSize == pageSize) {
                pages.add(curPage);
                curSize = 0;
                curPage = null;
            }
        }
        if (curPage != null && curPage.size() > 0) {
            pages.add(curPage);
        }
        return pages;
    }

    @ScriptCallable
    public static List<Object> createNewList() {
        return new ArrayList<Object>();
    }

    @ScriptCallable
    public static Set<Object> createNewSet() {
        // LinkedHashSet keeps insertion order, so scripts iterate over the set in the order they
        // added elements.
        return new LinkedHashSet<Object>();
    }

    @ScriptCallable
    public static List<Map<Object, Object>> createNewListOfMaps() {
        return new ArrayList<Map<Object, Object>>();
    }

    @ScriptCallable
    public static Object getLast(List<Object> list) {
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    @ScriptCallable
    public static Object getFirst(Collection<Object> list) {
        // Uses the iterator so that it works for sets as well as lists, giving the first element
        // in iteration order.
        return list == null || list.isEmpty() ? null : list.iterator().next();
    }

    @ScriptCallable
    public static List<Object> getMapValues(Map<Object, Object> map) {
        return map != null ? new ArrayList<Object>(map.values()) : createNewList();
    }

    @ScriptCallable
    public static List<Object> getMapKeys(Map<Object, Object> map) {
        return map != null ? new ArrayList<Object>(map.keySet()) : createNewList();
    }

    @ScriptCallable
    public static List<Object> createNewListFromList(List<Object> oldList) {
        ArrayList<Object> newList = null;
        if (oldList != null) {
            newList = new ArrayList<Object>(oldList.size());
            for (Object oldListObj : oldList) {
                newList.add(oldListObj);
            }
            return newList;
        }
        return newList;
    }

    @ScriptCallable
    public static Stack<Object> createNewStack() {
        return new Stack<Object>();
    }

    @ScriptCallable
    public static Boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty() ? true : false;
    }

    @ScriptCallable
    public static <T extends Comparable<? super T>> List<T> sort(List<T> list) {
        Collections.sort(list);
        return list;
    }

    @ScriptCallable
    public static <T> List<Object> sort(List<T> list, Comparator<? super T> comparator) {
        Collections.sort(list, comparator);
        return (List<Object>)list;
    }

    @ScriptCallable
    public static void sortList(List<Object> collection, final String comparatorFunctionId) {
        Collections.sort(collection, new Comparator<Object>() {
            @Override
            public final int compare(Object lhs, Object rhs) {
            return (Integer)Functions.callFunction(comparatorFunctionId, lhs, rhs);
            }
        });
    }

    @ScriptCallable
    public static boolean isArray(Object object) {
        // Only ArrayList instances count, so other List types such as LinkedList give false.
        return object != null && object instanceof ArrayList;
    }

    @ScriptCallable
    public static <T> List<T> reversedCopy(List<T> list) {
        if (list != null) {
            List<T> reversed = new ArrayList<T>(list.size());
            ListIterator<T> it = list.listIterator(list.size());
            while (it.hasPrevious()) {
                reversed.add(it.previous());
            }
            return reversed;
        }
        return list;
    }
}
