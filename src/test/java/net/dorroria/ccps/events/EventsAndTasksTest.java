/*
 * Drives the event, task and crash-report machinery through scripts and the activity lifecycle. It
 * registers and unregisters a script-made listener, then runs a repeating task across pause and
 * resume. It then tracks a progress task's start and finish through both the change callback and
 * the Transfers screen. Finally it confirms a crash report, which sends it as mail. Global carries
 * values between the scripts, their callbacks and the Java assertions.
 */
package net.dorroria.ccps.events;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicInteger;

import net.dorroria.ccps.obj.Function;
import net.dorroria.ccps.obj.panel.listpanel.ProgressListGroup;
import net.dorroria.ccps.obj.panel.draw.events.UndoStackChanged;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.tasks.RepeatingTask;
import net.dorroria.ccps.tasks.TaskBoss;
import net.dorroria.ccps.util.ErrorLoggerActivity;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** J11: script event listeners, repeating tasks across pause/resume, progress tasks, the crash report. */
@RunWith(RobolectricTestRunner.class)
public class EventsAndTasksTest {

	@Test
	public void eventsTasksAndCrashReport() throws Exception {
		SMARTProActivity activity = Host.start(null);
		// Undo stores its event argument in Global; the listener created below calls it.
		Host.define("<Function id=\"Undo\"><Arg name=\"event\"/><Script>Global:put(\"event\", event);</Script></Function>");
		// Changed adds one to the Global count "changes", which must already hold a number when
		// the callback first fires.
		Host.define("<Function id=\"Changed\"><Script>Global:put(\"changes\", NumberUtils:add(Global:get(\"changes\"), 1));</Script></Function>");

		// a listener made by script gets events of its class on the event threads, until unregistered
		Object listener = Host.run("local l = ScriptEventListener:createEventListener(\"UndoStackChanged\", \"Undo\"); "
				+ "EventManager:getInstance():registerListener(l); return l;");
		UndoStackChanged event = new UndoStackChanged();
		EventManager.getInstance().fireEvent(event);
		// Delivery happens on the event threads, so the test polls for up to 40 × 50 ms = 2 s.
		for (int i = 0; i < 40 && Global.get("event") == null; i++) {
			Thread.sleep(50);
		}
		// Removing the value also clears the slot, so after unregistering only a newly delivered
		// event could fill it again.
		assertEquals(event, Global.remove("event"));
		Global.put("listener", listener);
		Host.run("EventManager:getInstance():unregisterListener(Global:get(\"listener\"));");
		EventManager.getInstance().fireEvent(new UndoStackChanged());
		Thread.sleep(300);
		assertNull(Global.get("event"));
		// An event class name that does not resolve yields nil rather than a listener.
		assertNull(Host.run("return ScriptEventListener:createEventListener(\"NoSuchEvent\", \"Undo\");"));

		// a repeating task stops while the app is in the background and runs again on return
		AtomicInteger runs = new AtomicInteger();
		// Because runInBackground returns false, the task must halt while the activity is paused
		// and resume with it.
		TaskBoss.getInstance().addTask(new RepeatingTask("count", 20) {
			public void executeTask() { runs.incrementAndGet(); }
			public boolean runInBackground() { return false; }
		});
		Thread.sleep(300);
		assertTrue(runs.get() > 2);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
		// Waits so that a run already under way at pause time cannot raise the count after the
		// snapshot is taken.
		Thread.sleep(100);
		int paused = runs.get();
		Thread.sleep(300);
		assertEquals(paused, runs.get());
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
		Thread.sleep(300);
		assertTrue(runs.get() > paused + 2);

		// progress tasks from scripts show in the ProgressListGroup of smartpro.xml's Transfers screen, which the asset
		// script shows and connects; the callback fires on each change, a finished task is no longer active
		assertTrue(Host.run("return ScriptFile:runScript(\"scripts/showTransfers.lua\");") instanceof ProgressListGroup);
		Host.idle(500);
		// Resets the count before the callback is installed, so taskStarted brings it to 1 and
		// taskFinished to 2.
		Global.put("changes", 0);
		assertArrayEquals(new Object[] {true, 1}, (Object[]) Host.run("local m = ProgressTaskManager:getInstance(); "
				+ "m:setTasksChangedCallback(FunctionBasedCallback:createCallback(\"Changed\")); "
				+ "local t = ProgressTask:getProgressTask(\"Map download\"); Global:put(\"task\", t); m:taskStarted(t); "
				+ "return {m:hasDownloadTasks(), Global:get(\"changes\")};"));
		Host.idle(300);
		String view = Host.dump(activity.getWindow().getDecorView());
		// An active task shows its name and a visible progress bar; after taskFinished the same
		// bar is reported hidden.
		assertTrue(view, view.contains("\"Map download\"") && view.contains("ProgressBar ["));
		Host.run("ProgressTaskManager:getInstance():taskFinished(Global:get(\"task\"));");
		Host.idle(300);
		assertTrue(Host.dump(activity.getWindow().getDecorView()).contains("ProgressBar (hidden)"));
		assertArrayEquals(new Object[] {false, 2}, (Object[]) Host.run("return {ProgressTaskManager:getInstance():hasDownloadTasks(), Global:get(\"changes\")};"));

		// the crash report activity asks to send the report and mails it
		Intent crash = new Intent(activity, ErrorLoggerActivity.class).putExtra("CRASH_REPORT", "<b>trace</b>");
		ActivityController<ErrorLoggerActivity> logger = Robolectric.buildActivity(ErrorLoggerActivity.class, crash).setup();
		Host.idle(100);
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		// Confirming the dialog starts the mail activity and finishes the logger, as the last two
		// assertions check.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(100);
		Intent mail = shadowOf(logger.get()).getNextStartedActivity();
		assertEquals("crash-reports@support.example trace", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + " "
				+ mail.getCharSequenceExtra(Intent.EXTRA_TEXT));
		assertTrue(logger.get().isFinishing());
	}
}
