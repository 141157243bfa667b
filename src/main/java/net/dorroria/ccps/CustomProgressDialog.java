/*
 * Builds a progress dialog whose stock content is swapped for a custom layout: a progress bar, a
 * message to its right, an optional smaller progress line under the message and an optional cancel
 * icon. createAndShow shows the dialog, which builds the views, and only then adds the icon. The
 * setters keep their text in fields, so values given before show() are applied when the views are
 * built; until then the view fields are null and the setters only record values.
 */
package net.dorroria.ccps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import net.dorroria.ccps.graphics.AndroidBitmap;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.function.Functions;

/**
 * Handles the creation and maintenance of a progress dialog.
 *
 */
final class CustomProgressDialog extends ProgressDialog {

	private CharSequence message;
	private TextView messageView;
	private TextView progressText;
	private CharSequence progressMessage;
	private ProgressBar progressBar;
	private RelativeLayout rootLayout;
	private ImageView imageView;
	
	private CustomProgressDialog(Context context, CharSequence _message) {
		super(context);
		message = _message;
	}

	@Override
	public final void show() {
		// super.show() must run first so the stock layout exists, since its progress bar is looked
		// up further down to find the container to replace.
		super.show();

		Activity context = ActivityRegistry.getCurrentInstance();
		// Create the dialog contents
		rootLayout = new RelativeLayout(context);
		progressBar = new ProgressBar(context);
		// The new bar reuses the stock bar's id, but the findViewById call below still finds the
		// stock one because rootLayout is not attached to the dialog yet.
		progressBar.setId(android.R.id.progress);
		
		// Setup progress text box
		messageView = new TextView(context);
		messageView.setText(message);
		messageView.setId(android.R.id.message);
		
		// Setup the error cancel icon - but don't associate an icon yet
		imageView = new ImageView(context);

		// Progress Text
		progressText = new TextView(context);
		progressText.setId(android.R.id.summary);
		// The progress line is 80% of the message size, e.g. 20px message text gives 16px.
		progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageView.getTextSize() * 0.8f);
		// Reapplies a progress message set before show(); messageView has no layout params yet, so
		// only its text and visibility change here.
		setProgressMessage(progressMessage);
		
		// Add components to View
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rootLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rootLayout.setPadding(8,10,8,10);

		// Define content locations/format
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rootLayout.addView(progressBar, layoutParams);

		// Each child needs its own LayoutParams because the rules are stored on the params object.
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMarginStart(10);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, progressBar.getId());
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rootLayout.addView(messageView, layoutParams);

		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMarginStart(10);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, progressBar.getId());
		layoutParams.addRule(RelativeLayout.BELOW, messageView.getId());
		rootLayout.addView(progressText, layoutParams);
		
		// Replace the existing content with the new content
		ViewParent parent = findViewById(android.R.id.progress).getParent();
		// Only replace the content if the parent is a ViewGroup
		if( parent instanceof ViewGroup ) {
			((ViewGroup) parent).removeAllViews();
			((ViewGroup) parent).addView(rootLayout);
		}
	}
	
	public final void setCancelable(boolean cancelable, final Display.Callback callback) {
		// Does nothing until show() has built the views.
		if (imageView != null && rootLayout != null) {
			if (cancelable) {
				Activity context = ActivityRegistry.getCurrentInstance();
				// Remove any existing icon
				rootLayout.removeView(imageView);
				// Add cancel icon
				imageView = new ImageView(context);
				Image errorIcon = new Image(new Resource("error_small.png"));
				imageView.setImageBitmap(((AndroidBitmap) errorIcon.getBitmap(null)).getInnerBitmap());
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						// Tapping the icon opens a yes/no alert through a script function; the
						// callback is handed to that alert rather than run here.
						Functions.callFunction("ShowCustomYesNoAlertWithCallback", "Cancel Download", "Are you sure you wish to cancel?", callback);
					}
				});
				LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				iconParams.addRule(RelativeLayout.RIGHT_OF, messageView.getId());
				iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
				rootLayout.addView(imageView, iconParams);
			} else {
				// Remove the cancel icon
				rootLayout.removeView(imageView);
			}
		}
	}
	
	@Override
	public final void setProgress(int progress) {
		// Before show() there is no bar, so progress given then is dropped rather than stored.
		if(progressBar != null) {
			progressBar.setProgress(progress);
		}
	}

	@Override
	public final void setMessage(CharSequence msg) {
		// Stored so that show() can use it when the view does not exist yet.
		message = msg;
		
		if(messageView != null) {
			messageView.setText(message);
		}
	}
	
	public final void setProgressMessage(CharSequence msg) {
		progressMessage = msg;

		if(progressText != null) {
			progressText.setText(msg);

			// A non-empty progress line removes the message's vertical centring (a rule value of 0
			// clears it) so the line fits below; null or empty hides the line and centres the
			// message again.
			if(msg != null && msg.length() > 0) {
				progressText.setVisibility(View.VISIBLE);
				// Fix the position of the title box
				if(messageView.getLayoutParams() != null) {
					((LayoutParams) messageView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, 0);
				}
				
			} else {
				progressText.setVisibility(View.GONE);
				// Fix the position of the title box
				if(messageView.getLayoutParams() != null) {
					((LayoutParams) messageView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
				}
				
			}
		}
	}
	
	/**
	 * Creates the progress dialog and immediately shows it.
	 */
	public static ProgressDialog createAndShow(Context context, CharSequence message, Display.Callback callback) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, message);
		dialog.setIndeterminate(false);
		// This is the one-argument Dialog method, which stops back-key cancelling; the
		// two-argument overload further down controls the icon.
		dialog.setCancelable(false);
		dialog.setOnCancelListener(null);
		dialog.show();
		// The icon is added after show() because setCancelable(boolean, Callback) needs the views
		// that show() creates.
		if(callback != null) {
			dialog.setCancelable(true, callback);
		}
		return dialog;
	}

}
