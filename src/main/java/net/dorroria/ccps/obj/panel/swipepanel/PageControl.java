/*
 * Shows one small round dot per page and colours the current page's dot differently from the rest.
 * SwipeView in the same package drives it through the package-private setters, which leave the
 * count and the current page consistent in either order because both redraw the dots.
 */
package net.dorroria.ccps.obj.panel.swipepanel;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.widget.LinearLayout;

import net.dorroria.ccps.graphics.GraphicsFactory;

/**
 * Row of dots, one per page of a SwipeView; the current page's dot is dark.
 */
public class PageControl extends LinearLayout {

    private int pageCount;
    private int currentPage;

    public PageControl(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        removeAllViews();
        // Each dot is 8 dip square with half that as margin on every side, so neighbouring dots
        // sit 8 dip apart.
        int size = GraphicsFactory.convertDipsToPixels(8);
        for (int i = 0; i < pageCount; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(size / 2, size / 2, size / 2, size / 2);
            addView(new View(getContext()), lp);
        }
        updateDots();
    }

    void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        updateDots();
    }

    /**
     * Gives every child a fresh oval drawable; a currentPage outside 0 to pageCount − 1 leaves no
     * dot marked.
     */
    private void updateDots() {
        for (int i = 0; i < getChildCount(); i++) {
            ShapeDrawable dot = new ShapeDrawable(new OvalShape());
            dot.getPaint().setColor(i == currentPage ? 0xFF404040 : 0xFFB0B0B0);
            getChildAt(i).setBackground(dot);
        }
    }
}
