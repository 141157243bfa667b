package net.dorroria.ccps.obj.action;

/**
 * User actions UI triggers
 *
 * User defined scripts for responses to user defined action triggers
 */
public final class OnLongPress extends Action {

    /**
     * Builds a new OnLongPress so the copy keeps its own subclass.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        OnLongPress ret = new OnLongPress();
        super.clonePopulate(ret);
        return ret;
    }

}
