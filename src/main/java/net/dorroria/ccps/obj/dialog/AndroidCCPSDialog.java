package net.dorroria.ccps.obj.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.EmptyStackException;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.CCPSActivity;
import net.dorroria.ccps.HistoryItem;
import net.dorroria.ccps.NavigationHandler;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.screen.ScreenType;
import net.dorroria.ccps.script.Display;

/**
 * Dialog containing a screen.
 *
 */
@SuppressWarnings("deprecation")
public final class AndroidCCPSDialog extends android.app.Dialog implements CCPSDialog {
    private String screenId;
    private View currentView;
    private boolean cancelOnTouchOutside;
    private Display.DialogType dialogType;
    private Integer dialogWidth;

    /**
     * AndroidCCPSDialog Constructor
     *
     * @param context   Context of the activity layer
     * @param dialogType  Dialog type: modal or normal
     */
    public AndroidCCPSDialog(Context context, Display.DialogType dialogType) {
        super(context, android.R.style.Theme_Dialog);

        this.dialogType = dialogType;

        //Change window flags to receive touches outside the dialog
        if (dialogType.equals(Display.DialogType.NORMAL)) {
            // Only popups watch outside touches. A modal dialog is laid out to fill the screen, so
            // it has no outside area.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }

        //Set the layout types so the dialogs use the right window display constant for their context
        WindowManager.LayoutParams winParams = getWindow().getAttributes();
        winParams.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;

        getWindow().setAttributes(winParams);
        // Android only accepts a window feature request before any content view is set, so this
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Adjust window to fit soft keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Get the current screen ID
     */
    @Override
    public final String getCurrentScreenId() {
        return screenId;
    }

    /**
     * Bring up a screen dialog
     *
     * @param screenId              ID of the screen to show
     * @param state                 Indicator for how the screen is rendered
     * @param cancelOnTouchOutside  Cancel the dialog on touch outside, can also be updated later
     */
    @Override
    public final void showScreen(String screenId, RenderState state, boolean cancelOnTouchOutside) {
        if (this.screenId != null) {
            //Screens need to be re-rendered each time, so destroy any previous screens
            destroyScreen();
        }

        // The field is kept apart from the window setting because onTouchEvent and the back-button
        // re-display read it.
        this.cancelOnTouchOutside = cancelOnTouchOutside;
        setCanceledOnTouchOutside(cancelOnTouchOutside);

        this.screenId = screenId;

        //If this is a modal screen, cancel any popups, while their history is still on top
        if (dialogType.equals(Display.DialogType.MODAL)) {
            if (Display.getPopupDialog() != null) {
                Display.getPopupDialog().cancelDialog();
            }
        }

        // Only a NEW render pushes history. BACK and SAME re-show an entry that is already on the
        // stack, so pushing again would duplicate it.
        if (state.equals(RenderState.NEW))
            NavigationHandler.getInstance().pushHistory(
                    new CCPSDialogHistoryItem(screenId, dialogType.equals(Display.DialogType.MODAL)
                            ? HistoryItem.HistoryLocation.modal : HistoryItem.HistoryLocation.popup,
                            cancelOnTouchOutside)
            );

        final ScreenType screen = AppContext.getScreen(screenId);
        // The screen's back button goes through this dialog, so history is popped the same way as
        // for the device back key.
        screen.setBackButtonAction(new ScreenType.BackButtonAction() {
            @Override
            public final void backButtonPressed() {
                AndroidCCPSDialog.this.onBackPressed();
            }
        });

        currentView = (View) screen.render(
                AppContext.getStyles(), null, null, state);

        setContentView(currentView);

        if (dialogType.equals(Display.DialogType.MODAL)) {
            //Position and size the modal dialog
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {

            Window window = getWindow();
            // The popup width is worked out once, on the first popup screen, and reused
            // afterwards. For example, if 650 dp comes to 1300 px on a display 1080 px wide, the
            // dialog wraps its content instead.
            if (dialogWidth == null) {
                int defaultDialogWidth = GraphicsFactory.convertDipsToPixels(650);
                android.view.Display display = ActivityRegistry.getCurrentInstance().getWindowManager().getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                if (metrics.widthPixels < defaultDialogWidth)
                    dialogWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
                else
                    dialogWidth = defaultDialogWidth;
            }
            window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        //Keep the soft keyboard hidden when the screen appears
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The window is shown only once; later screens replace the content of the visible dialog.
        if (!isShowing())
            show();
    }

    /*
     * Remove page from dialog to free memory
     */
    private void destroyScreen() {
        // A screen is removed and destroyed only while its view is still attached to a parent. A
        // detached view is left as it is.
        ScreenType screen = AppContext.getScreen(screenId);
        if (screen != null) {
            if (screen.getView() != null && ((View) screen.getView()).getParent() != null) {
                // The keyboard is hidden while the view is still in the hierarchy, before it is
                // removed.
                if (ActivityRegistry.getCurrentInstance() instanceof CCPSActivity) {
                    ((CCPSActivity) ActivityRegistry.getCurrentInstance()).hideOnScreenKeyboard((View) screen.getView());
                }
                ((ViewGroup) ((View) screen.getView()).getParent()).removeView((View) screen.getView());

                screen.destroy();
            }
        }
    }

    /**
     * Dismiss the dialog if we are currently showing that screen
     *
     * @param id Screen ID to remove from the dialog
     * @return   True if the dialog was dismissed, false otherwise
     */
    @Override
    public final boolean dismissScreen(String id) {
        // Returns true when an earlier screen is now shown here, or when a screen that was not on
        // display only had its history removed. Returns false when the dialog closed.
        boolean ret = false;
        if (id.equals(screenId) ) {
            //If this is a modal screen, cancel any popups
            if (dialogType.equals(Display.DialogType.MODAL)) {
                if (Display.getPopupDialog() != null) {
                    Display.getPopupDialog().cancelDialog();
                }
            }

            ret = navigateBack();
        } else {
            //Remove any history items for this popup
            NavigationHandler.getInstance().removeHistoryWithId(id);
            ret = true;
        }

        return ret;
    }

    /*
     * Navigate back to the previous screen
     */
    private boolean navigateBack() {
        boolean shouldHistoryGoBack = false;
        NavigationHandler handler = NavigationHandler.getInstance();
        try {
            // peekHistory and popHistory throw EmptyStackException when history runs out, and that
            // closes the dialog below.
            HistoryItem item = handler.peekHistory();

            // The top entry may already belong to another screen, so it is popped only when it is
            // the one on display.
            if (item.getScreenId().equals(screenId)) {   //Get rid of current history item
                handler.popHistory();
                item = handler.peekHistory();
            }

            HistoryItem.HistoryLocation location = dialogType.equals(Display.DialogType.MODAL)
                    ? HistoryItem.HistoryLocation.modal : HistoryItem.HistoryLocation.popup;
            if (item.getHistoryLocation().equals(location)) {
                //Navigate to the previous screen
                shouldHistoryGoBack = true;
                // Entries with a modal or popup location are pushed by showScreen as
                // CCPSDialogHistoryItem, which this cast relies on. BACK keeps the entry from
                // being pushed again.
                showScreen(item.getScreenId(), RenderState.BACK,
                        ((CCPSDialogHistoryItem) item).isCancelOnTouchOutside());
            } else {
                //Current screen should be dismissed
                dismiss();
                destroyScreen();
            }
        } catch (EmptyStackException ese) {
            //No history left, close the dialog
            dismiss();
            destroyScreen();
        }

        return shouldHistoryGoBack;
    }

    /**
     * Functionality for the back button.
     */
    @Override
    public final void onBackPressed() {
        // The id is copied because dismissScreen can replace screenId by showing the previous
        // screen.
        final String id = screenId;
        if (id == null)
            return;

        // The screen can refuse to close, in which case back does nothing.
        if (AppContext.getScreen(id).shouldDismiss()) {
            if (dismissScreen(id) && NavigationHandler.isUglyBackButtonEnabled) {
                //Re-display the prior screen if using the Back button
                showScreen(screenId, RenderState.SAME, cancelOnTouchOutside);
            }
        }
    }

    /**
     * Dismiss the dialog if user "touched outside", when permitted for the screen
     *
     * @param event Motion event
     * @return      If dialog should continue to process Touch events
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Only the initial press can cancel. Moves and releases outside the content view fall
        // through to the default handling.
        if (cancelOnTouchOutside && event.getAction() == MotionEvent.ACTION_DOWN) {
            Rect r = new Rect(currentView.getLeft(), currentView.getTop(),
                    currentView.getRight(), currentView.getBottom());
            if (!r.contains((int) event.getX(), (int) event.getY())) {
                cancelDialog();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Cancel the dialog, removing its screens from the history
     *
     * @return If dialog was cancelled
     */
    @Override
    public final boolean cancelDialog() {
        // Pops the run of history entries at the top that share this dialog's location, and stops
        // at the first entry from elsewhere.
        NavigationHandler handler = NavigationHandler.getInstance();

        Boolean fpop = Boolean.TRUE;
        while (handler.hasHistory()) {
            HistoryItem hist = handler.peekHistory();
            HistoryItem.HistoryLocation location = dialogType.equals(Display.DialogType.MODAL)
                    ? HistoryItem.HistoryLocation.modal : HistoryItem.HistoryLocation.popup;

            if (!hist.getHistoryLocation().equals(location))
                break;

            ScreenType screen = AppContext.getScreen(hist.getScreenId());

            if (fpop) {
                //First screen must be dismiss-able for the dialog to dismiss
                fpop = Boolean.FALSE;
                // A refusal here leaves the history untouched and the dialog open.
                if (screen.shouldDismiss())
                    handler.popHistory();
                else
                    return false;
            } else {
                // Lower screens in the run get their dismiss script before being popped.
                screen.runDismissScript();
                handler.popHistory();
            }
        }
        // Reached also when history is empty; the dialog is dismissed anyway.
        this.dismiss();

        return true;
    }

    /**
     * Show a glass pane
     *
     * @param visible   Whether the glass pane is visible or not
     */
    @Override
    public final void showGlassStyle(Boolean visible) {
        if (visible) {
            // A dimmed background acts as the glass pane behind the dialog.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }
}
