package net.dorroria.ccps.obj.widget.buttonbar;

import java.util.ArrayList;

import net.dorroria.ccps.obj.Component;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.widget.Button;

/**
 * This class represents a generic ButtonBar GUI element in the App, a set of buttons.
 * 
 *
 */
public abstract class ButtonBar extends Component implements Renderable {

	/**
	 * Every entry must be an AndroidButton when rendered on Android, because AndroidButtonBar
	 * casts each one.
	 */
	public ArrayList<Button> barButtons = new ArrayList<Button>();

}
