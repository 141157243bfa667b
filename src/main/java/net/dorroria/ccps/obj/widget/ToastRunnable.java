package net.dorroria.ccps.obj.widget;

/**
 * Implementation of the Runnable which shows the Toast.
 * 
 *
 */
public final class ToastRunnable implements Runnable {
	
	// The text with which to show the Toast.
	private final String text;
	
	/**
	 * The text is fixed at construction. The toast itself is only shown when run() executes.
	 */
	public ToastRunnable(final String text) {
		this.text = text;
	}

	@Override
	public final void run() {
		// Uses whichever IMPL is assigned at run time, not at construction.
		WidgetFactory.IMPL._toast(text);
	}

}
