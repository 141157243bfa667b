/*
 * Implements the shared arc-menu behaviour. A long press shows each menu item's icon at the touch
 * point and animates it outward along an arc. Dragging highlights the item under the finger and
 * shows its name above the menu, and lifting the finger runs that item's OnPress action and hides
 * the menu. Drawing is left to the abstract view methods at the end, which subclasses implement.
 * The arcMenuRects list, guarded by its own lock, links each item's final rectangle to its icon
 * handle; each long press rebuilds it and hide clears it.
 */
package net.dorroria.ccps.obj.panel.arcmenu;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.gestures.GestureDetector;
import net.dorroria.ccps.gestures.GestureDetectorFactory;
import net.dorroria.ccps.gestures.GestureListener;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.obj.action.OnPress;
import net.dorroria.ccps.obj.menu.HasMenuItems;
import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

/**
 * Arc-menu panel, shown on a long press with its items fanned out around the touch point.
 * 
 */
public abstract class ArcMenuPanel extends Panel implements HasMenuItems {
	/**
	 * 120 dp converted to pixels once, when the class loads.
	 */
	private static final int RADIUS_PX = GraphicsFactory.convertDipsToPixels(120);
	private static final int TEXT_PADDING_PX = GraphicsFactory.convertDipsToPixels(10);

	private GestureDetector gestureDetector;
	/**
	 * True from a long press until hide runs; only then are touches consumed and hit-tested.
	 */
	private boolean menuShown = false;
	/**
	 * Union of all item rectangles, used to centre the caption above the whole menu.
	 */
	private Rect bounds;
	private List<ArcMenuItemRect> arcMenuRects = new LinkedList<ArcMenuItemRect>();
	private LinkedList<ArcMenuItem> menuItems = new LinkedList<ArcMenuItem>();

	@Override
	public final LinkedList<ArcMenuItem> getMenuItems() {
		return menuItems;
	}

	final class ArcMenuPanelGestureListener extends GestureListener {
		@Override
		public final void onLongPress(MotionEvent e) {
			// Clears any menu still shown before building a new one.
			hide();

			menuShown = true;

			float x = e.getX();
			float y = e.getY();

			if (shouldDisplay()) {

				// Centres the fan straight up, since screen y grows downward, with items 45
				// degrees apart. For 3 items the start is -90 - 2*22.5 = -135, then -90 and -45.
				double degStart = -90 - ((menuItems.size() - 1) * 22.5);
				bounds = GraphicsFactory.createRect();

				for (ArcMenuItem ami : menuItems) {
					ami.touchPoint = new Point(SRS.SCREEN_PIXELS, x, y);

					Bitmap bitmap = ami.getImage().getBitmap(null);
					int xOffset = bitmap.getWidth() / 2;
					int yOffset = bitmap.getHeight() / 2;
					// Places the icon centred on the touch point before it animates out.
					float origX = x - xOffset;
					float origY = y - yOffset;

					Object imgView = showBitmapAt(origX, origY, bitmap);

					// At -90 degrees with a 120 px radius, deltaX is 0 after the int cast and
					// deltaY is -120, straight up.
					int deltaX = (int) (RADIUS_PX * Math.cos(Math.toRadians(degStart)));
					int deltaY = (int) (RADIUS_PX * Math.sin(Math.toRadians(degStart)));

					synchronized (arcMenuRects) {
						// The rectangle sits where the icon ends up after the animation, not where
						// it was first placed.
						int left = (int) origX + deltaX;
						int top = (int) origY + deltaY;

						Rect r = GraphicsFactory.createRect(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
						arcMenuRects.add(new ArcMenuItemRect(r, imgView, ami));
						bounds.union(r);
					}
					bindChildAnimation(imgView, deltaX, deltaY);
					degStart += 45;
				}
			}
		}
	}

	/**
	 * The detector is created on first use and fed every event so long presses are seen. The
	 * method returns true only while the menu is shown.
	 */
	public final boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		if (gestureDetector == null) {
			gestureDetector = GestureDetectorFactory.createGestureDetector(new ArcMenuPanelGestureListener());
		}
		gestureDetector.onTouchEvent(event);

		if (menuShown) {
			handled = true;

			// 2 = move, 1 = up
			if (event.getAction() == 2 || event.getAction() == 1) {
				synchronized (arcMenuRects) {
					for (ArcMenuItemRect ar : arcMenuRects) {
						if (ar.bounds.contains((int) event.getX(), (int) event.getY())) {
							// Lifting inside an item runs its action; lifting outside every item
							// runs nothing.
							if (event.getAction() == 1) {
								ar.arcMenuItem.execAction(OnPress.class);
							} else {
								// The selected flag stops the image swap and caption measuring
								// from repeating on every move inside the same item.
								if (!ar.selected) {
									ar.selected = true;
									updateBitmap(ar.imgView, ar.arcMenuItem.hoverImage.getBitmap(null));

									String textDescription = ar.arcMenuItem.getName().getValue();
									int[] resultBounds = measureText(textDescription);
									int textWidth = resultBounds[0];
									int textHeight = resultBounds[1];

									// With a bounds centre of 500 and a text width of 200, x is
									// 400. y puts the caption's bottom TEXT_PADDING_PX above the
									// menu's top.
									showTextAt(bounds.exactCenterX() - (textWidth / 2), bounds.top() - textHeight - TEXT_PADDING_PX, textDescription);
								}
							}
						} else if (ar.selected) {
							ar.selected = false;
							updateBitmap(ar.imgView, ar.arcMenuItem.getImage().getBitmap(null));
							if (!anySelected()) {
								removeText();
							}
						}
					}
				}
			}
			// Any lift ends the menu, after an action has run if the finger was over an item.
			if (event.getAction() == 1) {
				hide();
			}
		}

		return handled;
	}

	/**
	 * Clears the drawn views, the hit rectangles and the shown flag, in that order.
	 */
	public final void hide() {
		_hide();
		synchronized (arcMenuRects) {
			arcMenuRects.clear();
		}
		menuShown = false;
	}

	private boolean anySelected() {
		synchronized (arcMenuRects) {
			for (ArcMenuItemRect r : arcMenuRects) {
				if (r.selected) {
					return true;
				}
			}
		}
		return false;
	}

	public abstract void _hide();

	/**
	 * Returns an opaque handle that is later passed to updateBitmap and bindChildAnimation.
	 */
	public abstract Object showBitmapAt(float x, float y, Bitmap bitmap);

	public abstract void updateBitmap(Object imgView, Bitmap bitmap);

	public abstract int[] measureText(String text);

	public abstract void showTextAt(float x, float y, String text);

	public abstract void removeText();

	/**
	 * The deltas are offsets from the position given to showBitmapAt.
	 */
	public abstract void bindChildAnimation(Object imgView, float deltaX, float deltaY);
}
