/*
 * Renders a swipe panel on Android as a vertical LinearLayout that holds a SwipeView of pages,
 * with a PageControl below it when paging is shown. renderView builds this hierarchy only while
 * view is null: it renders each widget into a page, applies the panel style, restores the saved
 * page and starts auto paging. destroy detaches the widget views, records the current page and
 * nulls view so the next render rebuilds, and reloadWidget uses this to rebuild in place.
 * _autoPage is run by the base class's repeating task and advances one page, wrapping to the
 * first.
 */
package net.dorroria.ccps.obj.panel.swipepanel;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.AndroidVersionHelper;
import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.Helper;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.graphics.AndroidBitmap;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.RefWidget;
import net.dorroria.ccps.obj.widget.Widget;

public final class AndroidSwipePanel extends SwipePanel {

    private View view;
    private PageControl pageControl;
    private SwipeView swipeView;

    @Override
    public Object getView() {
        return view;
    }

    @Override
    public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState state) {
        return renderView(styles, parentView, state);
    }

    /**
     * Once built, the cached view is returned unchanged; parentView is used only when layout
     * params come from the style.
     */
    private View renderView(StylesWrapper styles, Object parentView, RenderState state) {

        if (view == null) {

            view = new LinearLayout(ActivityRegistry.getCurrentInstance());
            ((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);

            swipeView = new SwipeView(ActivityRegistry.getCurrentInstance());
            LinearLayout.LayoutParams swipeViewLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            swipeViewLP.weight = 2f;
            ((LinearLayout) view).addView(swipeView, swipeViewLP);

            // The page control is created even when it is not added, because the swipe view,
            // _autoPage and destroy all read its page count or current page.
            pageControl = new PageControl(ActivityRegistry.getCurrentInstance());
            LinearLayout.LayoutParams pageControlLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pageControlLP.gravity = Gravity.CENTER;
            if (showPaging) {
                ((LinearLayout) view).addView(pageControl, pageControlLP);
            }

            // The on-load action runs before the display check, so it runs even when the panel is
            // not shown.
            handleOnLoadAction(state);

            if (shouldDisplay()) {

                if (isDynamic) {
                    // Dynamic widgets are wrapped and appended on each build; the base destroy
                    // clears the list for dynamic panels so a rebuild does not add them twice.
                    List<Widget> dynamicWidgets = handleDynamic(state);

                    if (dynamicWidgets != null) {
                        for (Widget e : dynamicWidgets) {
                            widgets.add(new RefWidget(e));
                        }
                    }
                }

                // loop through all the widgets
                List<RefWidget> widgs = getWidgets();
                if (widgs != null) {
                    for (RefWidget e : widgs) {
                        // Each widget renders with no parent view and this panel as its parent; a
                        // widget that gives no view adds no page.
                        View v = (View) e.getWidget().render(styles, null, this, state);
                        if (v != null) {
                            swipeView.addView(v);
                        }
                    }
                }

                // set the page control, page count etc
                swipeView.setPageControl(pageControl);

                // apply panel styling
                Style style = StyleRetriever.retrieveStyle(id, styleClass, styles);
                if (style != null) {

                    // The returned view replaces the field, so the background settings below and
                    // getView use that view.
                    view = Helper.applyLayoutParams(style, view, parentView);

                    if (style.backgroundColor != null) {
                        // Color.parseColor throws IllegalArgumentException for a color string it
                        // does not recognise.
                        view.setBackgroundColor(Color.parseColor(style.backgroundColor));
                    }

                    if (style.backgroundImage != null) {
                        // When the background image yields no bitmap, the panel simply gets no
                        // background image.
                        AndroidBitmap image = (AndroidBitmap) style.backgroundImage.getBitmap(null);
                        if (image != null) {
                            AndroidVersionHelper.setBackgroundDrawable(view, new BitmapDrawable(ActivityRegistry.getCurrentInstance().getResources(),
                                    image.getInnerBitmap()));
                        }
                    }
                }
            }

            // destroy saves the current page, so a rebuilt view opens on the page that was shown
            // before.
            if (currentPage != null) {
                swipeView.scrollToPage(currentPage);
            }

            // Scheduling happens only on the first build, since every later call returns early
            // with the cached view.
            autoPage();
        }
        return view;
    }


    @Override
    protected void _autoPage() {
        // With zero or one page nothing moves; with 3 pages and page 2 current, the target is (2 +
        // 1) % 3 = 0, back to the first page.
        if (pageControl.getPageCount() > 1) {

            // The local copy keeps the runnable on the swipe view that existed when it was
            // scheduled, even if a rebuild replaces the field before the UI thread runs it.
            final SwipeView swipeView = this.swipeView;
            final int page = (pageControl.getCurrentPage() + 1) % pageControl.getPageCount();

            ThreadDispatcher.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    swipeView.smoothScrollToPage(page);
                }

            });
        }
    }

    @Override
    public void destroy() {
        if (view != null) {
            // The page is saved before the view is dropped, so the next renderView can scroll back
            // to it.
            currentPage = pageControl.getCurrentPage();

            if (widgets != null && widgets.size() > 0) {
                for (RefWidget e : widgets) {
                    View widgetView = (View) e.getWidget().getView();
                    // Widget views are detached from their old parent so they can be added to a
                    // new swipe view when the panel renders again.
                    if (widgetView != null && widgetView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) widgetView.getParent()).removeView(widgetView);
                    }
                }
            }

            // Clearing view is what makes the next renderView build a new hierarchy.
            view = null;

            // Base cleanup runs only when a view was built, so calling destroy twice does not
            // repeat it.
            super.destroy();
        }
    }

    @Override
    protected void reloadWidget() {
        if (view != null) {

            ViewGroup v = (ViewGroup) view.getParent();

            if (v != null) {

                // Finds this panel's slot among its parent's children; if it is not found, the
                // panel is left as it is.
                int myIndex = -1;
                for (int i = 0; i < v.getChildCount(); i++) {
                    if (v.getChildAt(i).equals(view)) {
                        myIndex = i;
                        break;
                    }
                }

                if (myIndex >= 0) {
                    // Remove, destroy, rebuild and reinsert at the same index, so the new view
                    // takes the old one's place in sibling order; the rebuild uses the app styles
                    // and RenderState.NEW.
                    v.removeViewAt(myIndex);
                    destroy();
                    renderView(AppContext.getStyles(), null, RenderState.NEW);
                    v.addView(view, myIndex);
                }
            }

        }
    }

}
