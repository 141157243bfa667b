/*
 * Builds the Android view for a list group: a vertical bordered layout with an optional styled
 * header, followed by each displayable item's view, in normal or reversed order and optionally
 * capped. The view is built once and then cached. destroy releases it along with the items' views,
 * and reload swaps a freshly rendered view into the same slot of the parent remembered from the
 * first build. Item renderables that support dragging receive the group's drag controller before
 * they render.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.R;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.drag.DragController;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.Widget;

public class AndroidListGroupRenderable extends ListGroupRenderable implements HasDragController {

    /**
     * The cached group view; renderWithLimit builds it only while this is null.
     */
    private LinearLayout listGroupView;
    protected ListGroup listGroup;

    private DragController dragController;

    public AndroidListGroupRenderable(ListGroup listGroup) {
        this.listGroup = listGroup;
    }

    @Override
    public final void setDragController(DragController dragController) {
        this.dragController = dragController;
    }

    @Override
    public final Object getView() {
        return listGroupView;
    }

    /**
     * The parent, styles and parent renderable from the first build, kept so that reload can
     * render again into the same place.
     */
    ViewGroup curParentViewGroup;
    StylesWrapper curStyles;
    Renderable curParentRenderable;

    /**
     * Does nothing before the first render, or when the cached view is not a child of the
     * remembered parent. The removal, destroy and re-render run on the UI thread with
     * RenderState.NEW; if the new render returns null, the group is left out of the parent.
     */
    @Override
    public void reload() {
        if (curParentViewGroup != null) {
            int myIndex = -1;
            for (int i = 0; i < curParentViewGroup.getChildCount(); i++) {
                if (curParentViewGroup.getChildAt(i).equals(listGroupView)) {
                    myIndex = i;
                    break;
                }
            }
            if (myIndex >= 0) {
                final int index = myIndex;
                ThreadDispatcher.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        curParentViewGroup.removeViewAt(index);
                        destroy(); // Destroy old view
                        View listView = render(curStyles, curParentViewGroup, curParentRenderable, RenderState.NEW);
                        if (listView != null) {
                            curParentViewGroup.addView(listView, index);
                        }
                    }
                });
            }
        }
    }

    @Override
    public LinearLayout render(StylesWrapper styles, Object parent, Renderable renderable, RenderState renderState) {

        return renderGroup(styles, parent, renderable, renderState, false);

    }

    /**
     * renderEmptyGroups decides whether a group with no displayed items still returns its view
     * instead of null.
     */
    @Override
    public final Object render(StylesWrapper styles, Object parent, Renderable renderable, RenderState renderState, boolean renderEmptyGroups) {

        return renderGroup(styles, parent, renderable, renderState, renderEmptyGroups);

    }

    private LinearLayout renderGroup(StylesWrapper styles, Object parent, Renderable renderable,
                                     RenderState renderState, boolean renderEmptyGroups) {
        return renderWithLimit(styles, parent, renderable, renderState, null, renderEmptyGroups);
    }

    /**
     * A null renderLimit means no cap. Returns null when no item was displayed and empty groups
     * are not requested.
     */
    protected final LinearLayout renderWithLimit(StylesWrapper styles, Object parent, Renderable renderable,
                                                 RenderState renderState, Integer renderLimit, boolean renderEmptyGroups) {
        listGroup.setParent(renderable);

        if (listGroupView == null) {
            curParentViewGroup = (ViewGroup) parent;
            curStyles = styles;
            curParentRenderable = renderable;

            listGroupView = new LinearLayout(ActivityRegistry.getCurrentInstance());

            Style listStyle = AppContext.getCurrentSkin().getStyle(SkinStyles.LISTITEM);
            Style listGroupStyle = StyleRetriever.retrieveStyle(listGroup.id, listGroup.styleClass, styles);

            // When the group's style has no border, the panel border drawable is used. Its
            // DST_OVER filter paints the list item background color, or black, beneath the
            // drawable's own pixels.
            if (listGroupStyle == null || listGroupStyle.border == null) {
                listGroupView.setBackgroundResource(R.drawable.panel_border);

                if (listStyle != null && listStyle.backgroundColor != null) {
                    listGroupView.getBackground().setColorFilter(Color.parseColor(listStyle.backgroundColor),
                            PorterDuff.Mode.DST_OVER);
                } else {
                    listGroupView.getBackground().setColorFilter(android.graphics.Color.BLACK, PorterDuff.Mode.DST_OVER);
                }
            }

            listGroupView.setOrientation(LinearLayout.VERTICAL);

            // Called only on the first build, before the header and items are created.
            listGroup.handleOnLoadAction(renderState);

            if (listGroup.getName() != null) {
                TextView groupHeaderTextView = new TextView(ActivityRegistry.getCurrentInstance(), null,
                        android.R.attr.listSeparatorTextViewStyle);
                groupHeaderTextView.setPadding(GraphicsFactory.convertDipsToPixels(5),
                        GraphicsFactory.convertDipsToPixels(2), 0, GraphicsFactory.convertDipsToPixels(2));
                String itemText = listGroup.getName().getValue(listGroup);
                // A null or empty name value produces no header at all.
                if (itemText != null && itemText.length() > 0) {

                    String widgetId = listGroup.id;
                    Style listGroupTitleStyle = AppContext.getCurrentSkin().getStyle(SkinStyles.LISTGROUP_TITLEBAR);
                    Style scriptStyle = StyleRetriever.retrieveStyle(widgetId, null, styles);

                    Style finalStyle = new Style();
                    // Merge styles here, use the skin defined style first then merge with any changes made by
                    // the user in the application code
                    if (listGroupTitleStyle != null) {
                        StyleRetriever.mergeStyles(finalStyle, listGroupTitleStyle);
                        if (scriptStyle != null) {
                            StyleRetriever.mergeStyles(finalStyle, scriptStyle);
                        }
                    } else {
                        // Without a skin title style, the script style is used as it is, which may
                        // be null.
                        finalStyle = scriptStyle;
                    }

                    if (finalStyle != null) {
                        if (finalStyle.backgroundColor != null) {
                            groupHeaderTextView.setBackgroundColor(Color.parseColor(finalStyle.backgroundColor));
                        }

                        if (finalStyle.textColor != null) {
                            groupHeaderTextView.setTextColor(Color.parseColor(finalStyle.textColor));
                        }

                        if (finalStyle.font != null) {
                            // TextView.setTextSize with a single argument takes scaled pixels.
                            groupHeaderTextView.setTextSize(finalStyle.font.size.intValue());
                        }
                    }

                    groupHeaderTextView.setText(itemText);

                    listGroupView.addView(groupHeaderTextView);
                }
            }

            // If there is dynamic data, we need to generate the list group items
            // on the fly
            if (listGroup.isDynamic()) {
                List<Widget> widgetList = listGroup.handleDynamic(renderState);
                if (widgetList != null) {
                    List<ListItem> listItemList = new ArrayList<ListItem>();
                    for (Widget widget : widgetList) {
                        ListItem item = (ListItem) widget;
                        item.setListGroup(listGroup);
                        listItemList.add(item);
                    }
                    listGroup.setListItems(listItemList);
                }
            }

            boolean renderedItem = false;

            int curRenderCount = 0;

            List<ListItem> listItems = listGroup.getListItems();
            if (listItems != null && listItems.size() > 0) {
                for (int i = 0; i < listItems.size(); i++) {
                    ListItem listItem;
                    // Reverse order reads from the end: with 3 items, i = 0 picks index 2.
                    if (listGroup.isReverseOrder()) {
                        listItem = listItems.get(listItems.size() - (i + 1));
                    } else {
                        listItem = listItems.get(i);
                    }
                    listItem.setEditing(listGroup.isEditing());

                    Renderable renderObject = listItem.getRenderable();
                    if (renderObject instanceof HasDragController) {
                        ((HasDragController) renderObject).setDragController(dragController);
                    }

                    // The cap counts items considered, including ones that do not display. With a
                    // limit of 2 and items hidden, A, B, only A is shown. The item that hits the
                    // cap has already received the drag controller.
                    if (renderLimit != null && curRenderCount >= renderLimit) {
                        break;
                    }

                    if (listItem.shouldDisplay()) {
                        listGroupView.addView((View) listItem.render(styles, listGroupView, listGroup, renderState));
                        renderedItem = true;
                    }
                    curRenderCount++;

                }
            }

            if (!renderedItem && !renderEmptyGroups) {
                return null;
            } else {
                // Both dimensions match the parent, with a 2 dip margin on every side.
                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                viewParams.setMargins(GraphicsFactory.convertDipsToPixels(2), GraphicsFactory.convertDipsToPixels(2),
                        GraphicsFactory.convertDipsToPixels(2), GraphicsFactory.convertDipsToPixels(2));
                listGroupView.setLayoutParams(viewParams);
            }
        }
        return listGroupView;
    }

    /**
     * Destroys every item first, then drops the cached view so the next render builds a new one;
     * the remembered parent stays set for reload.
     */
    @Override
    public final void destroy() {
        if (listGroup.getListItems() != null && listGroup.getListItems().size() > 0) {
            for (ListItem listItem : listGroup.getListItems()) {
                listItem.destroy();
            }
        }
        listGroupView = null;
    }

    @Override
    public final void addToRenderableObject(Object parent, Object child) {
        ((LinearLayout) parent).addView((View) child);
    }

}
