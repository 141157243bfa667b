/*
 * Stores a colour as an int, lets scripts read and write it as a hex string, and calls the
 * subclass hook after every write.
 */
package net.dorroria.ccps.obj.panel;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.graphics.Color;

public abstract class ColorPickerPanel extends Panel {
    protected Integer color;

    @ScriptCallable
    public String getColor() {
        // Formats the int as eight lowercase hex digits, so 0xFF00FF00 becomes "#ff00ff00".
        return String.format("#%08x", (int) color);
    }

    @ScriptCallable
    public void setColor(String hex) {
        // Any error while parsing falls back to Color.BLACK; _setColor runs in both cases.
        try {
            color = Color.parseColor(hex);
        } catch (Throwable ignored) {
            color = Color.BLACK;
            //set color to black if the string isn't valid
        }

        _setColor();
    }

    protected abstract void _setColor();
}
