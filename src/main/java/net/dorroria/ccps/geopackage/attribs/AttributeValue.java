/*
 * Immutable pair of a code and a label, readable by scripts through the two annotated getters and
 * printed as code:label; String.valueOf turns a null code into the text null.
 */
package net.dorroria.ccps.geopackage.attribs;

import net.dorroria.ccps.ScriptCallable;

public final class AttributeValue {
	private final String code, label;

	public AttributeValue(final String theCode, final String name) {
		code = theCode;
		label = name;
	}

	@ScriptCallable
	public final String getCode() {
		return code;
	}

	@ScriptCallable
	public final String getLabel() {
		return label;
	}

	@Override
	public final String toString() {
		return new StringBuilder(String.valueOf(code)).append(":").append(label).toString();
	}
}
