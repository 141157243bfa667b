package net.dorroria.ccps.obj.action;

/**
 * User actions UI triggers
 *
 * User defined scripts for responses to user defined action triggers
 */
public class OnUnload extends Action {

    /**
     * Builds a new OnUnload so the copy keeps its subclass.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        OnUnload ret = new OnUnload();
        super.clonePopulate(ret);
        return ret;
    }

}
