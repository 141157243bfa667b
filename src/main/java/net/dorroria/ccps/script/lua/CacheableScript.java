/*
 * Holds a script's source text until its parsed statements are stored, after which only the
 * statement list is kept; the class is Serializable, so either state can be persisted.
 */
package net.dorroria.ccps.script.lua;

import java.io.Serializable;
import java.util.List;

public final class CacheableScript implements Serializable {
    private static final long serialVersionUID = 8440981900850540155L;

    private String script;
    private List<Statement> cachedStatements;

    public CacheableScript(String script) {
        this.script = script;
    }

    public final String getScript() {
        return script;
    }

    /**
     * Null until setCachedStatements is called.
     */
    public final List<Statement> getCachedStatements() {
        return cachedStatements;
    }

    public final void setCachedStatements(List<Statement> cachedStatements) {
        this.cachedStatements = cachedStatements;

        // no longer need the script after it has been cached
        script = null;
    }
}
