package net.dorroria.ccps.obj.action;

/**
 * User actions UI triggers
 *
 * User defined scripts for responses to user defined action triggers
 */
public class OnDeselect extends Action {

    /**
     * Builds a new OnDeselect so the copy keeps its subclass.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        OnDeselect ret = new OnDeselect();
        super.clonePopulate(ret);
        return ret;
    }

}
