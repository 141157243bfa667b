package net.dorroria.ccps.obj.action;

/**
 * User actions UI triggers
 *
 * User defined scripts for responses to user defined action triggers
 */
public final class OnRightClick extends Action {

    /**
     * Builds a new OnRightClick so the copy keeps its own subclass.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        OnRightClick ret = new OnRightClick();
        super.clonePopulate(ret);
        return ret;
    }

}
