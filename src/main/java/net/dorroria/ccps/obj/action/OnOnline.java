package net.dorroria.ccps.obj.action;

/**
 * User actions UI triggers
 *
 * User defined scripts for responses to user defined action triggers
 */
public final class OnOnline extends Action {


    /**
     * Builds a new OnOnline so the copy keeps its subclass.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        OnOnline ret = new OnOnline();
        super.clonePopulate(ret);
        return ret;
    }

}
