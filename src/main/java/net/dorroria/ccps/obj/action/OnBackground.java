package net.dorroria.ccps.obj.action;

/**
 * User actions UI triggers
 *
 * User defined scripts for responses to user defined action triggers
 */
public final class OnBackground extends Action {

    /**
     * Builds a new OnBackground so the copy keeps its own subclass.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        OnBackground ret = new OnBackground();
        super.clonePopulate(ret);
        return ret;
    }

}
