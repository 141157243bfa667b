/*
 * Builds and caches the Android row view for one ListItem. render builds a horizontal LinearLayout
 * once, holding an optional delete or add button, an icon or image, and a vertical column of name
 * and description text. When click handling is requested it may wrap that row in a clickable
 * layout. The result stays in linearLayout until destroy clears it; reload uses that to rebuild
 * the view in place. The text views are kept in fields so setEnabled and descriptionChanged can
 * update them after rendering. DeleteConfirmation asks before running the delete script, then
 * reloads the item's parent.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.AndroidVersionHelper;
import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.R;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.drag.DragController;
import net.dorroria.ccps.graphics.AndroidBitmap;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.action.Action;
import net.dorroria.ccps.obj.action.OnDelete;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.SelectedColorDrawable;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.lua.CacheableScript;

public class AndroidListItemRenderable extends StyledListItemRenderable implements HasDragController {

	protected ListItem listItem;
	/**
	 * The text views are null until render creates them; transTextView is created only by
	 * handleClicks, and only when the item's controls are visible.
	 */
	private TextView descriptionTextView;
	private TextView nameTextView;
	private TextView transTextView;

	/**
	 * clonePopulate passes this controller on to the renderable of a cloned item.
	 */
	DragController dragController;

	public AndroidListItemRenderable(ListItem listItem) {
		super();
		this.listItem = listItem;
	}

	@Override
	public final Object renderListItem(StylesWrapper styles, Renderable parentView, RenderState renderState) {
		// Passes false so the row is never wrapped in a clickable layout and no press handler is
		// attached.
		return render(styles, parentView, false, renderState);
	}

	@Override
	public LinearLayout getView() {
		return linearLayout;
	}

	@Override
	public void setEnabled(boolean enabled) {  // Disable or enable view and children
		if (getView() != null) {
			getView().setEnabled(enabled);
		}
		if (nameTextView != null) {
			nameTextView.setEnabled(enabled);
		}
		if (descriptionTextView != null) {
			descriptionTextView.setEnabled(enabled);
		}
		if (transTextView != null) {
			transTextView.setEnabled(enabled);
		}
	}

	@Override
	public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
		// parentView is ignored; this path always asks for click handling.
		return render(styles, parent, true, renderState);
	}

	/**
	 * Returns the cached layout when one exists. Returns null when the item should not display, in
	 * which case the next call tries again. The parent is set on every call, even when the cached
	 * view is returned.
	 */
	public final LinearLayout render(StylesWrapper styles, Renderable parent, boolean handleOnClickActions, RenderState renderState) {

		listItem.setParent(parent);
		// The view is built only once; call destroy first to force a rebuild, as reload does.
		if (linearLayout == null) {

			if (listItem.shouldDisplay()) {

				// The load action runs once per build, so it runs again after each reload.
				listItem.handleOnLoadAction(renderState);

				Style skinStyle = getSkinStyle(); // Get skin style

				Style style = StyleRetriever.retrieveStyle(listItem.id, listItem.styleClass, styles);

				// New view
				linearLayout = new LinearLayout(ActivityRegistry.getCurrentInstance());
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);

				// Edit button
				if (listItem.isEditing() && (listItem.hasDeleteAction() || listItem.hasAddAction())) {
					ImageButton editButton = new ImageButton(ActivityRegistry.getCurrentInstance());
					editButton.setAdjustViewBounds(false);
					editButton.setBackgroundColor(Color.TRANSPARENT);
					if (listItem.hasDeleteAction()) {
						editButton.setImageResource(R.drawable.remove_icon);
						if (listItem.isEditing()) {
							final OnDelete delete = listItem.findAction(OnDelete.class);
							if (delete != null) {
								editButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public final void onClick(View v) {
										// The title falls back to the description when there is no
										// name, and stays empty when there is neither.
										String title = "";
										if (listItem.getName() != null) {
											title = listItem.getName().getValue(listItem);
										} else if (listItem.getDescription() != null) {
											title = listItem.getDescription().getValue(listItem);
										}
										DeleteConfirmation.newInstance(listItem, "Are you sure you want to delete: " + title + "?", delete).show(ActivityRegistry.getCurrentInstance().getFragmentManager(), "");
									}
								});
							}
						}
					} else if (listItem.hasAddAction()) {
						editButton.setImageResource(R.drawable.add_icon);
						editButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public final void onClick(View v) {
								listItem.handleOnAddAction();
							}
						});
					}
					editButton.setVisibility(View.VISIBLE);
					linearLayout.addView(editButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}

				// Icon / Image
				final Drawable iconDrawable = (Drawable) listItem.getIconDrawable();
				if (listItem.getImage() != null || iconDrawable != null) {
					final ImageView imageView = new ImageView(ActivityRegistry.getCurrentInstance());
					imageView.setAdjustViewBounds(true);
					imageView.setMaxHeight(100);
					imageView.setMaxWidth(100);
					if (iconDrawable != null) {
						imageView.setImageDrawable(iconDrawable);
						imageView.setPadding(2, 2, 2, 2);

						LinearLayout imageWrapper = new LinearLayout(ActivityRegistry.getCurrentInstance());
						imageWrapper.setPadding(0, 0, 15, 0);
						imageWrapper.addView(imageView);
						linearLayout.addView(imageWrapper);
					} else {
						// Image branch: uses the item's image width and height when set, otherwise
						// wrap_content for either missing one.
						imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

						LinearLayout.LayoutParams layoutParams =
								new LinearLayout.LayoutParams(
										listItem.getImageWidth() != null ? listItem.getImageWidth() : LinearLayout.LayoutParams.WRAP_CONTENT,
										listItem.getImageHeight() != null ? listItem.getImageHeight() : LinearLayout.LayoutParams.WRAP_CONTENT
								);
						layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
						imageView.setLayoutParams(layoutParams);

						// External images get a white background with 2px padding.
						if (listItem.getImage().isExternalResource()) {
							imageView.setPadding(2, 2, 2, 2);
							imageView.setBackgroundColor(Color.WHITE);
						}

						final LinearLayout imageWrapper = new LinearLayout(ActivityRegistry.getCurrentInstance());
						imageWrapper.setPadding(0, 0, 15, 0);

						// Holds width times height when both are set, e.g. 40 x 30 gives 1200; it
						// stays null if either is missing. It is passed to getBitmap.
						Integer imageArea = null;
						if (listItem.getImageWidth() != null && listItem.getImageHeight() != null) {
							imageArea = listItem.getImageWidth() * listItem.getImageHeight();
						}

						// Caps the decoded image at 100 to match the ImageView limits above.
						listItem.getImage().setMaxWidth(100);
						listItem.getImage().setMaxHeight(100);
						// getBitmap either returns a bitmap now or returns null and delivers it
						// later through the callback. The callback moves to the UI thread, clears
						// the wrapper (removing the progress bar) and shows the delivered bitmap
						// or the fallback image.
						final Bitmap bitmap = listItem.getImage().getBitmap(new Image.BitmapCallback() {
							@Override
							public final void bitmapRetrieved(final Bitmap bitmap) {
								ThreadDispatcher.runOnUiThread(new Runnable() {
									@Override
									public final void run() {
										imageWrapper.removeAllViews();
										imageWrapper.addView(imageView);
										if (bitmap == null && listItem.getFallbackImage() != null) {
											imageView.setImageBitmap(((AndroidBitmap) listItem.getFallbackImage().getBitmap(null)).getInnerBitmap());
										} else if (bitmap != null) {
											imageView.setImageBitmap(((AndroidBitmap) bitmap).getInnerBitmap());
										}
									}
								});
							}
						}, imageArea, listItem);

						// A bitmap available now is shown at once. Otherwise an indeterminate
						// progress bar fills the wrapper until the callback replaces it.
						if (bitmap != null) {
							imageWrapper.addView(imageView);
							imageView.setImageBitmap(((AndroidBitmap) bitmap).getInnerBitmap());
						} else {
							ProgressBar bar = new ProgressBar(ActivityRegistry.getCurrentInstance());
							bar.setIndeterminate(true);
							imageWrapper.addView(bar);
						}
						LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						wrapLp.gravity = Gravity.CENTER;
						linearLayout.addView(imageWrapper, wrapLp);
					}
				}

				final LinearLayout nameLayout = new LinearLayout(ActivityRegistry.getCurrentInstance());
				nameLayout.setOrientation(LinearLayout.VERTICAL);

				// Name label:
				boolean controlsPopulated = false;
				if (listItem.getName() != null) {
					// Compact items use the small list-item text appearance plus 5dip left and
					// 10dip right padding.
					if (listItem.isCompact()) {
						nameTextView = new TextView(ActivityRegistry.getCurrentInstance(), null, android.R.attr.textAppearanceListItemSmall);
						nameTextView.setPadding(GraphicsFactory.convertDipsToPixels(5), 0, GraphicsFactory.convertDipsToPixels(10), 0);
					} else {
						nameTextView = new TextView(ActivityRegistry.getCurrentInstance(), null, android.R.attr.textAppearanceMedium);
					}

					// For the name, a skin text color overrides the item style's color.
					if (skinStyle != null && skinStyle.textColor != null) {
						nameTextView.setTextColor(Color.parseColor(skinStyle.textColor));
					} else if (style != null && style.textColor != null) {
						nameTextView.setTextColor(Color.parseColor(style.textColor));
					}

					// Family names must match exactly; any other name falls back to
					// Typeface.DEFAULT.
					if (listItem.getTitleFontFamily() != null) {
						Typeface font = Typeface.DEFAULT;
						if (listItem.getTitleFontFamily().equals("Monospace")) {
							font = Typeface.MONOSPACE;
						} else if (listItem.getTitleFontFamily().equals("Sans Serif")) {
							font = Typeface.SANS_SERIF;
						} else if (listItem.getTitleFontFamily().equals("Serif")) {
							font = Typeface.SERIF;
						}
						nameTextView.setTypeface(font);
					}
					if (listItem.getName() != null && listItem.getName().getValue(listItem) != null) {
						// The name is trimmed; the description text below is not.
						nameTextView.setText(listItem.getName().getValue(listItem).trim());
					}
					nameTextView.setSingleLine(false);
					nameLayout.addView(nameTextView);
					controlsPopulated = true;
				}

				// Description label
				if (listItem.getDescription() != null) {
					String descriptionText = listItem.getDescription().getValue(listItem);
					// A null or empty description adds no view and does not count as populated
					// content.
					if (descriptionText != null && !descriptionText.equals("")) {
						descriptionTextView = new TextView(ActivityRegistry.getCurrentInstance(), null, android.R.attr.textAppearanceSmall);
						descriptionTextView.setText(listItem.getDescription().getValue(listItem));

						// For the description, the item style's secondary color takes precedence
						// over the skin's. This is the opposite order from the name color.
						if (skinStyle != null && skinStyle.secondaryTextColor != null && (style == null || style.secondaryTextColor == null)) {
							descriptionTextView.setTextColor(Color.parseColor(skinStyle.secondaryTextColor));
						} else if (style != null && style.secondaryTextColor != null) {
							descriptionTextView.setTextColor(Color.parseColor(style.secondaryTextColor));
						}

						nameLayout.addView(descriptionTextView);
						controlsPopulated = true;
					}
				}
				// The text column is added only when it holds at least one label.
				if (controlsPopulated) {
					LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					wrapLp.gravity = Gravity.CENTER;
					nameLayout.setLayoutParams(wrapLp);
					linearLayout.addView(nameLayout);
				}
				// When a wrapper is returned, the field points at the outer clickable layout, with
				// the built row as its child. From then on getView, reload, padding and background
				// all act on the wrapper.
				if (handleOnClickActions) {
					LinearLayout pressableLo = handleClicks(linearLayout);
					if (pressableLo != null) {
						linearLayout = pressableLo;
						AndroidVersionHelper.setBackgroundDrawable(linearLayout, new SelectedColorDrawable());
					}
				}

				// Left padding is the indentation level times 15dip. For example, level 2,
				// non-compact, with text gives a left padding of 30 + 15 = 45dip, 10dip top and
				// bottom, and 15dip right.
				if (shouldIndent()) {
					int paddingLeft = listItem.getIndentationLevel() * GraphicsFactory.convertDipsToPixels(15);
					if (!listItem.isCompact()) {
						if (controlsPopulated) {
							linearLayout.setPadding(paddingLeft + GraphicsFactory.convertDipsToPixels(15), GraphicsFactory.convertDipsToPixels(10), GraphicsFactory.convertDipsToPixels(15), GraphicsFactory.convertDipsToPixels(10));
						} else {
							linearLayout.setPadding(paddingLeft, 0, GraphicsFactory.convertDipsToPixels(10), 0);
						}
					} else {
						linearLayout.setPadding(paddingLeft + GraphicsFactory.convertDipsToPixels(10), 0, 0, 0);
					}
				}

				// A background color here replaces the SelectedColorDrawable set above. The skin
				// color wins over the item style's color.
				if (skinStyle != null && skinStyle.backgroundColor != null) {
					linearLayout.setBackgroundColor(Color.parseColor(skinStyle.backgroundColor));
				} else if (style != null && style.backgroundColor != null) {
					linearLayout.setBackgroundColor(Color.parseColor(style.backgroundColor));
				}

				// This runs last so it reaches every text view created during this build,
				// including transTextView.
				setEnabled(listItem.isEnabled());
			}
		}
		return linearLayout;
	}

	/**
	 * Subclasses return false to skip all indentation and padding in render.
	 */
	protected boolean shouldIndent() {
		return true;
	}

	/**
	 * Returns null when there is no press action and no edit action in editing mode. In both cases
	 * that produce a wrapper, its click handler calls handleOnPressAction.
	 */
	protected final LinearLayout handleClicks(final LinearLayout populatedLayout) {
		if (ListItem.findOnPressAction(listItem) != null || (ListItem.findOnEditAction(listItem) != null && listItem.isEditing())) {
			final LinearLayout layout = new LinearLayout(ActivityRegistry.getCurrentInstance());
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setClickable(true);
			layout.setPadding(0, 0, GraphicsFactory.convertDipsToPixels(10), 0);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					listItem.handleOnPressAction(listItem);
				}
			});

			LinearLayout.LayoutParams lpFillWidth = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Weight 1 lets the row take the leftover width, which pushes the trailing text to the
			// right edge.
			lpFillWidth.weight = 1;
			layout.addView(populatedLayout, lpFillWidth);

			if (listItem.isControlsVisible()) {
				transTextView = new TextView(ActivityRegistry.getCurrentInstance(), null, android.R.attr.textAppearanceSmall);
				transTextView.setPadding(GraphicsFactory.convertDipsToPixels(5), 0, 0, 0);
				transTextView.setGravity(Gravity.CENTER);
				// Shows the right text followed by " >", e.g. "3 >", or just ">" when there is no
				// right text.
				transTextView.setText((listItem.getRightTextString() != null ? listItem.getRightTextString() + " " : "") + ">");

				// Only the skin style's text color applies to this label.
				Style style = getSkinStyle();
				if (style != null && style.textColor != null) {
					transTextView.setTextColor(Color.parseColor(style.textColor));
				}

				LinearLayout.LayoutParams lpGrowWidth = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				layout.addView(transTextView, lpGrowWidth);
			}
			return layout;
		}
		return null;
	}

	@Override
	public void reload() {
		// Does nothing if the view is unbuilt or detached. The view is found by position so the
		// rebuilt view can go back into the same slot.
		if (getView() != null) {
			ViewGroup v = (ViewGroup) getView().getParent();
			if (v != null) {
				int myIndex = -1;
				for (int i = 0; i < v.getChildCount(); i++) {
					if (v.getChildAt(i).equals(getView())) {
						myIndex = i;
						break;
					}
				}
				if (myIndex >= 0) {
					v.removeViewAt(myIndex);
					destroy();
					// parentView may be null because render ignores it. The rebuild uses the
					// app-wide styles and enables click handling. If the item no longer displays,
					// getView is null and the row simply disappears.
					render(AppContext.getStyles(), null, listItem.getParent(), RenderState.NEW);
					if (getView() != null) {
						v.addView(getView(), myIndex);
					}
				}
			}
		}
	}

	/**
	 * The cached view, which may be the click wrapper rather than the inner row.
	 */
	private LinearLayout linearLayout;

	@Override
	public void destroy() {
		// Only the cached layout is dropped. The text view fields keep their old views until a
		// later build reassigns them.
		linearLayout = null;
	}

	@Override
	public final void descriptionChanged() {
		// Updates only a description view built earlier. A description that was empty at render
		// time never gets a view here.
		if (descriptionTextView != null && listItem.getDescription() != null) {
			String calValue = listItem.getDescription().getValue();
			if (calValue != null) {
				descriptionTextView.setText(calValue);
			}
		}
	}

	@Override
	public final void clonePopulate(ListItem listItem) {
		// Copies state onto the given clone by passing along the same objects this item holds:
		// description, editing flag, name, image, and the drag controller if the clone's
		// renderable accepts one.
		listItem.setDescription(this.listItem.getDescription());
		listItem.setEditing(this.listItem.isEditing());

		ListItemRenderable itemRenderable = listItem.getRenderable();
		if (itemRenderable instanceof HasDragController) {
			((HasDragController) itemRenderable).setDragController(this.dragController);
		}

		listItem.setName(this.listItem.getName());
		listItem.setImage(this.listItem.getImage());
	}

	@Override
	public final int getListPosition() {
		// Returns -1 when unbuilt. The parent is cast to LinearLayout. A leading TextView child is
		// not counted, so with a header at index 0 and this row at index 3 the result is 2.
		int targetPosition = -1;
		if (linearLayout != null) {
			LinearLayout v = (LinearLayout) getView().getParent();
			targetPosition = v.indexOfChild(getView());
			if (v.getChildCount() > 0 && v.getChildAt(0) instanceof TextView) {
				targetPosition--;
			}
		}
		return targetPosition;
	}

	public final DragController getDragController() {
		return dragController;
	}

	@Override
	public final void setDragController(DragController dragController) {
		this.dragController = dragController;
	}

	/**
	 * parent lives only in a field, not in the arguments, so the instance is retained across
	 * activity recreation to keep it.
	 */
	public static final class DeleteConfirmation extends DialogFragment {

		public ListItem parent;

		/**
		 * The message, script and async flag go into the arguments bundle. The script is read back
		 * later as a CacheableScript.
		 */
		public static DeleteConfirmation newInstance(ListItem parent, String alertMessage, Action action) {
			DeleteConfirmation deleteConfirmation = new DeleteConfirmation();
			Bundle args = new Bundle();
			args.putString("alertMessage", alertMessage);
			args.putSerializable("okScript", action.getScript());
			args.putBoolean("asynchronous", action.isAsynchronous());
			deleteConfirmation.setArguments(args);
			deleteConfirmation.parent = parent;
			// Retaining the instance keeps the parent field across configuration changes.
			deleteConfirmation.setRetainInstance(true);
			return deleteConfirmation;
		}

		@Override
		public final void onDestroyView() {
			// Keeps the retained dialog from being dismissed when the activity is recreated.
			if (getDialog() != null && getRetainInstance()) {
				getDialog().setDismissMessage(null);
			}
			super.onDestroyView();
		}

		@Override
		public final Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getArguments().getString("alertMessage"));
			// Not cancelable, so only the Yes and No buttons close the dialog.
			builder.setCancelable(false);
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int id) {
					// parent is null when the fragment was recreated without its retained
					// instance; Yes then only closes the dialog.
					if (parent == null) {
						return;
					}
					CacheableScript okScript = (CacheableScript) getArguments().getSerializable("okScript");
					boolean asynchronous = getArguments().getBoolean("asynchronous");
					// Runs the delete script against the item, then reloads the item's parent
					// container so the list reflects the change.
					ScriptRunner.runScript(okScript, parent, asynchronous);
					if (parent.getParent() != null) {
						parent.getParent().reload();
					}
				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			return builder.create();
		}
	}
}
