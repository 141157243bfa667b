package net.dorroria.ccps.obj.menu;

import java.util.List;

/**
 * A component that offers menu items, so it can be shown as a context menu.
 */
public interface HasMenuItems {
	List<? extends MenuItem> getMenuItems();
}
