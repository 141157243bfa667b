package net.dorroria.ccps.obj.action;

/**
 * User actions UI triggers
 *
 * User defined scripts for responses to user defined action triggers
 */
public class OnSelect extends Action {

    /**
     * Builds a new OnSelect so the copy keeps its subclass.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        OnSelect ret = new OnSelect();
        super.clonePopulate(ret);
        return ret;
    }

}
