package net.dorroria.ccps.obj.action;

/**
 * User actions UI triggers
 *
 * User defined scripts for responses to user defined action triggers
 */
public class OnSubmit extends Action {

    /**
     * Builds a new OnSubmit so the copy keeps its subclass.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        OnSubmit ret = new OnSubmit();
        super.clonePopulate(ret);
        return ret;
    }
}
