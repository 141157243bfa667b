/*
 * Evaluates to its literal text unchanged; as a method receiver, Statement.executeMethod resolves
 * that text to a class or object instead.
 */
package net.dorroria.ccps.script.lua;

import java.util.HashMap;

final class StringConstant extends Statement {
	String text;

	@Override
	public final Object execute(final Object thisObj, final HashMap localVariables) {
		return text;
	}

	public StringConstant(final String text) {
		this.text = text;
	}

	@Override
	public final String toString() {
		return text;
	}
}
