/*
 * Pairs a display text with a value; toString yields the text, or the value when the text is null
 * or only whitespace.
 */
package net.dorroria.ccps.obj.widget;

public final class ComboBoxValue {
    private String text;
    String value;

    public ComboBoxValue(String text, String value) {
        super();
        this.text = text;
        this.value = value;
    }

    @Override
    public String toString() {
        String toString = this.text;
        if (this.text == null || this.text.trim().equals("")) {
            toString = this.value;
        }
        return toString;
    }
}
