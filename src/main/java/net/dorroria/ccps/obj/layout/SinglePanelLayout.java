/*
 * Layout that shows one screen, whose id is kept in a package-private field.
 */
package net.dorroria.ccps.obj.layout;

public abstract class SinglePanelLayout extends AbstractLayout {
    String screenId;
    
    public void setScreenId(String screenId) {
        this.screenId = screenId;
    }
}
