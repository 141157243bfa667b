package net.dorroria.ccps.obj.action;

/**
 * User actions UI triggers
 *
 * User defined scripts for responses to user defined action triggers
 */
public class OnChange extends Action {

    /**
     * Builds a new OnChange so the copy keeps its subclass.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        OnChange ret = new OnChange();
        super.clonePopulate(ret);
        return ret;
    }

}
