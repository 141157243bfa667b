/*
 * Renders a TabbedScreen as a vertical layout with a TabHost at the bottom; a title bar is added
 * above it when the screen has a title or title-bar buttons. Each tab's content is built only when
 * the TabHost asks for it. Unlike its parent, render returns the already built tree until destroy
 * clears it. The id of the tab last shown survives destroy, so a later render reopens that tab.
 */
package net.dorroria.ccps.obj.screen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.R;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ResourceFinder;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.obj.style.StylesWrapper;

public final class AndroidTabbedScreenRenderer extends AndroidScreenRenderer {

    /**
     * Root of this renderer's tree, kept apart from the parent class's private view; null until
     * render and after destroy.
     */
    private View view;
    /**
     * Tag of the tab to show on the next render; set from the first isDefault tab, then by each
     * tab change, and kept across destroy.
     */
    private String shownTabId;

    public AndroidTabbedScreenRenderer(TabbedScreen screen) {
        super(screen);
    }

    @Override
    public final View getView() {
        return this.view;
    }

    @Override
    public final View render(final StylesWrapper styles, Object parentView, Renderable parent, final RenderState renderState) {
        // A tree that is already built is returned as is; a new one is built only after destroy.
        if (this.view == null) {
            LinearLayout prerenderedScreen;
            // The parent render supplies the title bar only when there is a title or title-bar
            // buttons. Otherwise an empty vertical layout stands in, so no back button is shown
            // either.
            if ((screen.getTitle() != null && (screen.getTitle().getValue() != null))
                    || (screen.getTitleBar() != null && (screen.getTitleBar().buttons.size() > 0))) {
                prerenderedScreen = (LinearLayout) super.render(styles, parentView, parent, renderState);
            } else {
                prerenderedScreen = new LinearLayout(ActivityRegistry.getCurrentInstance());
                prerenderedScreen.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
                prerenderedScreen.setOrientation(LinearLayout.VERTICAL);
            }

            // The TabHost comes from the tab_cslt layout; setup must run before tabs are added to
            // a TabHost used outside a TabActivity.
            TabHost tabHost = (TabHost) ((LayoutInflater) ActivityRegistry.getCurrentInstance()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tab_cslt, null);
            tabHost.setup();

            for (final Tab tab : ((TabbedScreen) screen).getTabs()) {
                TabHost.TabSpec tabSpec = tabHost.newTabSpec(tab.id);

                // An image resource gives the indicator an icon beside the title; otherwise the
                // indicator shows the title text alone.
                if (tab.getImage() != null && (tab.getImage().getResource() != null)) {
                    tabSpec.setIndicator(tab.getTitle().getValue(), ResourceFinder.getDrawableFromResource(
                            tab,
                            tab.getImage().getResource(), true));
                } else {
                    tabSpec.setIndicator(tab.getTitle().getValue());
                }

                // Content is built when the TabHost first needs the tab. The title is removed
                // while the tab renders and restored afterwards, so the content is built without
                // it while the indicator keeps the text.
                tabSpec.setContent(new TabHost.TabContentFactory() {
                    @Override
                    public final View createTabContent(String tag) {
                        RelativeLayout tabView = new RelativeLayout(ActivityRegistry.getCurrentInstance());
                        tabView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

                        Text title = tab.getTitle();
                        tab.setTitle(null);
                        tabView.addView((View) tab.render(styles, tabView, screen, renderState));
                        tab.setTitle(title);
                        return tabView;
                    }
                });
                tabHost.addTab(tabSpec);
                // The first tab marked isDefault opens unless another tab was shown before.
                if (this.shownTabId == null && Boolean.TRUE.equals(tab.getIsDefault())) {
                    this.shownTabId = tab.id;
                }
            }
            // Registered after all tabs are added, so the TabHost selecting its first tab during
            // addTab does not overwrite a default tab chosen above.
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public final void onTabChanged(String tabId) {
                    shownTabId = tabId;
                }
            });

            // With no default tab and none shown before, the TabHost stays on its first tab.
            if (this.shownTabId != null) {
                tabHost.setCurrentTabByTag(this.shownTabId);
            }

            prerenderedScreen.addView(tabHost);
            this.view = prerenderedScreen;
        }

        return this.view;
    }

    @Override
    public final void destroy() {
        if (this.view != null) {
            for (Tab tab : ((TabbedScreen) screen).getTabs()) {
                tab.destroy();
            }
            ((ViewGroup) this.view).removeAllViews();
            this.view = null;
        }
    }

    @Override
    public final void reloadWidget() {
        // Do nothing
    }
}
