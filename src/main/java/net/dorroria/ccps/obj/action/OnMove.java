package net.dorroria.ccps.obj.action;

/**
 * User actions UI triggers
 *
 * User defined scripts for responses to user defined action triggers
 */
public class OnMove extends Action {

    /**
     * Builds a new OnMove so the copy keeps its subclass.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        OnMove ret = new OnMove();
        super.clonePopulate(ret);
        return ret;
    }

}
