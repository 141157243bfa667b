/*
 * Pages its children horizontally inside a scroll view: added views go into one inner row, each
 * page is stretched to the pager's width when measured, and scrolling snaps to a page when the
 * finger lifts. The current page index is kept here and mirrored to an optional PageControl
 * whenever it changes or the page count grows.
 */
package net.dorroria.ccps.obj.panel.swipepanel;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontal pager: each added view is one page as wide as this view. A swipe of more than an
 * eighth of the width moves one page; the page control shows the current page.
 */
public class SwipeView extends HorizontalScrollView {

    private final LinearLayout pages;
    private PageControl pageControl;
    private int currentPage;

    public SwipeView(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.HORIZONTAL);
        // Calls the superclass addView because this class's one-argument addView redirects
        // children into the inner row; the row wraps its content so it can be several pages wide.
        super.addView(pages, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void addView(View child) {
        pages.addView(child, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // A page control attached later gets the count from setPageControl instead.
        if (pageControl != null) {
            pageControl.setPageCount(pages.getChildCount());
        }
    }

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
        pageControl.setPageCount(pages.getChildCount());
        pageControl.setCurrentPage(currentPage);
    }

    public void scrollToPage(int page) {
        setCurrentPage(page);
        // Page p starts at x = p * width, e.g. page 2 of an 800-pixel pager at 1600.
        scrollTo(page * getWidth(), 0);
    }

    public void smoothScrollToPage(int page) {
        setCurrentPage(page);
        smoothScrollTo(page * getWidth(), 0);
    }

    private void setCurrentPage(int page) {
        currentPage = page;
        if (pageControl != null) {
            pageControl.setCurrentPage(page);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every page takes the full width of the pager.
        int pageWidth = MeasureSpec.getSize(widthMeasureSpec);
        for (int i = 0; i < pages.getChildCount(); i++) {
            pages.getChildAt(i).getLayoutParams().width = pageWidth;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // After a size change the old scroll offset no longer lines up with a page, so the view is
        // moved back to the start of the current page.
        if (changed) {
            scrollTo(currentPage * getWidth(), 0);
        }
    }

    @Override
    public void fling(int velocityX) {
        // Pages snap on finger up instead.
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        // Example: width 800, currentPage 1 and scrollX 920 give offset 120, more than 100, so the
        // target is page 2. The target is clamped to the pages present; with no pages, min gives
        // -1 and max raises it to 0. Nothing snaps before the view has a width.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getWidth() > 0) {
            int offset = getScrollX() - currentPage * getWidth();
            int page = currentPage;
            if (offset > getWidth() / 8) {
                page++;
            } else if (offset < -getWidth() / 8) {
                page--;
            }
            smoothScrollToPage(Math.max(0, Math.min(page, pages.getChildCount() - 1)));
        }
        return handled;
    }
}
