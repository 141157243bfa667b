/*
 * Builds and manages the Android view tree for a Screen. If the screen needs no back button,
 * title, title-bar buttons or bar buttons, render returns the panel's own view as the root.
 * Otherwise it builds a vertical LinearLayout holding a title bar, the panel and the button bar.
 * Either root may then be wrapped in a background-image layout. The result is kept in the view
 * field, which destroy, reloadWidget and hide all work from, and render destroys any earlier tree
 * before building a new one. The nested ScreenFragment ties this lifecycle to an Android Fragment,
 * rendering in onCreateView and tearing down in onDestroyView.
 */
package net.dorroria.ccps.obj.screen;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.BuildConfiguration;
import net.dorroria.ccps.CCPSActivity;
import net.dorroria.ccps.NavigationHandler;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.AndroidButton;
import net.dorroria.ccps.obj.widget.Button;
import net.dorroria.ccps.obj.widget.buttonbar.ButtonBar;
import net.dorroria.ccps.script.AndroidDeviceCapabilities;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.widget.CSLTLinearLayout;

public class AndroidScreenRenderer extends ScreenRenderer {

    /**
     * Shared logger; only the layout dump in debugLayoutSettings writes through it, at error
     * level.
     */
    private static final Logger LOG = LoggerFactory.IMPL;
    /**
     * Root of the most recent render, or null before any render and after destroy; when a
     * background image applies it holds the wrapper rather than the inner layout.
     */
    private View view;
    /**
     * Renderable passed to the last render; when it is non-null, reloadWidget hands the reload to
     * it instead of rebuilding this view in place.
     */
    private Renderable parent;
    // Colors for debugging
    private int[] availableColors = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFF000000, 0xFF00FFFF};
    /**
     * Index into availableColors of the last color used. It starts at -1 so the first ViewGroup
     * painted gets index 0, wraps back to 0 after the sixth, and carries over from one render to
     * the next.
     */
    private int lastColor = -1;

    /**
     * Installs a default back action that forwards to the current activity's onBackPressed, so the
     * title-bar back button behaves like the device back key until the screen's action is
     * replaced.
     */
    public AndroidScreenRenderer(Screen screen) {
        super(screen);
        screen.setBackButtonAction(new ScreenType.BackButtonAction() {
            @Override
            public final void backButtonPressed() {
                ActivityRegistry.getCurrentInstance().onBackPressed();
            }
        });
    }

    @Override
    public View getView() {
        return view;
    }

    /**
     * Runs the screen's onLoad handling before anything is built, then decides between the bare
     * panel and the full layout, applies background styling and optional debug output, and returns
     * the root it stored in view.
     */
    @Override
    public View render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        // Re-rendering first tears down the previous tree through destroy, which also destroys the
        // panel, title-bar buttons and, where this screen holds it, the button bar.
        if (view != null) {
            destroy();
        }
        this.parent = parent;

        screen.handleOnLoadAction(renderState);
        // The back button appears only when navigation reports a back step for this screen id and
        // a back action is set; the default action from the constructor counts.
        boolean showBackButton = NavigationHandler.getInstance().isNavigationBackNeeded(screen.id)
                && screen.getBackButtonAction() != null;

        // With no back button, no title text, no title-bar buttons and no bar buttons there is no
        // chrome to build, so the panel's view itself becomes the root, rendered with this screen
        // as its parent.
        if (!showBackButton
                && (screen.getTitle() == null || screen.getTitle().getValue() == null)
                && (screen.getTitleBar() == null || screen.getTitleBar().buttons.size() <= 0)
                && (screen.getButtonBar() == null || screen.getButtonBar().barButtons == null || screen.getButtonBar().barButtons.size() <= 0)) {
            View panelView = (View) screen.getPanel().render(styles, parentView, screen, renderState);
            view = panelView;
        } else {
            // Define layout contents
            LinearLayout layout = new LinearLayout(ActivityRegistry.getCurrentInstance());
            // The root fills its container in both directions; children stack top to bottom as
            // title bar, then panel and button bar in a device-dependent order.
            layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            layout.setOrientation(LinearLayout.VERTICAL);

            // If there is any content for the title bar, then add if to the layout
            if (showBackButton || (screen.getTitle() != null && screen.getTitle().getValue() != null)
                    || (screen.getTitleBar() != null && screen.getTitleBar().buttons.size() > 0)) {

                // A RelativeLayout lets the back button sit at the left, the title be centered,
                // and the buttons row be aligned to the right edge of the same bar.
                RelativeLayout titleBar = new RelativeLayout(ActivityRegistry.getCurrentInstance());
                titleBar.setBackgroundResource(android.R.drawable.title_bar);
                titleBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));

                // A skin background color, when given, replaces the platform title_bar drawable
                // set just above.
                Style titleBarStyle = AppContext.getCurrentSkin().getStyle(SkinStyles.SCREEN_TITLEBAR);
                if (titleBarStyle != null && titleBarStyle.backgroundColor != null) {
                    titleBar.setBackgroundColor(Color.parseColor(titleBarStyle.backgroundColor));
                }

                // Apply title bar styles
                Style style = StyleRetriever.retrieveStyle(null, screen.getTitleStyleClass(), styles);
                // The title style class only contributes a minimum height, converted from dips to
                // pixels.
                if (style != null) {
                    titleBar.setMinimumHeight(GraphicsFactory.convertDipsToPixels(style.minHeight));
                }

                // Add a back button to the title bar if necessary
                if (showBackButton) {
                    // The skin's darkButtons flag picks which of the two back icons is loaded.
                    ImageButton backButton = AndroidButton.createImageButton(new Image(new Resource(
                            AppContext.getCurrentSkin().darkButtons ? "back_up_dark.png" : "back_up.png")),
                            null);
                    // The action is looked up at click time, so an action set on the screen after
                    // rendering is the one that runs.
                    backButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            screen.getBackButtonAction().backButtonPressed();
                        }
                    });

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    titleBar.addView(backButton, params);
                }

                // Add a title control
                if (screen.getTitle() != null && screen.getTitle().getValue() != null) {
                    TextView title = new TextView(ActivityRegistry.getCurrentInstance());
                    title.setLines(1);
                    title.setText(screen.getTitle().getValue());
                    title.setTextAppearance(ActivityRegistry.getCurrentInstance(), android.R.style.TextAppearance_WindowTitle);

                    // Only the skin's text color is applied on top of the platform window-title
                    // text appearance.
                    if (titleBarStyle != null && titleBarStyle.textColor != null) {
                        title.setTextColor(Color.parseColor(titleBarStyle.textColor));
                    }

                    // Center the title depending on the back button style
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    // With isUglyBackButtonEnabled the title is centered across the whole bar;
                    // otherwise it is centered only vertically and stays at the bar's left edge.
                    if (NavigationHandler.isUglyBackButtonEnabled) {
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    } else {
                        params.addRule(RelativeLayout.CENTER_VERTICAL);
                    }
                    titleBar.addView(title, params);
                }

                // Add all buttons from the title bar
                LinearLayout buttons = new LinearLayout(ActivityRegistry.getCurrentInstance());
                // Horizontal row that holds the title-bar buttons, placed by lp at the bar's right
                // edge.
                buttons.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
                buttons.setOrientation(LinearLayout.HORIZONTAL);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                TitleBar titleBarImpl = screen.getTitleBar();
                if (titleBarImpl != null) {
                    for (Button button : titleBarImpl.buttons) {
                        // Only buttons whose shouldDisplay holds are rendered. Each rendered view
                        // is detached from any earlier parent first, because addView rejects a
                        // view that already has one.
                        if (button.shouldDisplay()) {
                            View v = (View) button.render(styles, buttons, parent, renderState);
                            if (v.getParent() != null && v.getParent() instanceof ViewGroup) {
                                ((ViewGroup) v.getParent()).removeView(v);
                            }
                            buttons.addView(v);
                        }
                    }
                }

                // The buttons row is added even when it is empty, so every title bar built here
                // carries it.
                titleBar.addView(buttons, lp);
                layout.addView(titleBar);
            }

            // Add the screen content (i.e. Panel)
            if (AndroidDeviceCapabilities.isPhone()) {
                addPanel(layout, styles, renderState);
                addButtonBar(layout, styles, renderState);
            } else {
                addButtonBar(layout, styles, renderState);
                addPanel(layout, styles, renderState);
            }

            view = layout;
        }

        // A background image from the screen's own style wraps the whole root in a
        // CSLTLinearLayout. Without one, only a skin background color, looked up by this
        // renderer's class, is set on the root.
        Style style = StyleRetriever.retrieveStyle(screen.id, screen.styleClass, styles);

        if (style != null && style.backgroundImage != null) {
            CSLTLinearLayout csltLinearLayout = new CSLTLinearLayout(ActivityRegistry.getCurrentInstance());
            csltLinearLayout.setBackgroundImage(style.backgroundImage);
            csltLinearLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view = csltLinearLayout;
        } else {
            Style screenStyle = AppContext.getCurrentSkin().getStyle(
                    SkinStyles.fromClass(this.getClass()));
            if (screenStyle != null && screenStyle.backgroundColor != null) {
                view.setBackgroundColor(Color.parseColor(screenStyle.backgroundColor));
            }
        }

        // Debug builds log the layout tree on every render; DEBUG_COLORS additionally repaints
        // every ViewGroup.
        if (BuildConfiguration.DEBUG) {
            if (BuildConfiguration.DEBUG_COLORS) {
                setDebugColors(view);
            }
            debugLayoutSettings(view, "");
        }

        return this.view;
    }

    /**
     * Adds the button bar only when it has at least one bar button. It then applies the static
     * visibility flag that all screens share, so a bar hidden on one screen is added hidden on the
     * next.
     */
    private void addButtonBar(LinearLayout layout, StylesWrapper styles, RenderState renderState) {
        if (this.screen.getButtonBar() != null
                && this.screen.getButtonBar().barButtons != null
                && this.screen.getButtonBar().barButtons.size() > 0) {
            View renderedButtonBar = (View) this.screen.getButtonBar().render(styles, layout, this.screen, renderState);
            // A bar shared through ButtonBarRef is still held by the screen that rendered it last.
            if (renderedButtonBar.getParent() instanceof ViewGroup) {
                ((ViewGroup) renderedButtonBar.getParent()).removeView(renderedButtonBar);
            }
            layout.addView(renderedButtonBar);
            // Whether we should make the button bar visible depends on this static setting.
            this.setButtonBarVisible(Screen.isButtonBarVisible());
        }
    }

    /**
     * A null panel adds nothing, leaving the layout with just the title bar and button bar.
     */
    private void addPanel(LinearLayout layout, StylesWrapper styles, RenderState renderState) {
        if (screen.getPanel() != null) {
            View renderedPanel = (View) screen.getPanel().render(styles, layout, screen, renderState);
            layout.addView(renderedPanel);
        }
    }

    /**
     * Paints every ViewGroup depth-first with the next entry of availableColors in turn; leaf
     * views keep their backgrounds. For example, the root layout, its title bar and the title
     * bar's buttons row take indexes 0, 1 and 2.
     */
    private void setDebugColors(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            lastColor++;
            if (lastColor >= availableColors.length) {
                lastColor = 0;
            }
            vg.setBackgroundColor(availableColors[lastColor]);
            for (int i = 0; i < vg.getChildCount(); i++) {
                setDebugColors(vg.getChildAt(i));
            }
        } else {
            return;
        }
    }

    /**
     * Logs one line per view, indented two more spaces for each depth level. Each line gives the
     * class name, orientation for LinearLayouts, quoted single-line text for TextViews, and height
     * and width when layout params exist. Gravity and weight are added when a LinearLayout's
     * params are LinearLayout params.
     */
    private void debugLayoutSettings(View view, String indent) {
        StringBuilder layoutDebugBuilder = new StringBuilder();
        layoutDebugBuilder.append(indent + view.getClass().getSimpleName());
        if (view instanceof LinearLayout) {
            layoutDebugBuilder.append("-" + ((((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL) ? "Horizontal" : "Vertical"));
        }

        if (view instanceof TextView) {
            TextView textview = ((TextView) view);
            layoutDebugBuilder.append("(\"" + textview.getText().toString().replace("\n", " ") + "\")");
        }

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null) {
            layoutDebugBuilder.append(" Height: " + getSize(layoutParams.height) + "  Width: " + getSize(layoutParams.width));
        }

        if (view instanceof LinearLayout && view.getLayoutParams() != null
                && (view.getLayoutParams() instanceof LinearLayout.LayoutParams)) {

            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();

            // Gravity values other than the five named ones, such as combined flags, print as
            // their raw integer.
            String gravity = "" + linearLayoutParams.gravity;
            if (linearLayoutParams.gravity == Gravity.BOTTOM) {
                gravity = "Bottom";
            } else if (linearLayoutParams.gravity == Gravity.TOP) {
                gravity = "Top";
            } else if (linearLayoutParams.gravity == Gravity.CENTER) {
                gravity = "Center";
            } else if (linearLayoutParams.gravity == Gravity.START) {
                gravity = "Left";
            } else if (linearLayoutParams.gravity == Gravity.END) {
                gravity = "Right";
            }

            layoutDebugBuilder.append(" Gravity: " + gravity + "  Weight: " + linearLayoutParams.weight);
        }

        // Every line is reported under Screen.class.
        LOG.error(Screen.class, layoutDebugBuilder.toString());
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                debugLayoutSettings(vg.getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * FILL_PARENT and WRAP_CONTENT are sentinel values printed as FILL and WRAP; any other value
     * prints as its pixel size, so 48 becomes "48".
     */
    private static String getSize(int size) {
        return size == LayoutParams.FILL_PARENT ? "FILL" : (size == LayoutParams.WRAP_CONTENT ? "WRAP" : Integer.toString(size));
    }

    /**
     * Returns at once when nothing is rendered, so a second call does nothing.
     */
    @Override
    public void destroy() {
        if (this.view != null) {
            if (screen.getPanel() != null) {
                screen.getPanel().destroy();
            }
            TitleBar titleBarImpl = screen.getTitleBar();
            if (titleBarImpl != null) {
                for (Button button : titleBarImpl.buttons) {
                    button.destroy();
                }
            }
            ButtonBar buttonBar = screen.getButtonBar();
            // A bar shared through ButtonBarRef that a screen rendered since now holds (its parent
            // is not this view nor the layout a background image wraps in it) is left to that screen.
            ViewParent holder = buttonBar != null && buttonBar.getView() != null ? ((View) buttonBar.getView()).getParent() : null;
            // holder == this.view covers a bar added straight to the root layout.
            // holder.getParent() == this.view covers a root that is a background wrapper around
            // that layout. A bar with no parent or no view is destroyed too.
            if (buttonBar != null && (holder == null || holder == this.view || holder.getParent() == this.view)) {
                buttonBar.destroy();
            }

            ((ViewGroup) this.view).removeAllViews();
            // Clearing view marks the renderer as unrendered; the next render builds afresh, and
            // until then reloadWidget without a parent does nothing.
            this.view = null;
        }
    }

    /**
     * Rebuilds in place when there is no parent renderable. The view is found among its
     * container's children. On the UI thread it is then removed, destroyed, rendered again with
     * the app styles and RenderState.NEW, given fill-parent params and put back at the same index,
     * and the activity's associated menu is refreshed. If there is no container or the view is not
     * found, nothing happens.
     */
    @Override
    public void reloadWidget() {
        if (parent != null) {
            parent.reload();
        } else {
            // Scan through the parent and re-add the rendered view
            if (view != null) {
                ViewGroup v = (ViewGroup) this.view.getParent();
                int myIndex = -1;
                if (v != null) {
                    for (int i = 0; i < v.getChildCount(); i++) {
                        if (v.getChildAt(i).equals(this.view)) {
                            myIndex = i;
                            break;
                        }
                    }
                    if (myIndex >= 0) {
                        // The index found now is captured for the runnable, which uses it later on
                        // the UI thread.
                        final int index = myIndex;
                        ThreadDispatcher.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                if (v != null) {
                                    v.removeViewAt(index);
                                    destroy();
                                    // Rendering with a null parent keeps parent null, so later
                                    // reloads of this screen take this same in-place path.
                                    render(AppContext.getStyles(), null, null, RenderState.NEW);
                                    if (ActivityRegistry.getCurrentInstance() instanceof CCPSActivity) {
                                        ((CCPSActivity) ActivityRegistry.getCurrentInstance()).setAssociatedMenu(screen.getAssociatedMenuId());
                                    }
                                    // The new root replaces the old one in the container and fills
                                    // it in both directions.
                                    view.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
                                    v.addView(view, index);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden bar also gives up its space in the layout.
     */
    @Override
    public final void setButtonBarVisible(boolean visible) {
        if (visible) {
            ((View) this.screen.getButtonBar().getView()).setVisibility(View.VISIBLE);
        } else {
            ((View) this.screen.getButtonBar().getView()).setVisibility(View.GONE);
        }
    }

    /**
     * Slides the root left by CONTEXT_WIDTH pixels over 200 ms on the UI thread. When the
     * animation ends, the root's parent is removed from the window manager and destroyed, and the
     * Display context flag is cleared. A view that already has an animation is not hidden again.
     */
    @Override
    public final void hide() {
        if (this.view != null && this.view.getAnimation() == null) {
            ThreadDispatcher.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    final TranslateAnimation animation = new TranslateAnimation(0, -1 * Screen.CONTEXT_WIDTH, 0, 0);
                    animation.setDuration(200);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public final void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public final void onAnimationEnd(Animation animation) {
                            WindowManager wm = (WindowManager) ActivityRegistry.getCurrentInstance().getSystemService(Context.WINDOW_SERVICE);
                            wm.removeView((View) view.getParent());
                            ((CSLTLinearLayout) view.getParent()).destroy();
                            Display.setShowingContext(false);
                        }

                        @Override
                        public final void onAnimationRepeat(Animation animation) {
                        }
                    });
                    view.startAnimation(animation);
                }
            });
        }
    }

    /**
     * Fragment that shows one screen, looked up by id, and is not retained across activity
     * recreation; its view comes from the screen's render and is torn down with the screen on
     * onDestroyView.
     */
    public static final class ScreenFragment extends Fragment {
        /**
         * Resolved from screenId on the first onCreateView and reused for later ones.
         */
        protected ScreenType screen;
        protected String screenId;
        protected RenderState renderState;
        /**
         * Set by doAfterRender and posted to the rendered view, so it runs on the UI thread after
         * onCreateView has returned the view.
         */
        protected Runnable afterRenderRunnable;

        public ScreenFragment(String screenId, RenderState renderState) {
            super();
            setRetainInstance(false);
            this.screenId = screenId;
            this.renderState = renderState;
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            if (screen == null) {
                screen = AppContext.getScreen(screenId);
            }

            if (screen != null) {
                // Null parentView and parent make the screen a root. The host activity must be a
                // CCPSActivity, because its associated menu is switched to this screen's menu.
                View renderedScreen = (View) screen.render(AppContext.getStyles(), null, null, renderState);
                ((CCPSActivity) getActivity()).setAssociatedMenu(this.screen.getAssociatedMenuId());
                renderedScreen.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                        LayoutParams.FILL_PARENT));

                if (afterRenderRunnable != null) {
                    renderedScreen.post(afterRenderRunnable);
                }

                return renderedScreen;
            } else {
                // An id that resolves to no screen yields no view for the fragment.
                return null;
            }
        }

        @Override
        public final void onDestroyView() {
            super.onDestroyView();
            // Hides the keyboard and detaches and destroys the screen view, so the next
            // onCreateView renders a fresh tree. A fragment showing the same screen again may
            // already have rendered it anew; that newer view is left alone.
            if (screen != null && screen.getView() == getView()) {
                if (ActivityRegistry.getCurrentInstance() instanceof CCPSActivity) {
                    ((CCPSActivity) ActivityRegistry.getCurrentInstance()).hideOnScreenKeyboard((View) screen.getView());
                }
                ((ViewGroup) (((View) screen.getView()).getParent())).removeView((View) screen.getView());
                screen.destroy();
            }
        }

        /**
         * Does nothing until onCreateView has resolved the screen.
         */
        public final void reload() {
            if (screen != null) {
                screen.reload();
            }
        }

        /**
         * Without a resolved screen the fragment may always be dismissed.
         */
        public final boolean shouldDismiss() {
            return screen != null ? screen.shouldDismiss() : true;
        }

        /**
         * Only the latest runnable is kept, and it is posted on the next onCreateView.
         */
        public final void doAfterRender(Runnable runnable) {
            this.afterRenderRunnable = runnable;
        }

    }

}
