/*
 * Renders a list item that embeds another widget as a single Android row, placing the base
 * list-item view on the left and the widget's own view next to it in a horizontal LinearLayout.
 * render builds that row once and caches it in linearLayout, and later calls return the cached
 * view until destroy clears it. When the item has an OnPress action, the row is wrapped in a
 * clickable container with a ">" accessory, and the cached field then points to that container.
 * Embedded ListPanel or ListGroup widgets get no right padding and no indentation, so nested lists
 * line up with their parent.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.AndroidVersionHelper;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.SelectedColorDrawable;

public final class AndroidWidgetListItemRenderable
        extends AndroidListItemRenderable
        implements WidgetListItemRenderable {

    /**
     * Outermost view of the row, or null before the first render and after destroy; once rendered
     * it is either the plain row or the clickable wrapper built around it.
     */
    private LinearLayout linearLayout;

    public AndroidWidgetListItemRenderable(ListItem listItem) {
        super(listItem);
    }

    @Override
    public final LinearLayout getView() {
        return linearLayout;
    }

    @Override
    protected final boolean shouldIndent() {
        // Only an embedded ListPanel or ListGroup turns indentation off; a null widget fails both
        // instanceof checks, so it is still indented.
        return !(
                ((WidgetListItem) listItem).getWidget() instanceof ListPanel ||
                        ((WidgetListItem) listItem).getWidget() instanceof ListGroup
        );
    }

    @Override
    public final Object render(StylesWrapper stylesWrapper, Object listItemRenderer, Renderable parent, RenderState renderState) {
        ((WidgetListItem) listItem).setParent(parent);
        // Everything inside this block runs only on the first render after construction or
        // destroy; later calls reuse the built views.
        if (linearLayout == null) {
            // Dynamic data is pushed to the widget before it renders, and only when both the
            // widget and the data are present.
            if (((WidgetListItem) listItem).getWidget() != null && ((WidgetListItem) listItem).getDynamicData() != null) {
                ((WidgetListItem) listItem).getWidget().setDynamicData(((WidgetListItem) listItem).getDynamicData());
            }
            linearLayout = new LinearLayout(ActivityRegistry.getCurrentInstance());
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Same test as shouldIndent: only widgets that are not nested lists get a 10dp gap on
            // the right.
            if (
                    !(((WidgetListItem) listItem).getWidget() instanceof ListPanel) &&
                            !(((WidgetListItem) listItem).getWidget() instanceof ListGroup)
            ) {
                linearLayout.setPadding(0, 0, GraphicsFactory.convertDipsToPixels(10), 0);
            }
            LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mainLayoutParams.gravity = Gravity.CENTER;
            // The base class's inner view is added first so it sits to the left of the widget's
            // view.
            LinearLayout listItemInnerView = super.render(stylesWrapper, parent, false, renderState);
            linearLayout.addView(listItemInnerView, mainLayoutParams);
            // The widget renders into linearLayout as its parent view and receives this item; a
            // null result leaves the row holding only the inner view.
            View view = (View) ((WidgetListItem) listItem).getWidget().render(stylesWrapper, linearLayout, (WidgetListItem) listItem, renderState);
            if (view != null) {
                LinearLayout.LayoutParams layoutParams;
                // A nested ListGroup is stretched to full width with zero margins; other widgets
                // keep any width and height already set on their view, or get full width and
                // wrapped height when none are set.
                if (((WidgetListItem) listItem).getWidget() instanceof ListGroup) {
                    layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, 0, 0, 0);
                } else {
                    ViewGroup.LayoutParams l = view.getLayoutParams();
                    if (l != null) {
                        layoutParams = new LinearLayout.LayoutParams(l.width, l.height);
                    } else {
                        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    }
                }
                layoutParams.gravity = Gravity.CENTER;
                linearLayout.addView(view, layoutParams);
            }
            // With an OnPress action the row is wrapped in a clickable container that has the
            // system list selector background and its own 10dp right padding. A click calls
            // handleOnPressAction, which runs OnEdit while editing and OnPress otherwise.
            if (ListItem.findOnPressAction(listItem) != null) {
                LinearLayout container = new LinearLayout(ActivityRegistry.getCurrentInstance());
                container.setOrientation(LinearLayout.HORIZONTAL);
                container.setClickable(true);
                container.setBackgroundResource(android.R.drawable.list_selector_background);
                container.setPadding(0, 0, GraphicsFactory.convertDipsToPixels(10), 0);
                container.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((WidgetListItem) listItem).handleOnPressAction((WidgetListItem) listItem);
                            }
                        }
                );
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Weight 1 lets the row take all remaining width, so the arrow keeps only its own
                // width at the right edge.
                rowParams.weight = 1;
                container.addView(linearLayout, rowParams);

                // Add a ">" to indicate there's a hidden action
                TextView rightAccessory;
                // The arrow's text size follows the item: small text appearance for compact items,
                // large otherwise.
                if (((WidgetListItem) listItem).isCompact()) {
                    rightAccessory = new TextView(
                            ActivityRegistry.getCurrentInstance(),
                            null,
                            android.R.attr.textAppearanceSmall);
                } else {
                    rightAccessory = new TextView(
                            ActivityRegistry.getCurrentInstance(),
                            null,
                            android.R.attr.textAppearanceLarge);
                }
                rightAccessory.setPadding(GraphicsFactory.convertDipsToPixels(5), 0, 0, 0);
                rightAccessory.setGravity(Gravity.CENTER);
                rightAccessory.setText(">");
                container.addView(rightAccessory, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                // From here on getView and later renders return the wrapper rather than the inner
                // row.
                linearLayout = container;
            }
            // The selection drawable goes on whichever view is outermost, wrapper or plain row.
            AndroidVersionHelper.setBackgroundDrawable(
                    linearLayout,
                    new SelectedColorDrawable());
        }
        return linearLayout;
    }

    @Override
    public final void destroy() {
        // The base class is torn down first, then the cache is cleared so the next render rebuilds
        // the row, and finally the embedded widget is destroyed.
        super.destroy();
        linearLayout = null;
        ((WidgetListItem) listItem).getWidget().destroy();
    }
}
