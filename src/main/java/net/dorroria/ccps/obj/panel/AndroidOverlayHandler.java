/*
 * Places a panel's overlay panels in separate WindowManager windows positioned over an owner view.
 * Overlays whose panel contains a NeedsSystemOverlay component go into a system-overlay window;
 * the rest go into an application-panel window. The first renderOverlaysAt call builds and adds
 * the windows plus a touch-routing layer, and later calls only move or resize them when the
 * geometry changes. As an activity state listener, it removes the system window on stop and
 * rebuilds it on start from the saved geometry.
 */
package net.dorroria.ccps.obj.panel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.ActivityStateListener;
import net.dorroria.ccps.CCPSActivity;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.overlay.NeedsSystemOverlay;
import net.dorroria.ccps.obj.panel.overlay.OverlayListener;
import net.dorroria.ccps.obj.style.StylesWrapper;

public class AndroidOverlayHandler implements ActivityStateListener, OverlayListener {
	private static final Logger LOG = LoggerFactory.IMPL;
	protected View ownerView = null;
	private RelativeLayout applicationLayout;
	private RelativeLayout systemLayout;
	private Panel panel;
	private StylesWrapper styles;

	public AndroidOverlayHandler(Panel panel, StylesWrapper styles) {
		this.panel = panel;
		this.styles = styles;
	}

	public final void renderOverlaysAt(int x, int y, int width, int height, Object ownerView) {
		renderOverlaysAt(x, y, width, height, ownerView, false);
	}

	/**
	 * Last clamped origin and size given to the windows; MIN_VALUE means none yet, and onStart
	 * reuses these values to rebuild the system window.
	 */
	int prevX = Integer.MIN_VALUE;
	int prevY = Integer.MIN_VALUE;
	int prevWidth = Integer.MIN_VALUE;
	int prevHeight = Integer.MIN_VALUE;

	private void renderOverlaysAt(int x, int y, int width, int height, Object ownerView, boolean systemOverlaysOnly) {
		WindowManager wm = (WindowManager) ActivityRegistry.getCurrentInstance().getSystemService(Context.WINDOW_SERVICE);

		// Negative positions are clamped to zero; for example, x = -20 and y = 50 give origin (0,
		// 50), and these clamped values are what get stored and compared later.
		int originX = Math.max(0, x);
		int originY = Math.max(0, y);

		// The build path runs when no window exists yet, or for a system-only rebuild from
		// onStart; otherwise only geometry updates happen.
		if (systemOverlaysOnly || (applicationLayout == null && systemLayout == null)) {
			ActivityRegistry.getCurrentInstance();
			CCPSActivity.addActivityStateListener(this);

			if (this.panel.getPanelOverlays() != null && this.panel.getPanelOverlays().size() > 0) {
				this.ownerView = (View) ownerView;
				for (final Overlay overlay : this.panel.getPanelOverlays()) {
					if (overlay != null) {
						RelativeLayout curLayout = null;
						// In a system-only rebuild, overlays that do not need the system window
						// are skipped, which leaves the application window as it is.
						if (overlay.panel.containsComponentOfType(NeedsSystemOverlay.class)) {
							if (systemLayout == null) {
								systemLayout = new RelativeLayout(ActivityRegistry.getCurrentInstance());
							}
							curLayout = systemLayout;
						} else if (!systemOverlaysOnly) {
							if (applicationLayout == null) {
								applicationLayout = new RelativeLayout(ActivityRegistry.getCurrentInstance());
							}
							curLayout = applicationLayout;
						}
						if (curLayout != null) {
							View renderView = (View) overlay.panel.render(styles, curLayout, null, RenderState.NEW);
							curLayout.addView(renderView);
						}
					}
				}

				if (!systemOverlaysOnly && applicationLayout != null) {
					wm.addView(applicationLayout, getLayoutParams(originX, originY, width, height, false));
				}
				if (systemLayout != null) {
					wm.addView(systemLayout, getLayoutParams(originX, originY, width, height, true));
				}
				prevX = originX;
				prevY = originY;
				prevHeight = height;
				prevWidth = width;
				// The touch layer is added last, so it lies above the overlay views in the
				// application window and receives touches first.
				if (!systemOverlaysOnly && applicationLayout != null) {
					RelativeLayout touchPanel = new RelativeLayout(ActivityRegistry.getCurrentInstance());
					RelativeLayout.LayoutParams touchPanelLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					touchPanel.setLayoutParams(touchPanelLP);
					applicationLayout.addView(touchPanel);
					touchPanel.setOnTouchListener(new View.OnTouchListener() {
						@SuppressLint("ClickableViewAccessibility")
						@Override
						public boolean onTouch(View view, MotionEvent event) {
							// Touches go first to overlays with positive zIndex, from last to
							// first, then to the owner view, then to the remaining overlays, again
							// from last to first.
							int i;
							for (i = AndroidOverlayHandler.this.panel.getPanelOverlays().size() - 1; i >= 0; i--) {
								Overlay overlay = AndroidOverlayHandler.this.panel.getPanelOverlays().get(i);
								if (overlay != null && overlay.panel != null && overlay.panel.getView() != null) {
									if (overlay.zIndex > 0) {
										if (((View) overlay.panel.getView()).dispatchTouchEvent(event)) {
											return true; // overlay with positive zIndex
										}
									}
								}
							}

							if (((View) ownerView).dispatchTouchEvent(event)) {
								return true;
							}

							for (i = AndroidOverlayHandler.this.panel.getPanelOverlays().size() - 1; i >= 0; i--) {
								Overlay overlay = AndroidOverlayHandler.this.panel.getPanelOverlays().get(i);
								if (overlay != null && overlay.panel != null && overlay.panel.getView() != null) {
									if (overlay.zIndex <= 0) {
										if (((View) overlay.panel.getView()).dispatchTouchEvent(event)) {
											return true; // overlay with non-positive zIndex
										}
									}
								}
							}
							// The event counts as handled even when no view took it, so the touch
							// layer swallows it.
							return true;
						}
					});
				}
			}
		} else {
			// Windows are updated only when the clamped origin or the size differs from the last
			// stored values.
			if ((prevX != originX) || (prevY != originY) || (prevWidth != width) || (prevHeight != height)) {
				prevX = originX;
				prevY = originY;
				prevHeight = height;
				prevWidth = width;
				if (applicationLayout != null) {
					wm.updateViewLayout(applicationLayout, getLayoutParams(originX, originY, width, height, false));
				}
				if (systemLayout != null) {
					wm.updateViewLayout(systemLayout, getLayoutParams(originX, originY, width, height, true));
				}
			}
		}
	}

	@Override
	public final void destroyOverlays() {
		try {
			if (applicationLayout != null) {
				WindowManager wm = (WindowManager) ActivityRegistry.getCurrentInstance().getSystemService(Context.WINDOW_SERVICE);
				// Only views still attached to a window, meaning they have a window token, are
				// removed; an IllegalArgumentException from the window manager is logged instead
				// of thrown.
				if (applicationLayout.getWindowToken() != null) {
					wm.removeViewImmediate(applicationLayout);
				}
				// Clearing the layouts makes the next renderOverlaysAt call build everything
				// again.
				applicationLayout = null;
			}
			if (systemLayout != null) {
				WindowManager wm = (WindowManager) ActivityRegistry.getCurrentInstance().getSystemService(Context.WINDOW_SERVICE);
				if (systemLayout.getWindowToken() != null) {
					wm.removeViewImmediate(systemLayout);
				}
				systemLayout = null;
			}
		} catch (IllegalArgumentException iae) {
			LOG.warn(AndroidOverlayHandler.class, "Failed to remove view from window manager", iae);
		}
		ActivityRegistry.getCurrentInstance();
		CCPSActivity.removeActivityStateListener(this);
		if (this.panel.getPanelOverlays() != null && this.panel.getPanelOverlays().size() > 0) {
			for (final Overlay overlay : this.panel.getPanelOverlays()) {
				if (overlay != null) {
					overlay.panel.destroy();
				}
			}
		}
		if (ownerView != null) {
			ownerView.setOnTouchListener(null);
		}
	}

	/**
	 * Windows are not focusable, are laid out in screen coordinates and use TOP | LEFT gravity, so
	 * originX and originY act as offsets. Translucent lets the underlying screen show through.
	 */
	private static WindowManager.LayoutParams getLayoutParams(int originX, int originY, int width, int height, boolean systemOverlays) {
		int windowType = systemOverlays ? WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY
				: WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(width, height, originX, originY, windowType,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				PixelFormat.TRANSLUCENT);
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		return layoutParams;
	}

	/**
	 * Asks each rendered overlay view to redraw; overlays without a view are skipped.
	 */
	public final void invalidateOverlays() {
		if (this.panel.getPanelOverlays() != null && this.panel.getPanelOverlays().size() > 0) {
			for (final Overlay overlay : this.panel.getPanelOverlays()) {
				if (overlay != null) {
					View view = (View) overlay.panel.getView();
					if (view != null) {
						view.invalidate();
					}
				}
			}
		}
	}

	@Override
	public final void onStart() {
		if (needsSystemRenderOnStart) {
			needsSystemRenderOnStart = false;
			renderOverlaysAt(prevX, prevY, prevWidth, prevHeight, ownerView, true);
		}
	}

	/**
	 * Set when onStop tears down the system window and cleared once onStart rebuilds it.
	 */
	private boolean needsSystemRenderOnStart = false;

	@Override
	public final void onStop() {
		// Only the system window is removed while the activity is stopped; the application window
		// stays until destroyOverlays.
		if (systemLayout != null) {
			WindowManager wm = (WindowManager) ActivityRegistry.getCurrentInstance().getSystemService(Context.WINDOW_SERVICE);
			if (systemLayout.getWindowToken() != null) {
				wm.removeViewImmediate(systemLayout);
			}
			systemLayout.removeAllViews();
			systemLayout = null;
			needsSystemRenderOnStart = true;
		}
	}

	@Override
	public final void onDestroy() {
		// Activity destruction tears everything down the same way an explicit destroyOverlays call
		// does.
		destroyOverlays();
	}
}
