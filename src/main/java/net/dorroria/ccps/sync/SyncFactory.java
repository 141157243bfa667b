/*
 * Delegates SyncModule creation to the implementation stored in IMPL, which must be assigned
 * before createSyncModule is called.
 */
package net.dorroria.ccps.sync;

import net.dorroria.ccps.ScriptCallable;

public abstract class SyncFactory {

    public static SyncFactory IMPL;

    @ScriptCallable
    public static SyncModule createSyncModule() {
        return IMPL._createSyncModule();
    }

    protected abstract SyncModule _createSyncModule();

}
