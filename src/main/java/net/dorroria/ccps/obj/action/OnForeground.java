package net.dorroria.ccps.obj.action;

/**
 * User actions UI triggers
 *
 * User defined scripts for responses to user defined action triggers
 */
public final class OnForeground extends Action {

    /**
     * Builds a new OnForeground so the copy keeps its own subclass.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        OnForeground ret = new OnForeground();
        super.clonePopulate(ret);
        return ret;
    }

}
