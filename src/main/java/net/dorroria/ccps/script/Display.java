/*
 * Gives scripts static entry points for navigation, dialogs, screen masking, alerts and browser
 * links. The current popup, modal, menu and alert dialogs live in shared static fields, and the
 * masker is created lazily. Most navigation calls clear map feature highlighting on the calling
 * thread, then post the real work through ThreadDispatcher.runOnUiThread, so dialogs and screen
 * changes are handled on the UI thread. Popup and modal dialogs are built once by DialogFactory
 * and reused until destroyDialogs or dismissScreen nulls the field. popToScreen walks
 * NavigationHandler history, and componentCache maps component ids to components for lookup and
 * bulk reload.
 */
package net.dorroria.ccps.script;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.HistoryItem;
import net.dorroria.ccps.HistoryItem.HistoryLocation;
import net.dorroria.ccps.NavigationHandler;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.external.ExternalActivitiesFactory;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureHighlightStyles;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.Component;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.obj.dialog.AlertDialog;
import net.dorroria.ccps.obj.dialog.AlertDialogCallback;
import net.dorroria.ccps.obj.dialog.CCPSDialog;
import net.dorroria.ccps.obj.dialog.CCPSDialogHistoryItem;
import net.dorroria.ccps.obj.dialog.DialogFactory;
import net.dorroria.ccps.obj.dialog.MenuDialog;
import net.dorroria.ccps.obj.menu.HasMenuItems;
import net.dorroria.ccps.obj.menu.Menu;
import net.dorroria.ccps.obj.menu.MenuItem;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.screen.Screen;
import net.dorroria.ccps.obj.screen.ScreenType;
import net.dorroria.ccps.obj.widget.Button;
import net.dorroria.ccps.obj.widget.Label;
import net.dorroria.ccps.obj.widget.Masker;
import net.dorroria.ccps.obj.widget.ToastRunnable;
import net.dorroria.ccps.obj.widget.WidgetFactory;
import net.dorroria.ccps.util.EnvironmentFactory;

public class Display {
	private static final Logger LOG = LoggerFactory.IMPL;
	/**
	 * Package-visible; null means the next NORMAL popup request creates a new dialog through
	 * DialogFactory.
	 */
	static CCPSDialog popupDialog;
	private static MenuDialog menuDialog;
	/**
	 * Holds only the most recently created alert; showSynchronousYesNoPrompt reads the answer from
	 * it and dismissAlert closes it.
	 */
	private static AlertDialog alertDialog;
	/**
	 * Kept apart from popupDialog, so a modal and a normal popup dialog are tracked independently;
	 * null means the next modal request creates one.
	 */
	static CCPSDialog modalDialog;
	/**
	 * Created on first use by getMasker.
	 */
	private static Masker masker;
	private static boolean showingContext = false;
	/**
	 * Set to true by showScreenAsContextMenu and set back to false by
	 * setRenderingScreenAsContextMenu.
	 */
	private static boolean renderingScreenAsContextMenu = false;

	/**
	 * Keyed by component id; putting a second component with the same id replaces the first.
	 */
	private static HashMap<String, Component> componentCache = new HashMap<String, Component>();

	public static enum DialogType {
		NORMAL, MODAL
	};

	/**
	 * Scripts invoke callback, which forwards to the subclass's _callback; allowMaskerCancel hands
	 * such an object to the masker as its cancel hook.
	 */
	public abstract static class Callback {
		protected abstract void _callback();

		@ScriptCallable
		public void callback() {
			_callback();
		};
	}

	/**
	 * Dismisses the popup, modal and menu dialogs and nulls each field, so later requests build
	 * new ones; the alert dialog is left untouched.
	 */
	@ScriptCallable
	public static void destroyDialogs() {
		if (popupDialog != null) {
			popupDialog.dismiss();
			popupDialog = null;
		}
		if (modalDialog != null) {
			modalDialog.dismiss();
			modalDialog = null;
		}
		if (menuDialog != null) {
			menuDialog.dismiss();
			menuDialog = null;

		}
	}

	/**
	 * Shows a toast notification made of both texts joined by a space.
	 * 
	 * @param first
	 *            the beginning of the notification
	 * @param second
	 *            the ending of the notification
	 */
	@ScriptCallable
	public static void toast(String first, String second) {
		// For first "Saved" and second "3 items" the toast reads "Saved 3 items"; a null part
		// shows as the text null through string concatenation.
		String notification = first + " " + second;
		ThreadDispatcher.runOnUiThread(new ToastRunnable(
				notification));

	}

	@ScriptCallable
	public static void openExternalPage(String url) {
		ExternalActivitiesFactory.getExternalActivities()
		.openUrlInExternalBrowser(url);
	}

	/**
	 * Only the Text's value at call time is passed on, so later changes to the Text do not reach
	 * the mask.
	 */
	@ScriptCallable
	public static void maskScreen(Text maskText) {
		String value = maskText.getValue();
		Display.getMasker().maskScreen(value);
	}

	@ScriptCallable
	public static void maskScreen(String text) {
		Display.getMasker().maskScreen(text);
	}

	@ScriptCallable
	public static void maskScreen(String text, boolean allowMaskerCancel) {
		Display.getMasker().maskScreen(text, allowMaskerCancel);
	}

	@ScriptCallable
	public static void maskScreen(String id, String text) {
		Display.getMasker().maskScreen(id, text);
	}

	@ScriptCallable
	public static void maskScreen(String id, String text,
			boolean allowMaskerCancel) {
		Display.getMasker().maskScreen(id, text, allowMaskerCancel);
	}

	@ScriptCallable
	public static void unmaskScreen() {
		Display.getMasker().unmaskScreen();
	}

	@ScriptCallable
	public static void unmaskScreen(String id) {
		Display.getMasker().unmaskScreen(id);
	}

	public static void updateMaskerProgressText(String string) {
		Display.getMasker().updateProgressText(string);
	}

	/**
	 * Hands c to the masker as its cancel callback; disallowMaskerCancel removes it again.
	 */
	public static void allowMaskerCancel(Callback c) {
		Display.getMasker().setCancelCallback(c);
	}

	public static void disallowMaskerCancel() {
		Display.getMasker().removeCancelCallback();
	}

	/**
	 * Fetches the masker from WidgetFactory once and reuses it for every later mask, unmask and
	 * progress call.
	 */
	private static Masker getMasker() {
		if (masker == null) {
			masker = WidgetFactory.getMasker();
		}
		return masker;
	}

	/**
	 * Uses RenderState.NEW with dismissOnTouchOutside set to true.
	 */
	@ScriptCallable
	public static void showModalScreen(final String screenId) {
		showModalScreen(screenId, RenderState.NEW, true);
	}

	public static void showModalScreen(final String screenId,
			final RenderState renderState, boolean dismissOnTouchOutside) {
		popupScreen(screenId, renderState, DialogType.MODAL,
				dismissOnTouchOutside);
	}

	/**
	 * Highlighting is cleared at once on the caller's thread, while dialog teardown and the screen
	 * change run through the UI thread. Dialogs are destroyed first so no popup stays over the new
	 * screen. With no layout, the change is skipped.
	 */
	public static synchronized void showScreen(String screenId,
			RenderState renderState, boolean addToHistory) {
		GeoPackageFeatureHighlightStyles.removeAllHighlighting();

		// Final copies let the anonymous Runnable capture the arguments.
		final String _screenId = screenId;
		final RenderState _renderState = renderState;
		final boolean _addToHistory = addToHistory;
		ThreadDispatcher.runOnUiThread(new Runnable() {
			public void run() {
				Display.destroyDialogs();
				if (AppContext.getLayout() != null) {
					AppContext.getLayout().changeScreen(_screenId, _renderState, _addToHistory);
				}
			}
		});
	}

	/**
	 * Looks up the last rendered screen id in componentCache. That screen must have been
	 * registered with putComponent and be a ScreenType, or the cast or the reload call fails.
	 */
	@ScriptCallable
	public static void reloadScreen() {
		((ScreenType) getComponent(AppContext.getLayout()
				.getLastRenderedScreenId())).reload();
	}

	/**
	 * Shows a new screen and records it in history.
	 */
	@ScriptCallable
	public static synchronized void showScreen(String screenId) {
		showScreen(screenId, RenderState.NEW, true);
	}

	/**
	 * Pops history from the top until screenName is reached, dismissing popped popup or modal
	 * screens. If screenName occurs more than once, its topmost entry is popped too. Example: with
	 * history A(main), B(main), C(popup), C on top, B displayed and target A, the walk pops and
	 * dismisses C, pops B, then stops at A. A is popped and shown again with RenderState.BACK
	 * unless already displayed. If nothing matches, history ends empty and nothing new is shown.
	 */
	@ScriptCallable
	public static void popToScreen(String screenName) {
		GeoPackageFeatureHighlightStyles.removeAllHighlighting();
		
		NavigationHandler navHandler = NavigationHandler.getInstance();
		// True until the first match is seen; only that first match can be skipped in favour of a
		// deeper duplicate.
		boolean multiInstances = true;
		while (navHandler.hasHistory()) {
			HistoryItem history = NavigationHandler.getInstance().peekHistory();
			boolean removeAndMoveUp = true;
			if (history.getScreenId() != null && history.getScreenId().equals(screenName)) {
				removeAndMoveUp = false;
			}
			//On the first match, keep popping if the screen appears more than once in the history.
			if (!removeAndMoveUp && multiInstances) {
				multiInstances = false;
				if (NavigationHandler.getInstance().getHistoryScreenCount(screenName) > 1) {
					removeAndMoveUp = true;
				}
			}
			if (!removeAndMoveUp) {
				// Popup entries are reopened through popupScreenX and modal entries through
				// showModalScreen, with RenderState.BACK and their stored touch-outside setting.
				// The entry stays in the history.
				if (history.getHistoryLocation().equals(HistoryLocation.popup) || history.getHistoryLocation().equals(HistoryLocation.modal)) {
					CCPSDialogHistoryItem ccpsHistory = (CCPSDialogHistoryItem) history;
					if (history.getHistoryLocation().equals(HistoryLocation.modal)) {
						Display.showModalScreen(history.getScreenId(), RenderState.BACK, ccpsHistory.isCancelOnTouchOutside());
					} else {
						Display.popupScreenX(history.getScreenId(), RenderState.BACK, ccpsHistory.isCancelOnTouchOutside());
					}
				} else {
					// For a main-screen match, the entry is popped and showScreen re-adds it with
					// RenderState.BACK, but only when another screen is displayed; otherwise
					// history is left as it is.
					if (!NavigationHandler.getInstance().getDisplayedScreenId().equals(screenName)) {
						navHandler.popHistory();		
						Display.showScreen(screenName, RenderState.BACK, true);
					}
				}
				break;
			} else if (history.getHistoryLocation().equals(HistoryLocation.main) && (NavigationHandler.getInstance().getDisplayedScreenId() != null && NavigationHandler.getInstance().getDisplayedScreenId().equals(screenName))){
				break;
			}
			// Skipped entries are popped here, so dismissScreen is told not to remove history
			// again; main-location entries need no dismissal.
			HistoryItem removedHistory = navHandler.popHistory();
			if (!removedHistory.getHistoryLocation().equals(HistoryLocation.main)) {
				dismissScreen(removedHistory.getScreenId(), false);
			}
		}
	}

	/**
	 * Uses RenderState.NEW with dismissOnTouchOutside set to true.
	 */
	@ScriptCallable
	public static void popupScreen(String screenId) {
		popupScreenX(screenId, RenderState.NEW, true);
	}

	@ScriptCallable
	public static void popupScreen(String screenId, boolean dismissOnTouchOutside) {
		popupScreenX(screenId, RenderState.NEW, dismissOnTouchOutside);
	}

	@ScriptCallable
	public static void popupScreen(String screenId, Object target) {
		// The target argument is ignored.
		popupScreen(screenId);
	}

	@ScriptCallable
	public static void popupScreen(String screenId, Object target,
			Boolean animationEnabled) {
		// The target and animation arguments are ignored.
		popupScreen(screenId);
	}

	/**
	 * Public route to a NORMAL popup with an explicit render state; popToScreen uses it to restore
	 * popups with RenderState.BACK.
	 */
	public static void popupScreenX(final String screenId,
			final RenderState renderState, final boolean dismissOnTouchOutside) {
		Display.popupScreen(screenId, renderState, DialogType.NORMAL,
				dismissOnTouchOutside);
	}

	/**
	 * Each dialog type is created lazily on the UI thread and then reused, so repeated requests of
	 * one type show their screens through the same dialog instance.
	 */
	private static synchronized void popupScreen(final String screenId,
			final RenderState renderState, final DialogType dialogType,
			final boolean dismissOnTouchOutside) {
		GeoPackageFeatureHighlightStyles.removeAllHighlighting();

		ThreadDispatcher.runOnUiThread(new Runnable() {
			public void run() {
				if (dialogType.equals(DialogType.MODAL)) {
					if (modalDialog == null) {
						modalDialog = DialogFactory
								.createDialog(DialogType.MODAL);
					}
					modalDialog.showScreen(screenId, renderState,
							dismissOnTouchOutside);
				} else {
					if (popupDialog == null) {
						popupDialog = DialogFactory
								.createDialog(DialogType.NORMAL);
					}
					popupDialog.showScreen(screenId, renderState,
							dismissOnTouchOutside);
				}
			}
		});
	}

	/**
	 * An existing modal dialog takes precedence over the popup; if neither exists, the call does
	 * nothing.
	 */
	@ScriptCallable
	public static void showPopupGlassStyle(final Boolean setGlass) {

		if (modalDialog != null) {
			modalDialog.showGlassStyle(setGlass);
		} else if (popupDialog != null) {
			popupDialog.showGlassStyle(setGlass);
		}
	}

	/**
	 * Searches Menu.menus in order and shows the first menu whose id equals menuId in a new menu
	 * dialog, on the calling thread. No list or no match shows nothing.
	 */
	@ScriptCallable
	public static void popupMenu(String menuId, Object source) {
		if (Menu.menus == null) {
			return;
		}
		List<Menu> list = Menu.menus;
		for (Iterator<Menu> iterator = list.iterator(); iterator.hasNext();) {
			Menu menu = iterator.next();
			if (menu.id.equals(menuId)) {
				menuDialog = DialogFactory.createMenuDialog(menu);
				menuDialog.show();
				break;
			}
		}
	}

	@ScriptCallable
	public static synchronized void showScreenAsContextMenu(String screenId) {
		showScreenAsContextMenu(screenId, RenderState.NEW);
	}

	/**
	 * The flag is set before posting, so getRenderingScreenAsContextMenu reports true at once.
	 * Like showScreen, dialogs are destroyed first, and the screen is always recorded in history.
	 */
	private static synchronized void showScreenAsContextMenu(
			final String screenId, final RenderState renderState) {
		renderingScreenAsContextMenu = true;
		final boolean addToHistory = true;
		ThreadDispatcher.runOnUiThread(new Runnable() {
			public void run() {
				Display.destroyDialogs();
				if (AppContext.getLayout() != null) {
					AppContext.getLayout().changeScreenAsContext(screenId, renderState, addToHistory);
				}
			}
		});
	}

	@ScriptCallable
	public static synchronized boolean getRenderingScreenAsContextMenu() {
		return renderingScreenAsContextMenu;
	}

	/**
	 * Clears the flag set by showScreenAsContextMenu.
	 */
	public static synchronized void setRenderingScreenAsContextMenu() {
		renderingScreenAsContextMenu = false;
	}

	/**
	 * Open a URL in the internal browser with its controls shown.
	 */
	@Deprecated
	@ScriptCallable
	public static void showUrl(String url) {
		showUrl(url, true);
	}

	@ScriptCallable
	public static void showUrl(String url, boolean showControls) {
		ExternalActivitiesFactory.getExternalActivities()
				.openUrlInInternalBrowser(url, showControls);
	}

	@ScriptCallable
	public static void showLocalUrl(String url) {
		showUrl("file:///android_asset/" + url, false);
	}

	/**
	 * Removes the screen from its dialog when that dialog is currently showing it; otherwise drops
	 * the screen's entry from navigation history.
	 */
	@ScriptCallable
	public static synchronized void dismissScreen(String screenId) {
		Display.dismissScreenAndRemoveHistory(screenId);
	}

	private static synchronized void dismissScreenAndRemoveHistory(
			String screenId) {
		Display.dismissScreen(screenId, true);
	}

	/**
	 * The popup is checked first, then the modal. The first showing dialog whose current screen is
	 * screenId is asked to dismiss it. If that call returns false, the whole dialog is dismissed
	 * and its field nulled, so the next request creates a new one. History is removed only when no
	 * dialog matched and _removeHistory is true.
	 */
	private static synchronized void dismissScreen(final String screenId,
			final boolean _removeHistory) {
		GeoPackageFeatureHighlightStyles.removeAllHighlighting();

		final boolean backbutton = false;
		ThreadDispatcher.runOnUiThread(new Runnable() {
			public void run() {
				// Local copy, because a captured final parameter cannot be reassigned inside the
				// Runnable.
				boolean removeHistory = _removeHistory;
				if (!backbutton) {
					if (popupDialog != null && popupDialog.isShowing()
							&& popupDialog.getCurrentScreenId().equals(screenId)) {

						if (!popupDialog.dismissScreen(screenId)
								&& popupDialog != null) {
							popupDialog.dismiss();
							popupDialog = null;
						}
						removeHistory = false;

					} else if (modalDialog != null && modalDialog.isShowing()
							&& modalDialog.getCurrentScreenId().equals(screenId)) {

						if (!modalDialog.dismissScreen(screenId)
								&& modalDialog != null) {
							modalDialog.dismiss();
							modalDialog = null;
						}
						removeHistory = false;
					}
				}

				if (removeHistory) {
					NavigationHandler.getInstance().removeHistoryWithId(screenId);
				}
			}
		});
	}

	/**
	 * Unlike showAlert, this builds and shows the dialog on the calling thread.
	 */
	@ScriptCallable
	public static void showCustomAlert(String titleText, String message,
			String buttonText) {
		alertDialog = DialogFactory.createCustomAlert(titleText, message,
				buttonText);
		alertDialog.show();
	}

	/**
	 * Each call replaces alertDialog, so dismissAlert affects only the newest alert.
	 */
	@ScriptCallable
	public static void showAlert(final String alertId) {
		ThreadDispatcher.runOnUiThread(new Runnable() {
			public void run() {
				alertDialog = DialogFactory.createAlertDialog(alertId);
				alertDialog.show();
			}
		});
	}

	/**
	 * Returns at once; the user's choice reaches the caller only through callback.
	 */
	@ScriptCallable
	public static void showCallbackYesNoPrompt(final String titleText,
			final String MessageText, final String positive,
			final String negative, final AlertDialogCallback callback) {

		ThreadDispatcher.runOnUiThread(new Runnable() {
			public void run() {
				alertDialog = DialogFactory.createYesNoPrompt(titleText,
						MessageText, positive, negative, callback);
				alertDialog.show();
			}
		});
	}

	/**
	 * The first acquire takes the single permit, so the second acquire cannot succeed until the
	 * prompt built with this semaphore releases it. The answer is then read from the shared
	 * alertDialog. If interrupted, the error is logged and false is returned.
	 */
	@ScriptCallable
	public static boolean showSynchronousYesNoPrompt(final String titleText,
			final String MessageText, final String positive,
			final String negative) {
		final Semaphore mutex = new Semaphore(1);
		try {
			mutex.acquire();

			ThreadDispatcher.runOnUiThread(new Runnable() {
				public void run() {
					alertDialog = DialogFactory
							.createSynchronousYesNoPrompt(titleText,
									MessageText, positive, negative, mutex);
					alertDialog.show();

				}
			});
			// Blocks until the prompt releases the semaphore.
			mutex.acquire();
			return alertDialog.getPrompt();
		} catch (InterruptedException e) {
			LOG.error(Display.class,
					"A thread was interrupted while waiting for synchronous prompt "
							+ titleText);
			return false;
		}
	}

	@ScriptCallable
	public static void dismissAlert() {
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
	}

	/**
	 * Registers the component under its id for getComponent, popupContextMenu, reloadScreen and
	 * reloadAllComponents.
	 */
	public static void putComponent(Component component) {
		componentCache.put(component.id, component);
	}

	/**
	 * Returns null for an id that was never put.
	 */
	@ScriptCallable
	public static Component getComponent(String id) {
		return componentCache.get(id);
	}

	public static CCPSDialog getPopupDialog() {
		return popupDialog;
	}

	/**
	 * A missing id, or a component without menu items, is logged as not a menu. A menu component
	 * with a null or empty item list shows nothing and logs nothing.
	 */
	@ScriptCallable
	public static void popupContextMenu(String id) {
		Component component = getComponent(id);
		if (component != null && component instanceof HasMenuItems) {
			List<? extends MenuItem> menuItems = ((HasMenuItems) component)
					.getMenuItems();
			if (menuItems != null && !menuItems.isEmpty()) {
				DialogFactory.popupContextMenu(menuItems);
			}
		} else {
			LOG.error(Display.class, "Component '" + id + "' is not a menu");
		}
	}

	/**
	 * Only screens, labels and buttons that currently have a view are reloaded, so unrendered
	 * components are skipped. Every cached MapPanel has its selections reset, with or without a
	 * view.
	 */
	@ScriptCallable
	public static void reloadAllComponents() {
		Collection<Component> allComponents = (componentCache.values());
		for (Component c : allComponents) {
			if (c instanceof Screen && ((Screen) c).getView() != null) {
				c.reload();
			} else if (c instanceof Label && ((Label) c).getView() != null) {
				c.reload();
			} else if (c instanceof Button && ((Button) c).getView() != null) {
				c.reload();
			}
			if (c instanceof MapPanel) {
				((MapPanel) c).resetSelections();
			}
		}
	}

	@ScriptCallable
	public static String getDeviceID() {
		return EnvironmentFactory.getDeviceInfo().getDeviceID();
	}

	/**
	 * In one UI task, destroys dialogs, clears history, then requests the screen with addToHistory
	 * false, so the new screen is not itself added to the emptied history.
	 */
	@ScriptCallable
	public static void clearNavigationStackAndShowScreen(final String screenId) {
		ThreadDispatcher.runOnUiThread(new Runnable() {
			public void run() {
				Display.destroyDialogs();
				NavigationHandler.getInstance().clearHistory();
				Display.showScreen(screenId, RenderState.NEW, false);
			}
		});
	}

	/**
	 * Same sequence as clearNavigationStackAndShowScreen, but the screen opens in a NORMAL popup
	 * with dismissOnTouchOutside false.
	 */
	@ScriptCallable
	public static void clearNavigationStackAndPopupScreen(final String screenId) {
		ThreadDispatcher.runOnUiThread(new Runnable() {
			public void run() {
				Display.destroyDialogs();
				NavigationHandler.getInstance().clearHistory();
				Display.popupScreenX(screenId, RenderState.NEW, false);
			}
		});
	}

	@ScriptCallable
	public static Boolean isOrientationLandscape() {
		return EnvironmentFactory.isOrientationLandscape();
	}

	@ScriptCallable
	public static Boolean isOrientationPortrait() {
		return EnvironmentFactory.isOrientationPortrait();
	}

	public static boolean isShowingContext() {
		return showingContext;
	}

	@ScriptCallable
	public static void setShowingContext(boolean showingContext) {
		Display.showingContext = showingContext;
	}
	
	/**
	 * Pops the top NavigationHandler history entry only; no screen or dialog is dismissed here.
	 */
	@ScriptCallable
	public static void popHistory() {
		NavigationHandler.getInstance().popHistory();	
	}
}
