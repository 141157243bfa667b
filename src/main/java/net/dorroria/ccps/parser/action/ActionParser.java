/*
 * Turns one action element of a pull-parsed XML document, such as OnPress or OnLoad, into an
 * Action object, optionally with a script attached. isActionElement is the shared test for the
 * twenty action tag names, and handleActionElement uses it to find where its element ends.
 * handleActionElement expects the parser to be on the action's start tag. It reads the
 * asynchronous and condition attributes there, then walks forward and hands any Script child to
 * ScriptParser. It leaves the parser on the closing action tag.
 */
package net.dorroria.ccps.parser.action;

import java.io.IOException;

import net.dorroria.ccps.obj.action.Action;
import net.dorroria.ccps.obj.action.OnAdd;
import net.dorroria.ccps.obj.action.OnBackground;
import net.dorroria.ccps.obj.action.OnChange;
import net.dorroria.ccps.obj.action.OnDelete;
import net.dorroria.ccps.obj.action.OnDeselect;
import net.dorroria.ccps.obj.action.OnDismiss;
import net.dorroria.ccps.obj.action.OnEdit;
import net.dorroria.ccps.obj.action.OnForeground;
import net.dorroria.ccps.obj.action.OnLoad;
import net.dorroria.ccps.obj.action.OnLongPress;
import net.dorroria.ccps.obj.action.OnMove;
import net.dorroria.ccps.obj.action.OnOffline;
import net.dorroria.ccps.obj.action.OnOnline;
import net.dorroria.ccps.obj.action.OnPress;
import net.dorroria.ccps.obj.action.OnRightClick;
import net.dorroria.ccps.obj.action.OnRotate;
import net.dorroria.ccps.obj.action.OnSelect;
import net.dorroria.ccps.obj.action.OnSubmit;
import net.dorroria.ccps.obj.action.OnTouch;
import net.dorroria.ccps.obj.action.OnUnload;
import net.dorroria.ccps.parser.Util;
import net.dorroria.ccps.script.lua.CacheableScript;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ActionParser {
	
	/**
	 * Names are matched case-sensitively, and any other name, including Script, gives false. The
	 * name must not be null, because most of the checks call equals on it.
	 */
	public static boolean isActionElement(String name) {
		return ("OnOnline".equals(name) ||
				"OnOffline".equals(name) ||
				"OnAdd".equals(name) ||
				name.equals("OnChange") ||
				name.equals("OnLoad") ||
				name.equals("OnUnload") ||
				name.equals("OnPress") ||
				name.equals("OnLongPress") ||
				name.equals("OnRotate") ||
				name.equals("OnTouch") ||
				name.equals("OnDelete") ||
				name.equals("OnEdit") ||
				name.equals("OnSubmit") ||
				"OnDismiss".equals(name) ||
				name.equals("OnMove") ||
				name.equals("OnBackground") ||
				name.equals("OnForeground") ||
				name.equals("OnSelect") ||
				name.equals("OnDeselect") ||
				"OnRightClick".equals(name) );
	}
	
	/**
	 * Returns null when the loop ends before any recognised action start tag has been seen, so
	 * callers must allow for a null result.
	 */
	public static Action handleActionElement(XmlPullParser xml) throws XmlPullParserException, IOException {
		Action action = null;
		
		boolean asynchronous = false;
		{
			// Only the text true, in any letter case, turns this on; a missing attribute or any
			// other value leaves it false, as Boolean.parseBoolean does.
			int asynchronousIdx = Util.getAttributeIndex(xml, "asynchronous");
			if (asynchronousIdx >= 0) {
				asynchronous = Boolean.parseBoolean(xml.getAttributeValue(asynchronousIdx));
			}
		}
		
		String condition = null;
		{
			int conditionIdx = Util.getAttributeIndex(xml, "condition");
			if (conditionIdx >= 0) {
				condition = xml.getAttributeValue(conditionIdx);
			}
		}
		
		// Starts at the current event instead of calling next first, so the action's own start tag
		// is handled inside the loop. The scan stops at the first closing tag with any action
		// name, including a nested one.
		for(int eventType = xml.getEventType();
						!(eventType==XmlPullParser.END_TAG && isActionElement(xml.getName()));
						eventType=xml.next()) {
			if(eventType==XmlPullParser.START_TAG) {
				// Each action start tag replaces any earlier action, so only the last one seen
				// survives. For OnPress containing a Script, the OnPress is created first and the
				// script is then attached to it.
				if (xml.getName().equals("OnChange")) {
					action = new OnChange();
				} else if (xml.getName().equals("OnLoad")) {
					action = new OnLoad();
				} else if (xml.getName().equals("OnUnload")) {
					action = new OnUnload();
				} else if (xml.getName().equals("OnPress")) {
					action = new OnPress();
				} else if (xml.getName().equals("OnLongPress")) {
					action = new OnLongPress();
				} else if (xml.getName().equals("OnRotate")) {
					action = new OnRotate();
				} else if (xml.getName().equals("OnTouch")) {
					action = new OnTouch();
				} else if (xml.getName().equals("OnDelete")) {
					action = new OnDelete();
				} else if (xml.getName().equals("OnEdit")) {
					action = new OnEdit();
				} else if (xml.getName().equals("OnSubmit")) {
					action = new OnSubmit();
				} else if (xml.getName().equals("Script") && action != null) {
					action.setScript(new CacheableScript(ScriptParser.handleScriptElement(xml)));
				} else if ("OnDismiss".equals(xml.getName())) {
					action = new OnDismiss();
				} else if (xml.getName().equals("OnMove")) {
					action = new OnMove();
				} else if (xml.getName().equals("OnBackground")) {
					action = new OnBackground();
				} else if (xml.getName().equals("OnForeground")) {
					action = new OnForeground();
				} else if ("OnAdd".equals(xml.getName())) {
					action = new OnAdd();
				} else if (xml.getName().equals("OnSelect")) {
					action = new OnSelect();
				} else if (xml.getName().equals("OnDeselect")) {
					action = new OnDeselect();
				} else if ("OnOnline".equals(xml.getName())) {
					action = new OnOnline();
				} else if ("OnOffline".equals(xml.getName())) {
					action = new OnOffline();
				} else if ("OnRightClick".equals(xml.getName())) {
					action = new OnRightClick();
				}
			}
		}
		
		// The attributes are applied after the loop because the action object exists only once its
		// start tag has matched. With no action, nothing is set.
		if (action != null) {
			action.setAsynchronous(asynchronous);
			action.setCondition(condition);
		}
		
		return action;
	}
}
