/*
 * Menu is a list panel that can hold the dialog it is shown in, so its items can dismiss that
 * dialog.
 */
package net.dorroria.ccps.obj.menu;

import java.util.List;

import net.dorroria.ccps.obj.dialog.MenuDialog;
import net.dorroria.ccps.obj.panel.listpanel.ListPanel;

public final class Menu extends ListPanel {
	public static List<Menu> menus;

	MenuDialog dialog;

	public final void setDialog(MenuDialog dialog) {
		this.dialog = dialog;
	}
}
