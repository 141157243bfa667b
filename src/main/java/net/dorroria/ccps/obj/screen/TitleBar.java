package net.dorroria.ccps.obj.screen;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.obj.widget.Button;

/**
 * Contains buttons rendered in the title bar of each screen.
 */
public final class TitleBar {
	/**
	 * Never null after construction. Callers add buttons to this list directly.
	 */
	public List<Button> buttons;
	public TitleBar() {
		buttons = new LinkedList<Button>();
	}
}
