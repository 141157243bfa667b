/*
 * Shows one row per progress task in a vertical Android layout: a spinner, a finished or error
 * icon, and a list item with the task title and its time text. buildView creates the layout once,
 * adds a placeholder for the empty state, renders the tasks the manager already holds, and starts
 * a one-thread scheduler that refreshes the time of running tasks every 500 ms. The task callbacks
 * use the shared taskToViewMap under its own lock and post every change to the layout through
 * ThreadDispatcher.runOnUiThread. destroy clears the view fields, and the refresher then shuts
 * itself down on its next tick.
 */
package net.dorroria.ccps.obj.panel;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.CCPSThreadFactory;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.graphics.AndroidBitmap;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.listpanel.ListItem;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.tasks.progress.ProgressTask;
import net.dorroria.ccps.util.StringUtils;

public final class AndroidProgressPanel extends ProgressPanel {
    private LinearLayout emptyTaskView;
    private StylesWrapper styles;
    /**
     * Holds the row and the parts of it that change for one task, so later callbacks can update it
     * without searching the layout.
     */
    final class ProgressViewWrapper {
        View view;
        ProgressBar progressBar;
        ImageView finishedImageView;
        ImageView errorImageView;
        ListItem listItem;

        public ProgressViewWrapper(View view, ProgressBar progressBar,
                ImageView finishedImageView, ImageView errorImageView, ListItem listItem) {
            this.view = view;
            this.progressBar = progressBar;
            this.finishedImageView = finishedImageView;
            this.errorImageView = errorImageView;
            this.listItem = listItem;
        }
    }

    // we keep a map of task to views so we can update progress, etc.
    private HashMap<ProgressTask, ProgressViewWrapper> taskToViewMap = new HashMap<ProgressTask, ProgressViewWrapper>();

    /**
     * Null until buildView runs and again after destroy; renderProgressItem and the posted
     * runnables check it, so a task event that arrives while it is null adds nothing to the
     * screen.
     */
    private LinearLayout progressPanelView = null;

    @Override
    public final Object getView() {
        return progressPanelView;
    }

    @Override
    public final Object render(StylesWrapper styles, Object parentView,
            Renderable parent, RenderState renderState) {
        // parentView and parent are not used; the layout is built on the first call and the same
        // object is returned on every later call.
        return buildView(styles, renderState);
    }

    @Override
    public final void taskStarted(final ProgressTask progressTask) {
        // Holding the map lock keeps the put in renderProgressItem from overlapping the
        // refresher's iteration or a removal.
        synchronized (taskToViewMap) {
            renderProgressItem(progressTask);
        }
    }

    @Override
    public final void taskFinished(final ProgressTask progressTask) {
        taskEnded(progressTask, false);
    }
    @Override
    public final void taskFailed(final ProgressTask progressTask) {
        taskEnded(progressTask, true);
    }
    /**
     * Does nothing for a task that has no row. Otherwise it posts two runnables: one sets the
     * "Finished In" or "Failed After" text, the other hides the spinner and shows exactly one of
     * the two icons.
     */
    private void taskEnded(final ProgressTask progressTask, final boolean failed) {
        synchronized (taskToViewMap) {
            final ProgressViewWrapper progressViewWrapper = taskToViewMap.get(progressTask);
            if (progressViewWrapper != null) {
                ThreadDispatcher.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The text is built when the runnable runs on the UI thread, using the
                        // task's endTime at that moment.
                        progressViewWrapper.listItem.setDescription(generateTimeElapsed(progressTask, true, failed));
                    }
                });
                ThreadDispatcher.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressViewWrapper.progressBar.setVisibility(ProgressBar.GONE);
                        if (!failed) {
                            progressViewWrapper.finishedImageView.setVisibility(ImageView.VISIBLE);
                        } else {
                            progressViewWrapper.errorImageView.setVisibility(ImageView.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    @Override
    public final void taskDeleted(final ProgressTask progressTask) {
        synchronized (taskToViewMap) {
            final ProgressViewWrapper progressViewWrapper = taskToViewMap.remove(progressTask);
            // The count is taken under the lock at removal time, so the UI runnable acts on that
            // count even if other tasks start before it runs.
            final boolean isEmpty = taskToViewMap.size() == 0;
            if (progressViewWrapper != null) {
                ThreadDispatcher.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The placeholder comes back only when the row just removed was the last
                        // one in the map.
                        if (isEmpty && emptyTaskView != null) {
                            emptyTaskView.setVisibility(View.VISIBLE);
                        }
                        if (progressPanelView != null) {
                            progressPanelView.removeView(progressViewWrapper.view);
                        }
                    }
                });
            }
        }
    }

    /**
     * Styles are stored on every call, so rows rendered later use the most recent ones; everything
     * inside the null check runs only on the first build after construction or destroy.
     */
    private View buildView(StylesWrapper styles, final RenderState renderState) {
        this.styles = styles;

        if (progressPanelView == null) {
            handleOnLoadAction(renderState);

            progressPanelView = new LinearLayout(ActivityRegistry.getCurrentInstance());
            progressPanelView.setOrientation(LinearLayout.VERTICAL);
            progressPanelView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            emptyTaskView = new LinearLayout(ActivityRegistry.getCurrentInstance());
            emptyTaskView.setOrientation(LinearLayout.VERTICAL);
            emptyTaskView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView tv = new TextView(ActivityRegistry.getCurrentInstance());
            tv.setText(emptyText);
            // 15 dp of left padding and 5 dp on the other sides.
            tv.setPadding(GraphicsFactory.convertDipsToPixels(15), GraphicsFactory.convertDipsToPixels(5),
                    GraphicsFactory.convertDipsToPixels(5),GraphicsFactory.convertDipsToPixels(5));

            // The skin's label colour is applied only when the skin defines that style with a text
            // colour; otherwise the TextView keeps its default colour.
            Style labelStyle = AppContext.getCurrentSkin().getStyle(SkinStyles.LABEL);
            if (labelStyle != null && labelStyle.textColor != null) {
                tv.setTextColor(Color.parseColor(labelStyle.textColor));
            }

            emptyTaskView.addView(tv);

            // The placeholder is the first child, and task rows are added after it.
            progressPanelView.addView(emptyTaskView);

            synchronized (taskToViewMap) {
                if (progressTaskManager != null) {
                    List<ProgressTask>progressTasks = progressTaskManager.getProgressTasks();

                    if (progressTasks != null) {
                        if (emptyTaskView != null) {
                            // An empty task list shows the placeholder. A non-empty list hides it
                            // here, and renderProgressItem hides it again when it attaches each
                            // row.
                            emptyTaskView.setVisibility(progressTasks.size() == 0 ?View.VISIBLE : View.GONE);
                        }

                        // Row views are built here on the calling thread; only attaching them to
                        // the panel is posted to the UI thread.
                        for (ProgressTask progressTask : progressTasks) {
                            renderProgressItem(progressTask);
                        }
                    }
                }
            }

            // This reference lets each scheduled run tell whether this build is still the current
            // layout.
            final LinearLayout builtPanelView = progressPanelView;
            // Each build gets its own single-thread scheduler, which runs on a thread made by
            // CCPSThreadFactory.
            final ScheduledExecutorService refreshTimer = Executors.newScheduledThreadPool(1,
                    new CCPSThreadFactory("ProgressPanel Time Refresher"));

            // The TimerTask is used only as a Runnable. The first run comes after 500 ms, and each
            // later run starts 500 ms after the previous one ends.
            refreshTimer.scheduleWithFixedDelay(new TimerTask() {
                public void run() {
                    if (progressPanelView == builtPanelView) {
                        synchronized (taskToViewMap) {
                            for (final ProgressTask progressTask : taskToViewMap.keySet()) {
                                // Only tasks with no end time are refreshed; the rows of ended
                                // tasks keep the text that taskEnded set.
                                if (progressTask.endTime == null) {
                                    final ProgressViewWrapper progressViewWrapper = taskToViewMap.get(progressTask);

                                    ThreadDispatcher.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The text uses the current time; for example, a task
                                            // that started 65000 ms ago passes 65000 to the
                                            // duration formatter.
                                            progressViewWrapper.listItem.setDescription(generateTimeElapsed(progressTask, false, false));
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        // progressPanelView is null or a newer view, this build has been destroyed
                        refreshTimer.shutdown();
                    }
                }
            }, 500, 500, TimeUnit.MILLISECONDS);
        }

        // Never null at this point, because the block above assigns it when it was null.
        return progressPanelView;
    }

    /**
     * Both callers hold the taskToViewMap lock, which guards the put below. Does nothing while the
     * panel has no view.
     */
    private void renderProgressItem(final ProgressTask progressTask) {
        if (progressPanelView != null) {
            final LinearLayout itemWrapper = new LinearLayout(ActivityRegistry.getCurrentInstance());
            itemWrapper.setOrientation(LinearLayout.HORIZONTAL);
            itemWrapper.setPadding(GraphicsFactory.convertDipsToPixels(10), 0, 0, 0);

            // The state is read from the task, so a task that has already ended shows the right
            // icon when first drawn: a running task shows only the spinner, a finished task the
            // finished icon, and a failed task the error icon.
            final boolean progressFinished = progressTask.endTime != null;
            final boolean progressFailed = progressTask.failed;

            final ProgressBar progressBar = new ProgressBar(ActivityRegistry.getCurrentInstance());
            progressBar.setIndeterminate(progressTask.indeterminate);
            if (progressFinished) {
                progressBar.setVisibility(ProgressBar.GONE);
            }
            // These params, centred by gravity, are shared by the spinner and both icons.
            LinearLayout.LayoutParams progressBarLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            progressBarLP.gravity = Gravity.CENTER;
            itemWrapper.addView(progressBar, progressBarLP);

            final ImageView finishedImageView = new ImageView(ActivityRegistry.getCurrentInstance());
            if (progressFinished && !progressFailed) {
                finishedImageView.setVisibility(ImageView.VISIBLE);
            } else {
                finishedImageView.setVisibility(ImageView.GONE);
            }
            // Each row loads its own copy of the image through Image.getBitmap(null); the cast
            // depends on the graphics layer returning an AndroidBitmap.
            finishedImageView.setImageBitmap(((AndroidBitmap) new Image(
                    new Resource("finished.png")).getBitmap(null)).getInnerBitmap());

            itemWrapper.addView(finishedImageView, progressBarLP);

            final ImageView errorImageView = new ImageView(ActivityRegistry.getCurrentInstance());
            if (progressFinished && progressFailed) {
                errorImageView.setVisibility(ImageView.VISIBLE);
            } else {
                errorImageView.setVisibility(ImageView.GONE);
            }
            errorImageView.setImageBitmap(((AndroidBitmap) new Image(
                    new Resource("error.png")).getBitmap(null)).getInnerBitmap());

            itemWrapper.addView(errorImageView, progressBarLP);

            ListItem listItem = new ListItem();
            Text nameText = new Text();
            nameText.setValueInDefaultLocal(progressTask.title);
            listItem.setName(nameText);
            // Uses the same finished and failed flags as the icons, so the text matches what they
            // show.
            listItem.setDescription(generateTimeElapsed(progressTask, progressFinished, progressFailed));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            // The list item is rendered as new, with this panel as its parent and the styles from
            // the last buildView.
            itemWrapper.addView((View)listItem.renderListItem(styles, this, RenderState.NEW), lp);

            // The map entry is stored at once, while the row is attached later on the UI thread.
            // Starting the same task a second time replaces its entry, and the earlier row stays
            // in the layout.
            taskToViewMap.put(progressTask, new ProgressViewWrapper(
                    itemWrapper, progressBar, finishedImageView, errorImageView, listItem));

            ThreadDispatcher.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because destroy may run between posting and running.
                    if (progressPanelView != null) {
                        if (emptyTaskView != null) {
                            emptyTaskView.setVisibility(View.GONE);
                        }

                        progressPanelView.addView(itemWrapper);
                    }
                }
            });
        }
    }

    /**
     * The three cases are: finished and failed gives "Failed After", finished alone gives
     * "Finished In", and anything else gives "Elapsed Time" measured up to now. For example,
     * startTime 1000 and endTime 4000 pass 3000 ms to StringUtils.generateDurationString.
     */
    private static Text generateTimeElapsed(ProgressTask progressTask,
            boolean progressFinished, boolean progressFailed) {
        Text newText = new Text();

        String preamble;

        if (progressFinished && progressFailed) {
            preamble = "Failed After: ";
        } else if (progressFinished) {
            preamble =  "Finished In: ";
        } else {
            preamble = "Elapsed Time: ";
        }

        long endTime = progressFinished ? progressTask.endTime : System.currentTimeMillis();
        long val = endTime - progressTask.startTime;

        String elapsedTimeStr = StringUtils.generateDurationString(val, true, true);
        newText.setValueInDefaultLocal(preamble + elapsedTimeStr);

        return newText;
    }

    /**
     * Only the two view references are cleared; taskToViewMap keeps its entries. The refresher
     * notices that the view has changed and stops itself.
     */
    @Override
    public final void destroy() {
        progressPanelView = null;
        emptyTaskView = null;
    }

    @Override
    protected final void reloadWidget() {
    }
}
