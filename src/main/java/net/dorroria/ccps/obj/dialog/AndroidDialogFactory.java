/*
 * Builds the Android implementations of the dialogs that DialogFactory asks for, each tied to the
 * activity ActivityRegistry reports as current. Screen dialogs, alerts and yes/no prompts are
 * returned as objects backed by a dialog or a fragment. The input alert is assembled here with an
 * AlertDialog.Builder and an EditText coloured from the current skin. applyCurrentSkin recolours a
 * built alert dialog from the skin's button, panel and label styles. It first shows the dialog
 * whenever any of those styles sets a colour, because the views it looks up exist only after that.
 */
package net.dorroria.ccps.obj.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Semaphore;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.AndroidVersionHelper;
import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.obj.menu.Menu;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.widget.AndroidButton;
import net.dorroria.ccps.obj.widget.AutoBackgroundDrawable;
import net.dorroria.ccps.script.Display;

public final class AndroidDialogFactory extends DialogFactory {
    @Override
    protected final CCPSDialog _createDialog(Display.DialogType dialogType) {
        // A new dialog is created on each call; in its constructor, a NORMAL type makes the window
        // watch touches outside it and a MODAL type does not.
        return new AndroidCCPSDialog(ActivityRegistry.getCurrentInstance(), dialogType);
    }

    @Override
    protected final AlertDialog _createAlertDialog(String alertId) {
        // The alert id goes to MyAlertFragment, and the wrapper shows that fragment only when show
        // is called.
        return new AndroidAlertDialog(MyAlertFragment.newInstance(alertId));
    }

    @Override
    protected final AlertDialog _createCustomAlert(String title, String message,
                                                   String buttonText) {
        return new AndroidAlertDialog(CustomAlertFragment.newInstance(
                title, message, buttonText));
    }

    @Override
    protected final AlertDialog _createInputAlert(String title, String message,
                                                  String negativeButtonText, String positiveButtonText,
                                                  InputHandler inListener, CancelHandler cancelListener) {
        // The current activity is the builder's context; title and message are optional and are
        // set only when non-null.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ActivityRegistry.getCurrentInstance());

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        if (title != null) {
            builder.setTitle(title);
        }

        if (message != null) {
            builder.setMessage(message);
        }

        final EditText input;
        input = new EditText(ActivityRegistry.getCurrentInstance());

        // Background and text colours come from the skin's TEXTFIELD style; Color.parseColor
        // throws IllegalArgumentException for a string it cannot parse, e.g. "blue-ish".
        Style skinStyle = AppContext.getCurrentSkin().getStyle(SkinStyles.TEXTFIELD);
        if (skinStyle != null) {
            if (skinStyle.backgroundColor != null)
                input.setBackgroundColor(Color.parseColor(skinStyle.backgroundColor));
            if (skinStyle.textColor != null)
                input.setTextColor(Color.parseColor(skinStyle.textColor));
        }

        builder.setView(input);
        // Copied into final locals so the anonymous click listeners below can capture them.
        final InputHandler inputHandler = inListener;
        final CancelHandler cancelHandler = cancelListener;

        // A null button text leaves that button out entirely, so its handler is never called from
        // this dialog.
        if (negativeButtonText != null)
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    // cancelListener must be non-null whenever negativeButtonText is, since it is
                    // called on click before the dialog is dismissed.
                    cancelHandler.cancelled();
                    dialogInterface.dismiss();
                }
            });

        if (positiveButtonText != null)
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {

                    // The text is read at click time, so it holds what the user typed; an
                    // untouched field yields an empty string.
                    String value = input.getText().toString();
                    inputHandler.handleText(value);
                    dialogInterface.dismiss();
                }
            });
        android.app.AlertDialog alertDialog = builder.create();

        // Skinning shows the dialog at once when any skin colour applies, so the returned wrapper
        // may already be visible.
        applyCurrentSkin(alertDialog);

        // Wrapped as a plain dialog rather than a fragment, so getPrompt on it always returns
        // false.
        return new AndroidAlertDialog(alertDialog);
    }

    @Override
    protected final MenuDialog _createMenuDialog(Menu menu) {
        return new AndroidMenuDialog(menu);
    }

    @Override
    protected final AlertDialog _createYesNoPrompt(String title, String message,
                                                   String positiveButton, String negativeButton,
                                                   AlertDialogCallback callback) {
        // Same fragment class as the synchronous prompt, but built with a callback instead of a
        // semaphore.
        return new AndroidAlertDialog(CustomSynchronousPromptFragment
                .newInstance(title, message, positiveButton, negativeButton, callback));
    }

    @Override
    protected final AlertDialog _createSynchronousYesNoPrompt(String title, String message,
                                                              String positiveButton, String negativeButton, Semaphore lock) {
        // The semaphore is passed unchanged to the fragment, which receives it at construction.
        return new AndroidAlertDialog(CustomSynchronousPromptFragment
                .newInstance(title, message, positiveButton, negativeButton, lock));
    }

    @SuppressWarnings("deprecation")
    public static void applyCurrentSkin(android.app.AlertDialog alertDialog) {
        //Skin style guides
        Style buttonStyle = null;
        Style containerStyle = null;
        Style titleStyle = null;

        // Set when at least one style has a colour to apply; only then is the dialog shown and its
        // views recoloured.
        boolean applySkins = false;

        buttonStyle = AppContext.getCurrentSkin().getStyle(SkinStyles.BUTTON);
        if (buttonStyle != null && (buttonStyle.backgroundColor != null ||
                buttonStyle.textColor != null)) {
            //Need the dialog to show to do further inspection
            applySkins = true;
        }

        containerStyle = AppContext.getCurrentSkin().getStyle(SkinStyles.LINEARPANEL);
        if (containerStyle != null && containerStyle.backgroundColor != null) {
            //Need the dialog to show to do further inspection
            applySkins = true;
        }

        titleStyle = AppContext.getCurrentSkin().getStyle(SkinStyles.LABEL);
        if (titleStyle != null && titleStyle.textColor != null) {
            //Need the dialog to show to do further inspection
            applySkins = true;
        }

        // Showing makes the dialog install its internal views; before that, the findViewById
        // lookups below would find nothing.
        if (applySkins) {
            //Requires that dialog be rendered for proper skin elements to be set
            alertDialog.show();


            // With darkButtons, the icon drawable is multiplied by a mid grey, which darkens every
            // pixel while keeping its shape.
            if(AppContext.getCurrentSkin().darkButtons){
                int iconId = android.R.id.icon;
                View iconView = alertDialog.findViewById(iconId);
                if(iconView != null && iconView instanceof ImageView){
                    ((ImageView)iconView).getDrawable().setColorFilter(Color.parseColor("#666666"),
                            PorterDuff.Mode.MULTIPLY);
                }
            }

            // The LABEL text colour is applied to both the message and the title.
            if (titleStyle != null && titleStyle.textColor != null) {
                View message = alertDialog.findViewById(android.R.id.message);
                if (message != null && message instanceof TextView) {
                    ((TextView) message).setTextColor(Color.parseColor(titleStyle.textColor));
                }

                // The title is found by its framework id name. getIdentifier returns 0 when no
                // such id exists, findViewById then yields null, and the check below skips it.
                int alertTitleId = ActivityRegistry.getCurrentInstance().getResources().getIdentifier("alertTitle", "id", "android");
                View alertTitle = alertDialog.findViewById(alertTitleId);
                if (alertTitle != null && alertTitle instanceof TextView) {
                    ((TextView) alertTitle).setTextColor(Color.parseColor(titleStyle.textColor));
                }
            }

            // The button panel is looked up once and reused both for the panel tint and for the
            // button loop.
            int buttonPanelId = ActivityRegistry.getCurrentInstance().getResources().getIdentifier("buttonPanel", "id", "android");
            View buttonPanel = alertDialog.findViewById(buttonPanelId);
            LinearLayout buttonLayout = null;
            if (buttonPanel != null) {
                if (((ViewGroup) buttonPanel).getChildCount() > 0 &&
                        ((ViewGroup) buttonPanel).getChildAt(0) instanceof LinearLayout) {
                    // Buttons are looked for only in a LinearLayout that is the first child of the
                    // button panel (a LinearLayout, or a ScrollView under the Material theme).
                    buttonLayout = (LinearLayout) ((ViewGroup) buttonPanel).getChildAt(0);
                }
            }

            // SRC_IN keeps each background's shape and alpha but replaces its colour, so a rounded
            // panel background stays rounded yet is tinted fully; panels without a background
            // drawable are left as they are.
            if (containerStyle != null && containerStyle.backgroundColor != null) {
                int topPanelId = ActivityRegistry.getCurrentInstance().getResources().getIdentifier("topPanel", "id", "android");
                View topPanel = alertDialog.findViewById(topPanelId);
                if (topPanel != null && topPanel.getBackground() != null) {
                    topPanel.getBackground().setColorFilter(
                            Color.parseColor(containerStyle.backgroundColor), PorterDuff.Mode.SRC_IN);
                }

                int contentPanelId = ActivityRegistry.getCurrentInstance().getResources().getIdentifier("contentPanel", "id", "android");
                View contentPanel = alertDialog.findViewById(contentPanelId);
                if (contentPanel != null && contentPanel.getBackground() != null) {
                    contentPanel.getBackground().setColorFilter(
                            Color.parseColor(containerStyle.backgroundColor), PorterDuff.Mode.SRC_IN);
                }

                int customPanelId = ActivityRegistry.getCurrentInstance().getResources().getIdentifier("customPanel", "id", "android");
                View customPanel = alertDialog.findViewById(customPanelId);
                if (customPanel != null && customPanel.getBackground() != null) {
                    customPanel.getBackground().setColorFilter(
                            Color.parseColor(containerStyle.backgroundColor), PorterDuff.Mode.SRC_IN);
                }

                // The button panel and its inner layout are tinted as well, so the panel colour
                // also reaches behind the buttons.
                if (buttonPanel != null && buttonPanel.getBackground() != null) {
                    buttonPanel.getBackground().setColorFilter(
                            Color.parseColor(containerStyle.backgroundColor), PorterDuff.Mode.SRC_IN);
                }

                if (buttonLayout != null && buttonLayout.getBackground() != null) {
                    buttonLayout.getBackground().setColorFilter(
                            Color.parseColor(containerStyle.backgroundColor), PorterDuff.Mode.SRC_IN);
                }
            }

            // Only Button children of the inner LinearLayout are styled; other child views are
            // skipped, and nothing is styled when no such layout was found.
            if (buttonStyle != null && buttonLayout != null) {
                for (int i = 0; i < buttonLayout.getChildCount(); i++) {
                    if (buttonLayout.getChildAt(i) instanceof Button) {
                        String buttonBackgroundColor = null;
                        String buttonTextColor = null;

                        // Three outcomes follow: both colours give a bordered drawable, a
                        // background colour alone gives a flat fill, and a text colour alone
                        // changes only the text.
                        if (buttonStyle.backgroundColor != null) {
                            buttonBackgroundColor = buttonStyle.backgroundColor;
                        }
                        if (buttonStyle.textColor != null) {
                            ((Button) buttonLayout.getChildAt(i)).setTextColor(Color.parseColor(
                                    buttonStyle.textColor));
                            buttonTextColor = buttonStyle.textColor;
                        }
                        // For example, background "#FFFFFF" with text "#000000" yields a white
                        // fill with a 1 px black border and 2 px rounded corners.
                        if (buttonBackgroundColor != null && buttonTextColor != null) {
                            //Background filled with the button color, bordered with the text color
                            GradientDrawable borderedDrawable = new GradientDrawable();
                            borderedDrawable.setColor(Color.parseColor(buttonBackgroundColor));
                            borderedDrawable.setStroke(1, Color.parseColor(buttonTextColor));
                            borderedDrawable.setCornerRadius(2.0F);

                            // The bordered shape is wrapped together with a SRC_IN colour filter
                            // from AndroidButton.PRESSED_COLOR_ALPHA_255. AndroidVersionHelper
                            // then sets the result as the button's background.
                            AutoBackgroundDrawable d = new AutoBackgroundDrawable(
                                    borderedDrawable, new PorterDuffColorFilter(AndroidButton
                                    .PRESSED_COLOR_ALPHA_255, PorterDuff.Mode.SRC_IN));
                            AndroidVersionHelper.setBackgroundDrawable(buttonLayout.getChildAt(i), d);
                        } else if (buttonBackgroundColor != null && buttonTextColor == null) {
                            ((Button) buttonLayout.getChildAt(i)).setBackgroundColor(Color.parseColor(
                                    buttonBackgroundColor));
                        }

                    }
                }
            }
        }
    }


}
