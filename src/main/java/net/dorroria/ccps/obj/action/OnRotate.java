package net.dorroria.ccps.obj.action;

/**
 * User actions UI triggers
 *
 * User defined scripts for responses to user defined action triggers
 */
public final class OnRotate extends Action {

    /**
     * Builds a new OnRotate so the copy keeps its subclass.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        OnRotate ret = new OnRotate();
        super.clonePopulate(ret);
        return ret;
    }

}
