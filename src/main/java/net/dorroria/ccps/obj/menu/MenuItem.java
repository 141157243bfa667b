/*
 * A list item that, when pressed, first dismisses the owning Menu's dialog if one is set, then
 * runs the inherited press handling and returns its result; its parent must be a Menu because of
 * the cast.
 */
package net.dorroria.ccps.obj.menu;

import net.dorroria.ccps.obj.panel.listpanel.ListItem;

public class MenuItem extends ListItem {
	@Override
	public final boolean handleOnPressAction(ListItem selectedItem) {
		if (((Menu) parent).dialog != null) {
			((Menu) parent).dialog.dismiss();
		}
		return super.handleOnPressAction(selectedItem);
	}
}
