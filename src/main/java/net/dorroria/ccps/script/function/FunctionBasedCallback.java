/*
 * Wraps a script function id as a serializable callback. Other code, including dialog prompts, can
 * then run that function through Functions.callFunction with the async flag chosen at creation.
 */
package net.dorroria.ccps.script.function;

import java.io.Serializable;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.dialog.AlertDialogCallback;

public class FunctionBasedCallback implements Serializable, AlertDialogCallback {
	private static final long serialVersionUID = -1526175422266537708L;
	private String functionId;
	private boolean asynchronous;

	private FunctionBasedCallback(String functionId, boolean asynchronous) {
		this.functionId = functionId;
		this.asynchronous = asynchronous;
	}

	@ScriptCallable
	public static FunctionBasedCallback createCallback(String functionId, boolean asyncronous) {
		return new FunctionBasedCallback(functionId, asyncronous);
	}
	/**
	 * The one-argument form makes a synchronous callback.
	 */
	@ScriptCallable
	public static FunctionBasedCallback createCallback(String functionId) {
		return new FunctionBasedCallback(functionId, false);
	}
	/**
	 * finished discards the function's result, while callback returns it.
	 */
	public final void finished() {
		finished(null);
	}
	public final void finished(Object[]args) {
		Functions.callFunction(functionId, args, asynchronous);
	}
	public final Object callback(Object[]args) {
		return Functions.callFunction(functionId, args, asynchronous);
	}
	@Override
	public final void onPrompt(boolean result) {
		finished(new Object[] { result });
	}
	@Override
	public boolean equals(Object object) {
		// Equality and hash use only functionId. A callback with a null id equals nothing, not
		// even itself, while its hash is 0.
		if (object == null || !(object instanceof FunctionBasedCallback)) {
			return false;
		}
		FunctionBasedCallback fbc = (FunctionBasedCallback)object;
		// TODO: should we match on the asynch value as well or should that function the same?
		if (functionId != null && fbc.functionId != null) {
			return functionId.equals(fbc.functionId);
		}
		return false;
	}
	@Override
	public int hashCode() {
		return functionId == null ? 0 : functionId.hashCode();
	}
}
