/*
 * Holds one attribute: a numeric id, a code, a description and a list of AttributeValue entries
 * that callers fill after construction; toString prints it as code(description) -> list.
 */
package net.dorroria.ccps.geopackage.attribs;

import java.util.ArrayList;
import java.util.List;

public final class Attribute {
    public final int id;
    private final String name;
    public final String description;
    public final List<AttributeValue> codeList;

    public Attribute(final int incomingId, final String code, final String desc) {
        id = incomingId;
        name = code;
        description = desc;
        // The list reference is final, but the list itself starts empty and is filled by callers.
        codeList = new ArrayList<AttributeValue>();
    }

    @Override
    public final String toString() {
        return new StringBuilder(String.valueOf(name)).append("(").append(description).append(") -> ").append(codeList).toString();
    }
}
