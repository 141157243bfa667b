/*
 * The layout resource to inflate and the container view id that screens render into.
 */
package net.dorroria.ccps.obj.layout;

public interface HasResourceId {

    public int getLayoutResourceId();
    public int getLayoutId();
    
}
