package net.dorroria.ccps.obj.action;

/**
 * User actions UI triggers
 *
 * User defined scripts for responses to user defined action triggers
 */
public class OnPress extends Action {

    /**
     * Builds a new OnPress so the copy keeps its subclass.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        OnPress ret = new OnPress();
        super.clonePopulate(ret);
        return ret;
    }

}
