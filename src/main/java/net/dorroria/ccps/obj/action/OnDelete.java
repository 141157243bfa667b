package net.dorroria.ccps.obj.action;

/**
 * User actions UI triggers
 *
 * User defined scripts for responses to user defined action triggers
 */
public class OnDelete extends Action {

    /**
     * Builds a new OnDelete so the copy keeps its subclass.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        OnDelete ret = new OnDelete();
        super.clonePopulate(ret);
        return ret;
    }

}
