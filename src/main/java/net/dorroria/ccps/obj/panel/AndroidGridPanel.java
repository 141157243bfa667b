/*
 * Shows a GridPanel as an Android GridView with the panel's column count and 10-dip padding and
 * spacing. The GridView is created on the first render and reused until destroy. For dynamic
 * panels, WidgetAdapter supplies the cells: it renders each widget once into a fixed-height
 * wrapper and caches that wrapper by position.
 */
package net.dorroria.ccps.obj.panel;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.List;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.Widget;

public final class AndroidGridPanel extends GridPanel {

	private GridView gridView;

	/**
	 * Adapter over the widget list returned by handleDynamic; a null list counts as zero cells.
	 */
	final class WidgetAdapter extends BaseAdapter {

		private StylesWrapper styles;
		private HashMap<Integer, View> renderedWidgets = new HashMap<Integer, View>();
		private List<Widget> widgets;

		public WidgetAdapter(StylesWrapper styles, List<Widget> widgets) {
			super();
			this.styles = styles;
			this.widgets = widgets;
		}

		public int getCount() {
			return this.widgets != null ? this.widgets.size() : 0;
		}

		public Object getItem(int index) {
			return this.widgets.get(index);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Each position is rendered only on its first request and the cached wrapper is
			// returned after that, so convertView is never reused and each widget renders once per
			// adapter.
			if (!this.renderedWidgets.containsKey(position)) {
				LinearLayout wrapperPanel = new LinearLayout(ActivityRegistry.getCurrentInstance());
				wrapperPanel.setOrientation(LinearLayout.VERTICAL);
				// Every cell fills its column's width and is 45 dips tall, with the widget centred
				// inside.
				wrapperPanel.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, GraphicsFactory.convertDipsToPixels(45)));
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.CENTER;

				wrapperPanel.addView((View) this.widgets.get(position).render(styles, gridView, AndroidGridPanel.this, RenderState.NEW),
						layoutParams);
				this.renderedWidgets.put(position, wrapperPanel);
			}
			return this.renderedWidgets.get(position);
		}
	}

	@Override
	public final Object getView() {
		return this.gridView;
	}

	@Override
	public final Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
		if (this.gridView == null) {
			gridView = new GridView(ActivityRegistry.getCurrentInstance());
			gridView.setNumColumns(columns);
			gridView.setPadding(0, GraphicsFactory.convertDipsToPixels(10), 0, 0);
			gridView.setVerticalSpacing(GraphicsFactory.convertDipsToPixels(10));
			gridView.setHorizontalSpacing(GraphicsFactory.convertDipsToPixels(10));
			gridView.setGravity(Gravity.FILL);
			// Only dynamic panels get an adapter; for other panels no adapter is set here.
			if (this.isDynamic) {
				List<Widget> widgets = handleDynamic(renderState);
				WidgetAdapter adapter = new WidgetAdapter(styles, widgets);
				gridView.setAdapter(adapter);
			}
		}
		return this.gridView;
	}

	@Override
	protected final void reloadWidget() {
	}

	@Override
	public final void destroy() {
		// The next render builds a new GridView and a new adapter, so the cached cells are rebuilt
		// too.
		this.gridView = null;
	}

}
