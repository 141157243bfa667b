/*
 * Reads one key from a Map obtained either directly from the receiver or, when name is set, from a
 * no-argument getter on the receiver; a missing map or an absent key yields null.
 */
package net.dorroria.ccps.script.lua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class HashMapCall extends Statement {
    private Statement receiver;
    private String name;
    private String key;

    public HashMapCall(Statement receiver, String name, String key) {
        this.receiver = receiver;
        this.name = name;
        this.key = key;
    }

    public final Object execute(Object self, HashMap<String, Object> localVariables) {
        final Map<String, ?> map;
        List<Statement> arguments = new ArrayList<Statement>();

        if (name != null) {
            // The getter name capitalises the first character of name, so items becomes getItems;
            // name must therefore be non-empty.
            map = (Map<String, ?>) executeMethod(self, receiver,
                            "get" + new String("" + name.charAt(0)).toUpperCase() + name.substring(1), arguments,
                            localVariables);
        } else {
            map = (Map<String, ?>) receiver.execute(self, localVariables);
        }

        return map == null || !map.containsKey(key) ? null : map.get(key);
    }

    public final String toString() {
        // Printed as receiver.key, or as receiver.name.key when a getter is involved.
        if (name == null) {
            return receiver.toString() + "." + key;
        } else {
            return receiver.toString() + "." + name + "." + key;
        }
    }

}
