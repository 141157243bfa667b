/*
 * Maps a reference id to localized text from a static map, falling back to the id itself; the map
 * must be assigned before getString is called.
 */
package net.dorroria.ccps.script;

import java.util.HashMap;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.Text;

public class I18N {

    public static HashMap<String, Text> i18nStrings;

    @ScriptCallable
    public static String getString(String globalRefId) {
        Text text = i18nStrings.get(globalRefId);
        if (text != null) {
            return text.getValue();
        }
        return globalRefId;
    }

}
