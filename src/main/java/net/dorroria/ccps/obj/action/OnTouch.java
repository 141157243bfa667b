package net.dorroria.ccps.obj.action;

/**
 * User actions UI triggers
 *
 * User defined scripts for responses to user defined action triggers
 */
public final class OnTouch extends Action {

    /**
     * Builds a new OnTouch so the copy keeps its subclass.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        OnTouch ret = new OnTouch();
        super.clonePopulate(ret);
        return ret;
    }

}
