/*
 * Renders list panels from XML and exercises their item kinds, selection, drag reordering and edit
 * mode. One shared screen holds a group of three movable checkmark items, a group with plain,
 * boolean, radio, text and widget items, and a limited group that shows one item plus a limit
 * item. Scripts in the markup write results into globals, such as the checked state and the
 * positions after a move, and the tests read them back. A separate dynamic list is edited through
 * row buttons and a confirmation dialog, with scripts changing a list held in a global.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import net.dorroria.ccps.R;
import net.dorroria.ccps.obj.panel.PanelScreens;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.widget.TriStateCheckBox;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListPanelTest {

	private static String t(String s) {
		return "<Text><I18NString lang=\"en\">" + s + "</I18NString></Text>";
	}

	private static String name(String s) {
		return "<Name>" + t(s) + "</Name>";
	}

	/**
	 * Each movable item's OnMove stores its new list position under its own name, so after a
	 * reorder the globals M0, M1 and M2 give the final order.
	 */
	private static String move(String id) {
		return "<BooleanListItem id=\"" + id + "\" controlType=\"checkmark\"><Actions><OnMove><Script>"
				+ "Global:put(self:getNameString(), self:getListPosition());</Script></OnMove></Actions>" + name(id)
				+ "</BooleanListItem>";
	}

	/**
	 * Shared by both radio items: whichever one changes records its name under the key r.
	 */
	private static final String RADIO = "<Actions><OnChange><Script>Global:put(\"r\", self:getNameString());</Script></OnChange></Actions>";

	private static final String SCREEN = "<Screen id=\"Lists\"><ListPanel id=\"list\">"
			+ "<ListGroup id=\"moves\">" + t("Moves") + move("M0") + move("M1") + move("M2") + "</ListGroup>"
			+ "<ListGroup id=\"g\">" + t("Group")
			+ "<ListItem id=\"plain\">" + name("Plain") + "<Description>" + t("Desc") + "</Description></ListItem>"
			+ "<BooleanListItem id=\"bool\" controlType=\"inline\"><Actions><OnChange><Script>"
			+ "Global:put(\"changed\", self:isChecked());</Script></OnChange></Actions>" + name("Bool") + "</BooleanListItem>"
			+ "<RadioListItem id=\"r1\" groupId=\"rg\">" + RADIO + name("R1") + "</RadioListItem>"
			+ "<RadioListItem id=\"r2\" groupId=\"rg\">" + RADIO + name("R2") + "</RadioListItem>"
			+ "<TextListItem id=\"text\">" + name("Text") + "<DefaultValue>" + t("hello") + "</DefaultValue></TextListItem>"
			+ "<WidgetListItem id=\"wli\"><Label id=\"inner\">" + t("Inner label") + "</Label></WidgetListItem>"
			+ "</ListGroup>"
			+ "<LimitedListGroup id=\"lim\" maxItems=\"1\">" + t("Limited")
			+ "<ListItem id=\"l1\">" + name("L1") + "</ListItem><ListItem id=\"l2\">" + name("L2") + "</ListItem>"
			+ "<LimitItem><ListItem id=\"more\">" + name("More") + "</ListItem></LimitItem></LimitedListGroup>"
			+ "</ListPanel></Screen>";

	@Test
	public void everyItemKindRendersFromXml() throws Exception {
		SMARTProActivity activity = PanelScreens.show(SCREEN);
		String dump = Host.dump(activity.getWindow().getDecorView());
		for (String s : new String[] {"Group", "Plain", "Desc", "Bool", "R1", "R2", "hello", "Inner label", "Limited",
				"L1", "More", "M2"}) {
			// Matching only an opening quote before the text also accepts dumped strings that
			// carry more text after it.
			assertTrue(s + " in\n" + dump, dump.contains("\"" + s));
		}
		assertFalse(dump, dump.contains("\"L2\""));
		// The first and last index can only match if More appears exactly once.
		assertEquals(dump, dump.indexOf("\"More"), dump.lastIndexOf("\"More"));

		BooleanListItem bool = (BooleanListItem) Display.getComponent("bool");
		assertFalse(bool.isChecked());
		((View) bool.getRenderable().getView()).performClick();
		// Clicking the row view toggles the item; the idle lets OnChange run before the checked
		// state and the global are read.
		Host.idle(300);
		assertTrue(bool.isChecked());
		assertEquals(Boolean.TRUE, Global.get("changed"));

		RadioListItem r1 = (RadioListItem) Display.getComponent("r1");
		RadioListItem r2 = (RadioListItem) Display.getComponent("r2");
		((View) r1.getRenderable().getView()).performClick();
		((View) r2.getRenderable().getView()).performClick();
		// Both radio items share groupId rg, so clicking r2 after r1 clears r1.
		assertFalse(r1.isChecked());
		assertTrue(r2.isChecked());

		TextListItem text = (TextListItem) Display.getComponent("text");
		// The text item's value starts as its DefaultValue text.
		assertEquals("hello", text.getValue());

		// a partial box shows its partial state; a mark colour tints only its own box
		bool.setPartiallyChecked(true);
		TriStateCheckBox box = ((AndroidBooleanListItemRenderable) bool.getRenderable()).checkBox;
		// Once partially checked, the box's drawable state must contain the custom partial state
		// attribute.
		assertTrue(java.util.Arrays.stream(box.getDrawableState()).anyMatch(s -> s == R.attr.state_partial));
		// A colour set on a separate new box must leave this fresh box's drawable without a colour
		// filter, so a mark colour is not shared between boxes.
		TriStateCheckBox plain = new TriStateCheckBox();
		new TriStateCheckBox().setMarkColor(Color.RED);
		assertNull(plain.getButtonDrawable().getCurrent().getColorFilter());
	}

	@Test
	public void dragReorderFiresOnMoveWithNewOrder() throws Exception {
		SMARTProActivity activity = PanelScreens.show(SCREEN);
		((ListPanel) Display.getComponent("list")).setEditing(true);
		// In edit mode the last child of each movable row is read as its drag handle; the idle
		// lets the rows rebuild first.
		Host.idle(500);
		View m0 = (View) ((ListItem) Display.getComponent("M0")).getRenderable().getView();
		View m2 = (View) ((ListItem) Display.getComponent("M2")).getRenderable().getView();
		ImageButton handle = (ImageButton) ((ViewGroup) m0).getChildAt(((ViewGroup) m0).getChildCount() - 1);
		View root = activity.getWindow().getDecorView();
		// Events are dispatched from the decor view in window coordinates, so the list's own touch
		// handling sees the whole drag and not just the handle.
		touch(root, handle, MotionEvent.ACTION_DOWN);
		touch(root, handle, MotionEvent.ACTION_MOVE); // a finger moves a little first
		// Dropping on M2's centre moves M0 to the end and shifts the others up, giving M1 = 0, M2
		// = 1 and M0 = 2.
		touch(root, m2, MotionEvent.ACTION_MOVE);
		touch(root, m2, MotionEvent.ACTION_UP);
		Host.idle(300);
		assertEquals(0, Global.get("M1"));
		assertEquals(1, Global.get("M2"));
		assertEquals(2, Global.get("M0"));
	}

	@Test
	public void editModeDeletesAndAddsDynamicItems() throws Exception {
		// One mutable list in a global feeds the template's data and is changed by the OnDelete
		// and OnAdd scripts.
		Global.put("names", new java.util.ArrayList<Object>(java.util.Arrays.asList("alpha", "beta")));
		SMARTProActivity activity = PanelScreens.show("<Screen id=\"Dyn\"><ListPanel id=\"dl\"><ListGroup id=\"dg\">"
				+ "<DynamicData><OnLoad><Script>self:setDynamicTemplateData(Global:get(\"names\"));</Script></OnLoad>"
				+ "<Template><ListItem id=\"row\"><Actions><OnDelete><Script>Global:get(\"names\"):remove(self:getDynamicData());"
				+ "</Script></OnDelete></Actions>" + name("item {self:getDynamicData()}") + "</ListItem></Template></DynamicData>"
				+ "</ListGroup><ListItem id=\"adder\"><Actions><OnAdd><Script>Global:get(\"names\"):add(\"gamma\");"
				+ "</Script></OnAdd></Actions>" + name("Add") + "</ListItem></ListPanel></Screen>");
		View root = activity.getWindow().getDecorView();
		assertTrue(Host.dump(root).contains("\"item beta\""));
		((ListPanel) Display.getComponent("dl")).setEditing(true);
		Host.idle(300);
		// Deleting asks for confirmation; pressing the positive button of the latest dialog runs
		// OnDelete, which removes alpha from the list.
		editButton(root, "item alpha").performClick();
		Host.idle(300);
		android.app.AlertDialog confirm = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(300);
		String dump = Host.dump(root);
		assertFalse(dump, dump.contains("\"item alpha\""));
		assertTrue(dump, dump.contains("\"item beta\""));
		// In edit mode the Add row's button runs OnAdd, which appends gamma, and the rebuilt list
		// then shows gamma alongside beta.
		editButton(root, "Add").performClick();
		Host.idle(300);
		dump = Host.dump(root);
		assertTrue(dump, dump.contains("\"item gamma\"") && dump.contains("\"item beta\""));
	}

	/** The edit (remove/add) button at the start of the row showing the text. */
	private static View editButton(View v, String text) {
		// Finds the first TextView whose text is exactly text, climbs its ancestors to the first
		// whose child 0 is an ImageButton and returns that button; when no TextView matches, the
		// result is null.
		if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
			View row = (View) v.getParent();
			while (!(((ViewGroup) row).getChildAt(0) instanceof ImageButton)) {
				row = (View) row.getParent();
			}
			return ((ViewGroup) row).getChildAt(0);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = editButton(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static void touch(View root, View at, int action) {
		int[] xy = new int[2];
		at.getLocationInWindow(xy);
		long now = SystemClock.uptimeMillis();
		// The event lands at the centre of at, in window coordinates, and is recycled after
		// dispatch because nothing keeps it.
		MotionEvent e = MotionEvent.obtain(now, now, action, xy[0] + at.getWidth() / 2f, xy[1] + at.getHeight() / 2f, 0);
		root.dispatchTouchEvent(e);
		e.recycle();
	}
}
