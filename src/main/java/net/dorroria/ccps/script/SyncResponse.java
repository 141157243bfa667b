/*
 * Read-only holder for a sync result handed to scripts: the server timestamp, the JSON array of
 * updated items and an id map of any type, each fixed at construction and exposed by a getter.
 */
package net.dorroria.ccps.script;

import net.dorroria.ccps.ScriptCallable;

import org.json.JSONArray;

final class SyncResponse {

	private JSONArray updatedItems;
	private long serverTimestamp;
	private Object idmap;

	public SyncResponse(long serverTimestamp, JSONArray updateItems, Object idmap) {
		this.serverTimestamp = serverTimestamp;
		this.updatedItems = updateItems;
		this.idmap = idmap;
	}

	@ScriptCallable
	public final JSONArray getUpdatedItems() {
		return updatedItems;
	}

	@ScriptCallable
	public final long getServerTimestamp() {
		return serverTimestamp;
	}

	@ScriptCallable
	public final Object getIdMap() {
		return idmap;
	}

}
