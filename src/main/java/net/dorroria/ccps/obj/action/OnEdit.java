package net.dorroria.ccps.obj.action;

/**
 * User actions UI triggers
 *
 * User defined scripts for responses to user defined action triggers
 */
public class OnEdit extends Action {

    /**
     * Builds a new OnEdit so the copy keeps its subclass.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        OnEdit ret = new OnEdit();
        super.clonePopulate(ret);
        return ret;
    }

}
