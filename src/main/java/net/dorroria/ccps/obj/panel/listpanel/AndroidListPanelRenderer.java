/*
 * Builds the Android view for a list panel. render creates a vertical LinearLayout and adds the
 * view of each list item that should display. Unless the parent renderable is a WidgetListItem,
 * the layout is a DragListeningLinearLayout sharing one DragController with the item renderables
 * that accept it, and it is wrapped in a scroll view. The built view is cached in listView, so
 * render builds nothing new until destroy clears it. reload works on the UI thread: it removes the
 * view from the stored parent, destroys it, renders again and puts the new view back at the same
 * index.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.Helper;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.drag.DragController;
import net.dorroria.ccps.drag.DragListener;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.Widget;

public final class AndroidListPanelRenderer implements Renderable {
	/**
	 * Holds the outermost built view: the scroll view when one wraps the list, otherwise the
	 * LinearLayout, or whatever Helper.applyLayoutParams returned for it.
	 */
	private View listView;
	ScrollView scrollView;
	ListPanel listPanel;
	ViewGroup curParentViewGroup;
	StylesWrapper curStyles;
	/**
	 * Last vertical offset reported by MyScrollView; it is reset to 0 only by a RenderState.NEW
	 * render, so a reload (RenderState.BACK) keeps the previous position.
	 */
	int scrollLocation;
	private DragController dragController;

	public AndroidListPanelRenderer(ListPanel listPanel) {
		super();
		this.listPanel = listPanel;
	}
	
	@Override
	public final Object getView() {
		return this.listView;
	}

	/**
	 * Offers each key, touch and unhandled-move event to the DragController first and uses the
	 * normal LinearLayout handling only when the controller reports it unhandled.
	 */
	final class DragListeningLinearLayout extends LinearLayout implements DragListener {
		private DragController dragController;
		private int dragScrollBuffer;

		public DragListeningLinearLayout(DragController dragController, int dragScrollBuffer) {
			super(ActivityRegistry.getCurrentInstance());
			this.dragController = dragController;
			this.dragScrollBuffer = dragScrollBuffer;
		}

		public final boolean dispatchKeyEvent(KeyEvent event) {
			boolean wasHandled = dragController.dispatchKeyEvent(event);
			if (!wasHandled) {
				wasHandled = super.dispatchKeyEvent(event);
			}
			return wasHandled;
		}

		public final boolean onInterceptTouchEvent(MotionEvent event) {
			// While a drag is active, the enclosing scroll view is told not to intercept, so it
			// cannot take the gesture away from the drag.
			if (dragController.isDragging() && scrollView != null) {
				scrollView.requestDisallowInterceptTouchEvent(true);
			}
			boolean wasHandled = dragController.onInterceptTouchEvent(event);
			if (!wasHandled) {
				wasHandled = super.onInterceptTouchEvent(event);
			}
			return wasHandled;
		}

		@SuppressLint("ClickableViewAccessibility")
		public final boolean onTouchEvent(MotionEvent event) {
			
			if (scrollView != null) {
				if (dragController.isDragging()) {
					scrollView.requestDisallowInterceptTouchEvent(true);
				}
				final int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					if (dragController.isDragging()) {
						scrollView.requestDisallowInterceptTouchEvent(true);
					}
					break;
				// On up or cancel during a drag, the lock is released so the scroll view can
				// intercept touches again.
				case MotionEvent.ACTION_UP:
					if (dragController.isDragging()) {
						scrollView.requestDisallowInterceptTouchEvent(false);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (dragController.isDragging()) {
						scrollView.requestDisallowInterceptTouchEvent(true);
					}
					// Scroll while dragging near the top or bottom edge
					int[] scrollViewLocation = new int[2];
					scrollView.getLocationOnScreen(scrollViewLocation);
					// Auto-scroll near the edges, which runs on every move that reaches here: with
					// a 20px buffer, scroll view top at screen y 100 and touch at raw y 110, 10 <
					// 20 gives scrollBy(0, 110 - 120), scrolling up by 10; below height - buffer
					// the positive excess scrolls down.
					if ((int) event.getRawY() - scrollViewLocation[1] < dragScrollBuffer) {
						scrollView.scrollBy(0, (int) event.getRawY() - (scrollViewLocation[1] + dragScrollBuffer));
					} else if ((int) event.getRawY() - scrollViewLocation[1] > scrollView.getHeight() - dragScrollBuffer) {
						scrollView.scrollBy(
								0,
								(int) event.getRawY()
										- (scrollViewLocation[1] + (scrollView.getHeight() - dragScrollBuffer)));
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					if (dragController.isDragging()) {
						scrollView.requestDisallowInterceptTouchEvent(false);
					}
					break;
				}
			}
			boolean wasHandled = dragController.onTouchEvent(event);
			if (!wasHandled) {
				wasHandled = super.onTouchEvent(event);
			}
			return wasHandled;
		}

		public final boolean dispatchUnhandledMove(View focused, int direction) {
			boolean wasHandled = dragController.dispatchUnhandledMove(focused, direction);
			if (!wasHandled) {
				wasHandled = super.dispatchUnhandledMove(focused, direction);
			}
			return wasHandled;
		}
	}

	/**
	 * Keeps scrollLocation in step with scrolling and scrolls back to it after a layout change, so
	 * a rebuilt list reopens at its previous offset.
	 */
	final class MyScrollView extends ScrollView {
		public MyScrollView(Context context) {
			super(context);
		}

		@Override
		protected final void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			AndroidListPanelRenderer.this.scrollLocation = t;
		}

		@Override
		protected final void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			if (changed) {
				scrollTo(0, scrollLocation);
			}
		}
	}

	@Override
	public final View render(StylesWrapper styles, Object object, Renderable renderable, RenderState renderState) {
		listPanel.setParent(renderable);
		// Work is done only when no view is cached; otherwise the existing view is returned
		// unchanged, which is why reload calls destroy before rendering.
		if (this.listView == null) {
			if (renderState == RenderState.NEW) {
				scrollLocation = 0;
			}

			curParentViewGroup = (ViewGroup) object;
			curStyles = styles;
			listPanel.handleOnLoadAction(renderState);
			this.dragController = new DragController();
			this.dragController.setVerticalDragOnly(true);
			// Nested lists, whose parent is a WidgetListItem, get a plain LinearLayout with no
			// drag handling and later no scroll wrapper.
			if (!(renderable instanceof WidgetListItem)) {
				this.listView = new DragListeningLinearLayout(this.dragController,
						GraphicsFactory.convertDipsToPixels(20));
				this.dragController.setDragListener((DragListeningLinearLayout) this.listView);
			} else {
				this.listView = new LinearLayout(ActivityRegistry.getCurrentInstance());
			}
			((LinearLayout) this.listView).setOrientation(LinearLayout.VERTICAL);

			if (listPanel.shouldDisplay()) {
				
				// Dynamic panels regenerate their items on each build; each Widget is cast to
				// ListBase, and a null result keeps the current items.
				if (listPanel.isDynamic()) {
					List<Widget> widgets = listPanel.handleDynamic(renderState);
					if (widgets != null) {
						List<ListBase> curListItems = new ArrayList<ListBase>();
						for (Widget widget : widgets) {
							curListItems.add((ListBase) widget);
						}
						listPanel.setListItems(curListItems);
					}
				}

				List<ListBase> listItems = listPanel.getListItems();
				if (listItems != null) {

					if (listItems.size() > 0) {
						for (ListBase listItem : listItems) {
							listItem.setEditing(listPanel.isEditing());
							// The shared DragController is handed out before the shouldDisplay
							// check, so hidden items receive it too.
							Renderable itemRenderable = listItem.getRenderable();
							if (itemRenderable instanceof HasDragController) {
								((HasDragController) itemRenderable).setDragController(this.dragController);
							}
							if (!listItem.shouldDisplay()) {
								continue;
							}
							View view = (View) listItem.render(styles, this.listView, listPanel, renderState);
							if (view != null) {
								// A view still attached to another parent is detached first,
								// because addView throws IllegalStateException for a child that
								// already has a parent.
								if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
									((ViewGroup) view.getParent()).removeView(view);
								}
								((LinearLayout) this.listView).addView(view);
							}
						}
					}
				}
			}
			if (!(renderable instanceof WidgetListItem)) {
				scrollView = new MyScrollView(ActivityRegistry.getCurrentInstance());
				scrollView.addView(this.listView);
				this.listView = scrollView;
			}
			// The skin background is set on the outer view, which is the scroll view when one was
			// added.
			Style skinStyle = AppContext.getCurrentSkin().getStyle(SkinStyles.LISTPANEL);
			if (skinStyle != null && skinStyle.backgroundColor != null) {
				this.listView.setBackgroundColor(Color.parseColor(skinStyle.backgroundColor));
			}
			Style style = StyleRetriever.retrieveStyle(listPanel.id, listPanel.styleClass, styles);
			if (style != null) {
				// applyLayoutParams may return a different view, so its result replaces listView.
				this.listView = Helper.applyLayoutParams(style, this.listView, object);
			} else {
				LinearLayout.LayoutParams liLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				this.listView.setLayoutParams(liLayoutParams);
			}
			// Nested lists always end up MATCH_PARENT wide, overriding any params set just above.
			if (renderable instanceof WidgetListItem) {
				LinearLayout.LayoutParams liLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				this.listView.setLayoutParams(liLayoutParams);
			}
			this.listView.setFadingEdgeLength(GraphicsFactory.convertDipsToPixels(35));
			this.listView.setVerticalFadingEdgeEnabled(true);
		}
		return this.listView;
	}

	@Override
	public final void reload() {
		if (this.listView == null || curParentViewGroup == null) {
			return;
		}
		// The cached view is located by equals; if it is no longer a child of the stored parent,
		// reload does nothing.
		int myIndex = -1;
		for (int i = 0; i < curParentViewGroup.getChildCount(); i++) {
			if (curParentViewGroup.getChildAt(i).equals(this.listView)) {
				myIndex = i;
				break;
			}
		}
		if (myIndex >= 0) {
			final int index = myIndex;
			ThreadDispatcher.runOnUiThread(new Runnable() {
				public void run() {
					curParentViewGroup.removeViewAt(index);
					destroy();
					// RenderState.BACK keeps scrollLocation, so MyScrollView restores the old
					// offset once laid out.
					View view = render(curStyles, curParentViewGroup, listPanel.getParent(), RenderState.BACK);
					curParentViewGroup.addView(view, index);
				}
			});
		}
	}
	/**
	 * Destroys every item, then clears the views and controller so the next render rebuilds;
	 * curParentViewGroup and curStyles stay set so reload can render again.
	 */
	@Override
	public final void destroy() {
		if (listPanel.getListItems() != null) {
			if (listPanel.getListItems().size() > 0) {
				for (ListBase base : listPanel.getListItems()) {
					base.destroy();
				}
			}
		}
		this.listView = null;
		scrollView = null;
		dragController = null;
	}
}
