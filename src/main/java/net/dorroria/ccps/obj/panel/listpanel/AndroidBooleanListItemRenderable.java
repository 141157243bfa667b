/*
 * Builds and caches the Android row for a boolean list item. The row is a horizontal layout
 * holding the label from the parent class, an optional tri-state check box, a transition label
 * and, in edit mode with a move action, a drag handle. render builds the row only once, and later
 * calls return the cached layout until destroy clears it. Depending on the control type, a row tap
 * either toggles the item's checked state or runs its press action, and check box changes run the
 * item's OnChange script. The inner row layout is both a drag source and a drop target, so rows
 * can be reordered; after a drop, OnMove scripts run for the rows that shifted and for the group.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.AndroidVersionHelper;
import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.R;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.drag.DragSource;
import net.dorroria.ccps.drag.DropTarget;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.action.OnChange;
import net.dorroria.ccps.obj.action.OnEdit;
import net.dorroria.ccps.obj.action.OnMove;
import net.dorroria.ccps.obj.panel.listpanel.BooleanListItem.ControlType;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.SelectedColorDrawable;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.widget.TriStateCheckBox;

public final class AndroidBooleanListItemRenderable extends AndroidListItemRenderable
        implements BooleanListItemRenderable {

    public AndroidBooleanListItemRenderable(BooleanListItem listItem) {
        super(listItem);
    }

    /**
     * Created by the first render and reset to null by destroy; while it is null, render builds
     * the whole row again.
     */
    DragableLinearLayout linearLayout;
    /**
     * Stays null before the first render and for the plain transition control type, which is why
     * every use checks it.
     */
    TriStateCheckBox checkBox;

    /**
     * Also applies the enabled flag to the check box, since the box is a separate view added by
     * this class.
     */
    @Override
    public final void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (checkBox != null) {
            checkBox.setEnabled(enabled);
        }
    }

    /**
     * Partial state takes precedence: when the item is partially checked, its plain checked flag
     * is not applied to the box.
     */
    @Override
    public final void checkedStatusUpdated() {
        if (checkBox != null) {
            if (((BooleanListItem) listItem).isPartiallyChecked()) {
                checkBox.setPartiallyChecked(true);
            } else {
                checkBox.setChecked(((BooleanListItem) listItem).isChecked());
            }
        }
    }

    @Override
    public final LinearLayout getView() {
        return linearLayout;
    }

    @Override
    public final Object render(StylesWrapper styles, Object parent, Renderable renderable,
                               RenderState renderState) {

        // Runs on every call, even when the cached row is returned, so the item always points at
        // its current parent.
        listItem.setParent(renderable);

        if (linearLayout == null) {
            linearLayout = new DragableLinearLayout();

            // Registering the row as a drop target lets other dragged rows reorder around it
            // through onDragOver.
            dragController.addDropTarget(linearLayout);

            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setClickable(true);

            applyBackground();

            // For the inline and checkmark types the check box is made unclickable below, so this
            // row listener is the only way a tap changes the value. It flips the state currently
            // shown in the box and lets the item pass it on.
            linearLayout.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // If the control type is inline or checkmark, toggle the check box
                    // instead of running the on press action.
                    if (((BooleanListItem) listItem).getControlType().equals(ControlType.inline) ||
                            ((BooleanListItem) listItem).getControlType().equals(ControlType.checkmark)) {
                        if (listItem.isEnabled()) {
                            if (checkBox != null) {
                                boolean currentlyChecked = checkBox.isChecked();
                                ((BooleanListItem) listItem).setChecked(!currentlyChecked);
                            }
                        }
                    } else {
                        // Otherwise click action refers to OnPress
                        ((BooleanListItem) listItem).handleOnPressAction((BooleanListItem) listItem);
                    }
                }
            });
            LinearLayout labelView = super.render(styles, renderable, false, renderState);

            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // A weight of 1 gives the label all spare width, which pushes the check box,
            // transition label and drag handle to the right edge.
            linearLayoutParams.weight = 1;

            linearLayout.addView(labelView, linearLayoutParams);

            // Only these four types get a check box; the plain transition type shows the value as
            // On or Off text instead.
            if (((BooleanListItem) listItem).getControlType().equals(ControlType.inline) ||
                    ((BooleanListItem) listItem).getControlType().equals(ControlType.inline_transition) ||
                    ((BooleanListItem) listItem).getControlType().equals(ControlType.checkmark) ||
                    ((BooleanListItem) listItem).getControlType().equals(ControlType.checkmark_transition)) {
                checkBox = new TriStateCheckBox();
                if (!listItem.isEnabled()) {
                    checkBox.setEnabled(false);
                }
                checkBox.setChecked(((BooleanListItem) listItem).isChecked());

                if (((BooleanListItem) listItem).isPartiallyChecked()) {
                    checkBox.setPartiallyChecked(((BooleanListItem) listItem).isPartiallyChecked());
                }

                // With the box unfocusable and unclickable, taps fall through to the row listener.
                // For the transition variants the box stays clickable, and a tap on the row itself
                // runs the press action.
                if (((BooleanListItem) listItem).getControlType().equals(ControlType.inline) ||
                        ((BooleanListItem) listItem).getControlType().equals(ControlType.checkmark)) {
                    checkBox.setFocusable(false);
                    checkBox.setClickable(false);
                }

                // When controls are hidden the box is still created and kept in sync, but it is
                // not added to the row.
                if (((BooleanListItem) listItem).isControlsVisible()) {
                    LinearLayout.LayoutParams checkboxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    linearLayout.addView(checkBox, checkboxParams);
                }

                // OnChange is wired only if the item is enabled at this moment, so an item
                // rendered while disabled gets no change listener.
                handleActions(checkBox);

                // The skin's boolean item style colors the box: its background color fills the box
                // and its text color is used for the check mark.
                Style checkBoxStyle = AppContext.getCurrentSkin().getStyle(SkinStyles.LISTITEM_BOOLEAN);
                if (checkBoxStyle != null) {
                    if (checkBoxStyle.backgroundColor != null) {
                        checkBox.setBackgroundColor(Color.parseColor(checkBoxStyle.backgroundColor));
                    }
                    if (checkBoxStyle.textColor != null) {
                        checkBox.setMarkColor(Color.parseColor(checkBoxStyle.textColor));
                    }
                }
            }

            // The arrow is added only when the item's transition flag is on. For example, a
            // transition item that is checked with the flag on shows "On >", while a
            // checkmark_transition item with the flag off shows an empty label.
            String transitionLabel = "";
            if (((BooleanListItem) listItem).isTransitionOn()) {
                transitionLabel = ">";
            }


            Style listStyle = AppContext.getCurrentSkin().getStyle(SkinStyles.LISTITEM);
            boolean hasTextColor = false;
            int textColor = 0;
            // The list item skin's text color, when present, applies to whichever transition label
            // is built below.
            if (listStyle != null && listStyle.textColor != null) {
                textColor = Color.parseColor(listStyle.textColor);
                hasTextColor = true;
            }

            if (((BooleanListItem) listItem).getControlType().equals(ControlType.transition) ||
                    ((BooleanListItem) listItem).getControlType().equals(ControlType.inline_transition) ||
                    ((BooleanListItem) listItem).getControlType().equals(ControlType.checkmark_transition)) {
                TextView transitionLabelView = new TextView(ActivityRegistry.getCurrentInstance(), null,
                        android.R.attr.textAppearanceMedium);
                transitionLabelView.setGravity(Gravity.CENTER);
                String transitionName = "";
                if (((BooleanListItem) listItem).getControlType().equals(ControlType.transition)) {
                    transitionName = "Off ";
                    if (((BooleanListItem) listItem).isChecked()) {
                        transitionName = "On ";
                    }
                }

                if (hasTextColor) {
                    transitionLabelView.setTextColor(textColor);
                }
                transitionLabelView.setText(transitionName + transitionLabel);
                LinearLayout.LayoutParams transitionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                linearLayout.addView(transitionLabelView, transitionParams);
            } else {
                // Non-transition types still get a label, but INVISIBLE keeps its width in the
                // layout, unlike GONE, so these rows reserve the same space.
                TextView transitionLabelView = new TextView(ActivityRegistry.getCurrentInstance(), null,
                        android.R.attr.textAppearanceSmall);
                transitionLabelView.setGravity(Gravity.CENTER);

                transitionLabelView.setText(transitionLabel);

                if (hasTextColor) {
                    transitionLabelView.setTextColor(textColor);
                }
                transitionLabelView.setVisibility(View.INVISIBLE);
                LinearLayout.LayoutParams transitionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                linearLayout.addView(transitionLabelView, transitionParams);
            }

            // Passing null selects the edit-mode branch. When the item is editing and has an
            // OnEdit action, this replaces the row click listener set above, so taps run the edit
            // script instead of toggling or pressing.
            handleActions(null);

            if (listItem.isEditing() && listItem.hasMoveAction()) {
                ImageButton dragItem = new ImageButton(ActivityRegistry.getCurrentInstance());
                dragItem.setAdjustViewBounds(false);
                dragItem.setBackgroundColor(Color.TRANSPARENT);

                dragItem.setImageResource(R.drawable.dragtoggle);
                dragItem.setVisibility(View.VISIBLE);

                // A drag starts on the first touch down while no other drag is running, after the
                // row's starting index is saved for onDropCompleted. Returning true consumes every
                // touch event, so the button never handles clicks itself.
                dragItem.setOnTouchListener(new OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN && !dragController.isDragging()) {
                            LinearLayout listGroupView = (LinearLayout) linearLayout.getParent();

                            int initialIndex = listGroupView.indexOfChild(linearLayout);
                            linearLayout.setInitialIndex(initialIndex);
                            dragController.startDrag(linearLayout, linearLayout, linearLayout);
                        }
                        return true;
                    }
                });
                linearLayout.addView(dragItem);
            }

            AndroidVersionHelper.setBackgroundDrawable(labelView, new SelectedColorDrawable());
        }
        return linearLayout;
    }

    /**
     * Restores the selector background and a 10 dip right padding; the long-press drag also calls
     * it to put back the background it clears.
     */
    private void applyBackground() {
        linearLayout.setBackgroundResource(android.R.drawable.list_selector_background);
        linearLayout.setPadding(0, 0, GraphicsFactory.convertDipsToPixels(10), 0);
    }

    /**
     * With a check box, this hooks up the item's OnChange action. With null and the item in edit
     * mode, it hooks OnEdit and OnMove to the row itself; outside edit mode the null call does
     * nothing.
     */
    private void handleActions(TriStateCheckBox checkBox) {
        if (checkBox != null) {
            final OnChange onChange = ((BooleanListItem) listItem).findAction(OnChange.class);
            if (onChange != null && listItem.isEnabled()) {
                // The new value is written to the item before the OnChange script runs, so the
                // script sees the updated state.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((BooleanListItem) listItem).setChecked(isChecked);
                        ScriptRunner.runScript(onChange.getScript(), listItem, onChange.isAsynchronous());
                    }
                });
            }
        } else if (listItem.isEditing()) {

            final OnEdit onEdit = ((BooleanListItem) listItem).findAction(OnEdit.class);
            if (onEdit != null) {
                linearLayout.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        ScriptRunner.runScript(onEdit.getScript(),
                                listItem, onEdit.isAsynchronous());
                    }
                });
            }

            final OnMove onMove = ((BooleanListItem) listItem).findAction(OnMove.class);
            if (onMove != null) {
                // The action is stored on the row so that onDropCompleted can run this item's
                // script after any drag, including one started from the drag handle.
                linearLayout.setOnMoveAction(onMove);
                linearLayout.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Ignored while another drag is running. Otherwise the background is
                        // cleared just before startDrag and restored right after it returns.
                        if (!dragController.isDragging()) {
                            AndroidVersionHelper.setBackgroundDrawable(linearLayout, null);

                            LinearLayout listGroupView = (LinearLayout) linearLayout.getParent();
                            int initialIndex = listGroupView.indexOfChild(linearLayout);
                            linearLayout.setInitialIndex(initialIndex);
                            dragController.startDrag(linearLayout, linearLayout, linearLayout);

                            applyBackground();
                        }
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Drops both view references, so the next render builds fresh views.
     */
    @Override
    public final void destroy() {
        super.destroy();
        linearLayout = null;
        checkBox = null;
    }

    /**
     * Row layout that can be dragged to reorder the list. It remembers the index
     * it started at and its OnMove action, so that the move scripts can be run
     * once the drop completes.
     */
    final class DragableLinearLayout extends LinearLayout implements DragSource, DropTarget {
        /**
         * Set only in edit mode when the item has an OnMove action; rows where it is null are
         * skipped when moves are reported.
         */
        private OnMove onMoveAction;
        /**
         * The row's index within its parent group when the drag started, recorded just before
         * startDrag.
         */
        private int initialIndex;

        public DragableLinearLayout() {
            super(ActivityRegistry.getCurrentInstance());
        }

        public void setOnMoveAction(OnMove onMoveAction) {
            this.onMoveAction = onMoveAction;
        }

        public void setInitialIndex(int initialIndex) {
            this.initialIndex = initialIndex;
        }

        /**
         * Runs the OnMove script of every row between the start and end index inclusive, since all
         * of them changed position. For example, a row dragged from index 1 to 4 reports rows 1
         * through 4, and a row dropped where it started reports only itself. The group taken from
         * the first row in range then runs its own OnMove action, if it has one. Every child in
         * the range is cast to this class.
         */
        @Override
        public void onDropCompleted() {
            LinearLayout listGroupView = (LinearLayout) getParent();
            int finalIndex = listGroupView.indexOfChild(this);

            int minIndex = Math.min(initialIndex, finalIndex);
            int maxIndex = Math.max(initialIndex, finalIndex);

            ListGroup listGroup = null;

            for (int i = minIndex; i <= maxIndex; i++) {
                DragableLinearLayout lv = (DragableLinearLayout) listGroupView.getChildAt(i);
                OnMove onMove = lv.onMoveAction;
                if (onMove != null) {
                    ScriptRunner.runScript(onMove.getScript(), lv.getOuter().listItem, onMove.isAsynchronous());
                }
                if (listGroup == null) {
                    listGroup = lv.getOuter().listItem.getListGroup();
                }
            }

            // If the list group also has an OnMove action, run that too
            if (listGroup != null && listGroup.hasMoveAction()) {
                OnMove onMoveGroup = listGroup.findOnMoveAction();
                ScriptRunner.runScript(onMoveGroup.getScript(), listGroup, onMoveGroup.isAsynchronous());
            }
        }

        /**
         * Moves the dragged row into this row's slot, using indices read before the removal. If
         * the dragged row is at 1 and this row at 3, removing index 1 shifts this row to 2, so
         * inserting at 3 places the dragged row after it. From 3 onto 1, the dragged row lands
         * before this one. Hovering over itself does nothing.
         */
        @Override
        public void onDragOver(Object dragInfo) {
            DragableLinearLayout curDragView = (DragableLinearLayout) dragInfo;
            if (!curDragView.equals(this)) {
                LinearLayout listGroupView = (LinearLayout) curDragView.getParent();
                int curDragIndex = listGroupView.indexOfChild(curDragView);
                int curIndex = listGroupView.indexOfChild(this);

                listGroupView.removeViewAt(curDragIndex);
                listGroupView.addView(curDragView, curIndex);
            }
        }

        /**
         * Lets a row reach its enclosing renderable, so drop handling can get at each row's list
         * item.
         */
        private AndroidBooleanListItemRenderable getOuter() {
            return AndroidBooleanListItemRenderable.this;
        }
    }
}
