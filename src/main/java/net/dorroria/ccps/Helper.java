/*
 * Turns a Style into Android layout parameters, padding and a background drawable for a view that
 * is about to be placed in a LinearLayout or RelativeLayout. applyLayoutParams reads sizes and
 * gravity from the style and may wrap the view in a holding LinearLayout so that its alignment
 * works along the parent's orientation. It then calls applyPadding on whichever view it returns,
 * so callers must add that returned view and not the original. getGravity maps a single Alignment
 * to its Gravity flag. setBackgroundFillAndStroke works on its own: it builds a GradientDrawable
 * fill and border and moves the view's current padding into its margins before applying the
 * background paddings.
 */
package net.dorroria.ccps;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.layout.HasResourceId;
import net.dorroria.ccps.obj.style.Alignment;
import net.dorroria.ccps.obj.style.Alignment.AlignmentValue;
import net.dorroria.ccps.obj.style.Style;

public final class Helper {

    /**
     * Returns the view to add to the parent, which is either the given view or a new LinearLayout
     * holding it. parentView may be null, in which case the current activity's root layout is
     * looked up. A parent that is neither a LinearLayout nor a RelativeLayout gets no layout
     * params, only padding.
     */
    public static View applyLayoutParams(Style style, View view, Object parentView) {

        ViewGroup parent = (ViewGroup) parentView;
        if (parent == null) {
            // With no parent given, the current activity's root layout is found through the id of
            // the app's layout object, so a current activity instance must already be registered
            // when this runs.
            parent = (ViewGroup) ActivityRegistry.getCurrentInstance()
                    .findViewById(((HasResourceId) AppContext.getLayout()).getLayoutId());
        }

        // A null style changes nothing: applyPadding does nothing for a null style, and the view
        // comes back unwrapped.
        if (style == null) {
            applyPadding(view, style);
            return view;
        }
        // set when the view has to be wrapped in a holding layout to honour its alignment
        View wrapperView = null;
        ViewGroup.MarginLayoutParams layoutParams;
        if (parent instanceof LinearLayout) {
            // Only FILL sizes and alignments set this flag. Numeric sizes written into
            // linearLayoutParams reach the view only when one of those also sets it, while
            // EditText and Button sizes go straight onto the view.
            boolean applyParams = false;
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            if (style.width != null) {
                String width = style.width;
                // FILL takes the space left along the parent's axis: MATCH_PARENT plus weight 1
                // lets several FILL siblings share that space equally.
                if (width.equals("FILL")) {
                    linearLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    linearLayoutParams.weight = 1.0f;
                    applyParams = true;
                } else if (view instanceof EditText) {
                    // For an edit field the number counts line heights rather than dips: with a
                    // line height of 40 px and width "10", the field becomes 400 px wide. A
                    // non-numeric width is ignored here and in each branch below.
                    try {
                        ((EditText) view).setWidth(((EditText) view).getLineHeight()
                                * Integer.valueOf(style.width));
                    } catch (NumberFormatException ignore) {
                    }
                } else if (view instanceof ImageButton) {
                    try {
                        // Image buttons are sized through the layout params and stretched with
                        // FIT_XY, so the image fills the requested box.
                        linearLayoutParams.width = GraphicsFactory.convertDipsToPixels(Integer
                                .valueOf(width));
                        ((ImageButton) view).setScaleType(ScaleType.FIT_XY);
                    } catch (NumberFormatException ignore) {
                    }
                } else if (view instanceof Button) {
                    // Buttons get their width set on the view itself rather than on the layout
                    // params.
                    try {
                        ((Button) view).setWidth(GraphicsFactory.convertDipsToPixels(Integer
                                .valueOf(width)));
                    } catch (NumberFormatException ignore) {
                    }
                } else {
                    try {
                        int pixelSize = Integer.parseInt(width);
                        linearLayoutParams.width = GraphicsFactory.convertDipsToPixels(pixelSize);
                    } catch (NumberFormatException ignore) {
                    }
                }
            }

            if (style.height != null) {
                String height = style.height;
                if (height.equals("FILL")) {
                    linearLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                    linearLayoutParams.weight = 1.0f;
                    applyParams = true;
                } else if (view instanceof ImageButton) {
                    try {
                        linearLayoutParams.height = GraphicsFactory.convertDipsToPixels(Integer
                                .valueOf(height));
                        ((ImageButton) view).setScaleType(ScaleType.FIT_XY);
                    } catch (NumberFormatException ignore) {
                    }
                } else if (view instanceof Button) {
                    try {
                        ((Button) view).setHeight(GraphicsFactory.convertDipsToPixels(Integer
                                .valueOf(height)));
                    } catch (NumberFormatException ignore) {
                    }
                } else {
                    try {
                        int pixelSize = Integer.parseInt(height);
                        linearLayoutParams.height = GraphicsFactory.convertDipsToPixels(pixelSize);
                    } catch (NumberFormatException ignore) {
                    }
                }
            }

            // With both alignments set, the two Gravity flags are OR-ed; for example, right and
            // bottom give RIGHT | BOTTOM. With only one set, only its flag is used.
            if (style.horizontalAlignment != null && style.verticalAlignment != null) {
                applyParams = true;
                linearLayoutParams.gravity = getGravity(style.horizontalAlignment)
                        | getGravity(style.verticalAlignment);
            }
            else if (style.horizontalAlignment != null) {
                applyParams = true;
                linearLayoutParams.gravity = getGravity(style.horizontalAlignment);
            }
            else if (style.verticalAlignment != null) {
                applyParams = true;
                linearLayoutParams.gravity = getGravity(style.verticalAlignment);
            }

            if (style.horizontalAlignment != null) {
                applyParams = true;
                // In a horizontal parent, the child's gravity cannot move it along the row. A
                // right- or centre-aligned view is therefore put inside a full-width vertical
                // holder, where its horizontal gravity does take effect.
                if (((LinearLayout) parent).getOrientation() == LinearLayout.HORIZONTAL) {
                    if (style.horizontalAlignment.value.equals(AlignmentValue.right)
                            || style.horizontalAlignment.value.equals(AlignmentValue.center)) {
                        LinearLayout holdingLayout = new LinearLayout(
                                ActivityRegistry.getCurrentInstance());
                        holdingLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        LinearLayout.LayoutParams holdingLayoutParams = (android.widget.LinearLayout.LayoutParams) holdingLayout
                                .getLayoutParams();
                        // The holder copies the view's gravity so that it also sits correctly in
                        // the parent, while the view keeps its own params inside the holder.
                        holdingLayoutParams.gravity = linearLayoutParams.gravity;
                        holdingLayout.setLayoutParams(holdingLayoutParams);
                        holdingLayout.setOrientation(LinearLayout.VERTICAL);
                        holdingLayout.addView(view);
                        wrapperView = holdingLayout;
                    }
                }
            }

            if (style.verticalAlignment != null) {
                applyParams = true;
                // This mirrors the horizontal case. A parent has a single orientation, so at most
                // one of the two wrapping blocks runs and wrapperView is set at most once.
                if (((LinearLayout) parent).getOrientation() == LinearLayout.VERTICAL) {
                    // Centre: a wrap-content horizontal holder, inside which the view's vertical
                    // gravity takes effect.
                    if (style.verticalAlignment.value.equals(AlignmentValue.center)) {
                        LinearLayout holdingLayout = new LinearLayout(
                                ActivityRegistry.getCurrentInstance());
                        holdingLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        LinearLayout.LayoutParams holdingLayoutParams = (android.widget.LinearLayout.LayoutParams) holdingLayout
                                .getLayoutParams();
                        holdingLayoutParams.gravity = linearLayoutParams.gravity;
                        holdingLayout.setLayoutParams(holdingLayoutParams);
                        holdingLayout.setOrientation(LinearLayout.HORIZONTAL);
                        holdingLayout.addView(view);
                        wrapperView = holdingLayout;
                    } else if (style.verticalAlignment.value.equals(AlignmentValue.bottom)) {
                        LinearLayout holdingLayout = new LinearLayout(
                                ActivityRegistry.getCurrentInstance());
                        holdingLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                linearLayoutParams.width, ViewGroup.LayoutParams.WRAP_CONTENT));
                        LinearLayout.LayoutParams holdingLayoutParams = (android.widget.LinearLayout.LayoutParams) holdingLayout
                                .getLayoutParams();
                        holdingLayoutParams.weight = linearLayoutParams.weight;
                        holdingLayoutParams.gravity = linearLayoutParams.gravity;
                        holdingLayout.setLayoutParams(holdingLayoutParams);
                        holdingLayout.setOrientation(LinearLayout.HORIZONTAL);
                        holdingLayout.addView(view);
                        wrapperView = holdingLayout;
                        linearLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                }
            }

            // Without a FILL size or an alignment, the view keeps whatever layout params it
            // already has.
            if (applyParams) {
                layoutParams = linearLayoutParams;
                view.setLayoutParams(layoutParams);
            }
        }
        else if (parent instanceof RelativeLayout) {
            // A relative parent honours only FILL sizes and horizontal centring; numeric sizes and
            // other alignments are not applied here, and the params are set on the view every
            // time.
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams = relativeLayoutParams;
            if (style.width != null) {
                if (style.width.equals("FILL")) {
                    relativeLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                }
            }
            if (style.height != null) {
                if (style.height.equals("FILL")) {
                    relativeLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                }
            }
            if (style.horizontalAlignment != null
                    && style.horizontalAlignment.value.equals(AlignmentValue.center)) {
                relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
                        RelativeLayout.TRUE);
            }
            view.setLayoutParams(layoutParams);
        }

        // Padding goes to the returned view, so a wrapped view's padding lands on its holder.
        if (wrapperView != null) {
            view = wrapperView;
        }

        applyPadding(view, style);

        return view;
    }

    /**
     * Each side named in the style replaces that side with its value converted from dips, and
     * unset sides keep the view's current padding. Returns true only when at least one side was
     * set, and false for a null style. A non-numeric padding string throws NumberFormatException,
     * which is not caught here.
     */
    public static boolean applyPadding(View view, Style style) {
        boolean addPadding = false;
        if (style != null) {
            Integer paddingLeft = view.getPaddingLeft();
            Integer paddingRight = view.getPaddingRight();
            Integer paddingTop = view.getPaddingTop();
            Integer paddingBottom = view.getPaddingBottom();
            if (style.paddingLeft != null) {
                addPadding = true;
                paddingLeft = GraphicsFactory.convertDipsToPixels(Integer.valueOf(Integer
                        .parseInt(style.paddingLeft)));
            }
            if (style.paddingRight != null) {
                addPadding = true;
                paddingRight = GraphicsFactory.convertDipsToPixels(Integer.valueOf(Integer
                        .parseInt(style.paddingRight)));
            }
            if (style.paddingTop != null) {
                addPadding = true;
                paddingTop = GraphicsFactory.convertDipsToPixels(Integer.valueOf(Integer
                        .parseInt(style.paddingTop)));
            }
            if (style.paddingBottom != null) {
                addPadding = true;
                paddingBottom = GraphicsFactory.convertDipsToPixels(Integer.valueOf(Integer
                        .parseInt(style.paddingBottom)));
            }
            if (addPadding) {
                view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }
        }
        return addPadding;
    }

    /**
     * Maps one alignment value to its Gravity constant, and any value not matched falls back to
     * LEFT. alignment must be non-null, since its value is read directly.
     */
    @SuppressLint("RtlHardcoded")
    private static int getGravity(Alignment alignment) {
        int gravity = Gravity.LEFT;
        if (alignment.value.equals(AlignmentValue.bottom)) {
            gravity = Gravity.BOTTOM;
        } else if (alignment.value.equals(AlignmentValue.top)) {
            gravity = Gravity.TOP;
        } else if (alignment.value.equals(AlignmentValue.center)) {
            gravity = Gravity.CENTER;
        } else if (alignment.value.equals(AlignmentValue.left)) {
            gravity = Gravity.LEFT;
        } else if (alignment.value.equals(AlignmentValue.right)) {
            gravity = Gravity.RIGHT;
        }
        return gravity;
    }

    /**
     * style must be non-null, and the order of steps matters. The view's current padding is copied
     * into its margins before setPadding overwrites it with the background paddings (0 for each
     * unset side), so the earlier spacing stays outside the drawn background. A second call would
     * copy the background paddings into the margins.
     */
    public static void setBackgroundFillAndStroke(View view, Style style) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        if (style.backgroundColor != null) {
            // Color.parseColor throws IllegalArgumentException for an unrecognised colour string,
            // and the border colour below behaves the same way.
            gradientDrawable.setColor(Color.parseColor(style.backgroundColor));
        }
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(
                    view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                    view.getPaddingBottom());
        }
        view.setPadding(
                style.bgPaddingLeft != null ? GraphicsFactory
                        .convertDipsToPixels(style.bgPaddingLeft) : 0,
                style.bgPaddingTop != null ? GraphicsFactory
                        .convertDipsToPixels(style.bgPaddingTop) : 0,
                style.bgPaddingRight != null ? GraphicsFactory
                        .convertDipsToPixels(style.bgPaddingRight) : 0,
                style.bgPaddingBottom != null ? GraphicsFactory
                        .convertDipsToPixels(style.bgPaddingBottom) : 0);
        if (style.cornerRadii != null) {
            gradientDrawable.setCornerRadius((float) GraphicsFactory.convertDipsToPixels(style.cornerRadii));
        }
        if (style.border != null) {
            // Without a border size the stroke is 1 pixel, used as is and not converted from dips;
            // without a border colour the stroke is black.
            gradientDrawable.setStroke(style.borderSize == null ? 1 : (int) GraphicsFactory
                    .convertDipsToPixels(style.borderSize), style.borderColor == null ? Color.BLACK
                    : Color.parseColor(style.borderColor));
        }
        AndroidVersionHelper.setBackgroundDrawable(view, gradientDrawable);
    }

}
