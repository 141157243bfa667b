package net.dorroria.ccps.obj.action;

/**
 * User actions UI triggers
 *
 * User defined scripts for responses to user defined action triggers
 */
public class OnDismiss extends Action {

    /**
     * Builds a new OnDismiss so the copy keeps its subclass.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        OnDismiss ret = new OnDismiss();
        super.clonePopulate(ret);
        return ret;
    }

}
