package net.dorroria.ccps.obj.action;

/**
 * User actions UI triggers
 *
 * User defined scripts for responses to user defined action triggers
 */
public final class OnOffline extends Action {

    /**
     * Builds a new OnOffline so the copy keeps its subclass.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        OnOffline ret = new OnOffline();
        super.clonePopulate(ret);
        return ret;
    }

}
