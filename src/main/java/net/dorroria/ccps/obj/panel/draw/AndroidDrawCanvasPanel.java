/*
 * Supplies the Android surface view of a draw canvas panel, creating the view wrapper on first
 * request and reusing it afterwards.
 */
package net.dorroria.ccps.obj.panel.draw;

import android.view.View;

public final class AndroidDrawCanvasPanel extends DrawCanvasPanel implements DrawCanvas {

	@Override
	public final Object getView() {
		if (drawCanvasView == null) {
			drawCanvasView = new AndroidDrawCanvasView(this);
		}
		return (View) drawCanvasView.getView();
	}
}
