/*
 * Base for user-defined trigger responses. Each action holds a script to run, an optional
 * condition script that decides whether the action is available for a given object, and an
 * asynchronous flag. Subclasses clone themselves by creating a fresh instance and copying these
 * three fields into it through clonePopulate.
 */
package net.dorroria.ccps.obj.action;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.widget.Widget;
import net.dorroria.ccps.script.BooleanUtils;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.lua.CacheableScript;

/**
 * User actions UI triggers
 *
 * User defined scripts for responses to user defined action triggers
 */
public abstract class Action {

    private static final Logger LOG = LoggerFactory.IMPL;

    private boolean asynchronous;
    private CacheableScript condition;
    private CacheableScript script;

    public final CacheableScript getScript() {
        return script;
    }

    public final void setScript(CacheableScript script) {
        this.script = script;
    }

    public final boolean isAsynchronous() {
        return asynchronous;
    }

    public final void setAsynchronous(boolean asynchronous) {
        this.asynchronous = asynchronous;
    }

    /**
     * Runs the condition with self as its argument and converts the result to a boolean. With no
     * condition, or when the condition returns null (logged as a warning), the action counts as
     * available.
     */
    public final boolean isAvailable(Object self) {
        boolean result = true;
        if(condition != null) {
            Object ret = ScriptRunner.runReturnableScript(condition, self);
            if(ret == null) {
                LOG.warn(Widget.class, "Display condition returned null: " + condition);
            } else {
                result = BooleanUtils.getObjectAsBoolean(ret);
            }
        }
        return result;
    }

    /**
     * A null string clears the condition; any other string is wrapped in a new CacheableScript.
     */
    public final void setCondition(String condition) {
        if(condition != null)
            this.condition = new CacheableScript(condition);
        else this.condition = null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Copies the fields into the given action by reference, so both actions share the same script
     * objects. Each subclass's clone creates its own instance and then calls this.
     */
    public final void clonePopulate( Action action ) {
        action.asynchronous = this.asynchronous;
        action.condition = this.condition;
        action.script = this.script;
    }
}
