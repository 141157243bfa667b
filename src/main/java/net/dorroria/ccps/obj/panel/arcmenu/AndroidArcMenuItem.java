/*
 * Concrete arc-menu item for Android, adding nothing to the shared item behaviour.
 */
package net.dorroria.ccps.obj.panel.arcmenu;

public final class AndroidArcMenuItem extends ArcMenuItem {
}
