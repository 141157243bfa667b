/*
 * Layout with a public left screen id and a right screen id that subclasses may filter through
 * setRightScreenId.
 */
package net.dorroria.ccps.obj.layout;

public abstract class LeftRightSplitPanelLayout extends AbstractLayout {
    public String leftScreenId;
    String rightScreenId;
    
    public void setRightScreenId(String rightScreenId) {
        this.rightScreenId = rightScreenId;
    }
}
