package net.dorroria.ccps.obj.action;

/**
 * User actions UI triggers
 *
 * User defined scripts for responses to user defined action triggers
 */
public class OnAdd extends Action {

    /**
     * Builds a new OnAdd so the copy keeps its subclass.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        OnAdd ret = new OnAdd();
        super.clonePopulate(ret);
        return ret;
    }

}
