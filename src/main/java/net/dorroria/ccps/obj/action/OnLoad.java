package net.dorroria.ccps.obj.action;

/**
 * User actions UI triggers
 *
 * User defined scripts for responses to user defined action triggers
 */
public final class OnLoad extends Action {

    /**
     * The covariant return gives callers an OnLoad without a cast.
     */
    @Override
    public final OnLoad clone() throws CloneNotSupportedException {
        OnLoad ret = new OnLoad();
        super.clonePopulate(ret);
        return ret;
    }

}
