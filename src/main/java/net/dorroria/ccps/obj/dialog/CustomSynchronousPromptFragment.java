/*
 * Shows a yes/no alert dialog and reports the answer in one of two ways. A caller either passes an
 * AlertDialogCallback, which is told true or false when a button is pressed, or passes a
 * Semaphore. For the semaphore, one permit is released so that a thread blocked on it can go on
 * and read getPrompt. The newInstance factories put the four texts into the arguments Bundle and
 * the callback or semaphore into a field, and onCreateDialog builds the dialog from both. The
 * fragment is retained, so the field-held callback or semaphore survives activity recreation.
 */
package net.dorroria.ccps.obj.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.concurrent.Semaphore;

import net.dorroria.ccps.ActivityRegistry;

public final class CustomSynchronousPromptFragment extends DialogFragment implements PromptFragment {
    /**
     * The last answer: true after the positive button, false after the negative one, read back
     * through getPrompt.
     */
    private boolean prompt;
    private boolean cancellable;
    private AlertDialogCallback callback;
    private Semaphore mutex;

    /**
     * Public no-argument constructor for the framework; an instance made this way has neither
     * callback nor semaphore, so its button presses only record the answer.
     */
    public CustomSynchronousPromptFragment() {
    }

    private CustomSynchronousPromptFragment(
            final AlertDialogCallback callback) {
        this.callback = callback;
    }

    private CustomSynchronousPromptFragment(
            final Semaphore mutex) {
        this.mutex = mutex;
    }

    public static DialogFragment newInstance(
            final String title, final String message,
            final String positiveText, final String negativeText,
            final AlertDialogCallback callback) {
        CustomSynchronousPromptFragment frag = new CustomSynchronousPromptFragment(callback);
        // Retaining the instance keeps the callback field, which the Bundle can't hold, when the
        // activity is recreated.
        frag.setRetainInstance(true);
        Bundle args = new Bundle();

        args.putString("title", title);
        args.putString("message", message);
        args.putString("positiveText", positiveText);
        args.putString("negativeText", negativeText);

        frag.setArguments(args);
        return frag;
    }

    public static DialogFragment newInstance(
            final String title, final String message,
            final String positiveText, final String negativeText,
            final Semaphore mutex) {
        CustomSynchronousPromptFragment frag = new CustomSynchronousPromptFragment(mutex);
        frag.setRetainInstance(true);
        Bundle args = new Bundle();

        args.putString("title", title);
        args.putString("message", message);
        args.putString("positiveText", positiveText);
        args.putString("negativeText", negativeText);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public final android.app.Dialog onCreateDialog(final Bundle savedInstanceState) {
        String positiveText = getArguments().getString("positiveText");
        String negativeText = getArguments().getString("negativeText");
        String message = getArguments().getString("message");
        String title = getArguments().getString("title");

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(ActivityRegistry.getCurrentInstance());

        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

        // A null title or message leaves that part off the dialog.
        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }
        if (message != null) {
            alertDialogBuilder.setMessage(message);
        }

        alertDialogBuilder.setPositiveButton(positiveText,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dismiss();
                        // The answer is recorded before the permit is released, so a thread that
                        // wakes from acquire sees the new value of prompt.
                        setPrompt(true);
                        if (mutex != null) {
                            mutex.release();
                        }
                        if (callback != null) {
                            callback.onPrompt(true);
                        }
                    }
                });

        alertDialogBuilder.setNegativeButton(negativeText,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dismiss();
                        setPrompt(false);
                        if (mutex != null) {
                            mutex.release();
                        }
                        if (callback != null) {
                            callback.onPrompt(false);
                        }
                    }
                });
        android.app.AlertDialog ad = alertDialogBuilder.create();
        // While cancellable is false the dialog can't be dismissed by back or an outside touch,
        // which leaves the two buttons, and only they release the semaphore or call the callback.
        ad.setCancelable(cancellable);
        AndroidDialogFactory.applyCurrentSkin(ad);
        return ad;
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, clearing the dismiss message keeps the view teardown of a
        // configuration change from being reported as the dialog being dismissed.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public final void setPrompt(final boolean prompt) {
        this.prompt = prompt;
    }

    @Override
    public final boolean getPrompt() {
        return prompt;
    }
}
