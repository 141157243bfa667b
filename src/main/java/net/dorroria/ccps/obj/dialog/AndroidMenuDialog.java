/*
 * Shows a Menu's rendered view in an untitled dialog on the current activity, and the dialog
 * closes on outside touches. The menu is handed this dialog before rendering, and the menu is
 * destroyed when the dialog is cancelled or dismissed.
 */
package net.dorroria.ccps.obj.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.menu.Menu;

@SuppressWarnings("deprecation")
public final class AndroidMenuDialog extends android.app.Dialog implements MenuDialog {
	/**
	 * AndroidMenuDialog Constructor
	 * 
	 * @param m     Menu
	 */
	public AndroidMenuDialog(final Menu m) {
		super(ActivityRegistry.getCurrentInstance());
		
		// requestWindowFeature must run before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);

		m.setDialog(this);
		setContentView((View)m.render(null, null, null, RenderState.NEW));

		setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				m.destroy();
			}					
		});
		setOnDismissListener(new DialogInterface.OnDismissListener() {	
			public void onDismiss(DialogInterface dialog) {
				m.destroy();
			}
		});
	}
}
