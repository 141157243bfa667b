/*
 * Parses one screen that nests a table, a grid fed by an OnLoad script and an auto-advancing swipe
 * panel inside a vertical linear panel, then inspects the resulting Android views. Text checks go
 * through the dumped view tree. Counts come from the table and grid views, reached by id, and from
 * the page indicator, found by a type search. The swipe panel switches every second, so the last
 * part polls the indicator over simulated time.
 */
package net.dorroria.ccps.obj.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TableLayout;

import net.dorroria.ccps.obj.panel.swipepanel.PageControl;
import net.dorroria.ccps.script.Display;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutPanelsTest {

	private static String label(String id, String text) {
		return "<Label id=\"" + id + "\"><Text><I18NString lang=\"en\">" + text + "</I18NString></Text></Label>";
	}

	/**
	 * The grid template's label holds a braces expression evaluated per data item, so the three
	 * values x, y and z become the cells "cell x", "cell y" and "cell z".
	 */
	private static final String SCREEN = "<Screen id=\"Layouts\"><LinearPanel id=\"outer\" orientation=\"vertical\"><Widgets>"
			+ label("top", "Top")
			+ "<TablePanel id=\"table\"><TableRow>" + label("a1", "A1") + label("b1", "B1") + "</TableRow>"
			+ "<TableRow>" + label("a2", "A2") + "</TableRow></TablePanel>"
			+ "<GridPanel id=\"grid\" cols=\"2\"><DynamicData><OnLoad><Script>"
			+ "self:setDynamicTemplateData(StringUtils:splitAsResizableList(\"x,y,z\", \",\"));</Script></OnLoad>"
			+ "<Template>" + label("cell", "cell {self:getDynamicData()}") + "</Template></DynamicData></GridPanel>"
			+ "<SwipePanel id=\"swipe\" showPaging=\"true\" autoSwitchSpeedSeconds=\"1\"><Widgets>"
			+ label("p0", "Page0") + label("p1", "Page1") + label("p2", "Page2") + "</Widgets></SwipePanel>"
			+ "</Widgets></LinearPanel></Screen>";

	@Test
	public void linearTableGridAndSwipePanelsFromXml() throws Exception {
		SMARTProActivity activity = PanelScreens.show(SCREEN);
		String dump = Host.dump(activity.getWindow().getDecorView());
		for (String s : new String[] {"Top", "A1", "B1", "A2", "Page0", "Page2"}) {
			assertTrue(s + " in\n" + dump, dump.contains("\"" + s + "\""));
		}
		TableLayout table = (TableLayout) ((Panel) Display.getComponent("table")).getView();
		// Each TableRow element becomes one child of the TableLayout, whatever its number of
		// cells.
		assertEquals(2, table.getChildCount());

		GridView grid = (GridView) ((Panel) Display.getComponent("grid")).getView();
		assertEquals(2, grid.getNumColumns());
		assertEquals(3, grid.getAdapter().getCount());
		dump = Host.dump(grid);
		assertTrue(dump, dump.contains("\"cell x\"") && dump.contains("\"cell z\""));

		PageControl dots = (PageControl) find(activity.getWindow().getDecorView(), PageControl.class);
		assertEquals(3, dots.getPageCount());
		int seen = 0; // pages advance by themselves each second
		// Bit n of seen marks page n as shown, and mask 6 keeps pages 1 and 2, so the loop ends
		// once both have appeared or after 40 steps of 100 ms (4 s); for example, seeing pages 0,
		// 1 and 2 gives seen = 7, and 7 & 6 = 6.
		for (int i = 0; i < 40 && (seen & 6) != 6; i++) {
			Host.idle(100);
			seen |= 1 << dots.getCurrentPage();
		}
		assertEquals(6, seen & 6);
	}

	/**
	 * Depth-first search that returns the first view, root included, that is an instance of type,
	 * or null if there is none; here it reaches the page indicator, which Display.getComponent
	 * does not return.
	 */
	static android.view.View find(android.view.View v, Class<?> type) {
		if (type.isInstance(v)) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.view.View f = find(((android.view.ViewGroup) v).getChildAt(i), type);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
