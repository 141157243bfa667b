/*
 * Model of a single list row: name, description, images, layout flags, indentation, editing and
 * sub-menu state. View work goes to a ListItemRenderable from an overridable factory method that
 * is called during field initialization. Most setters only store values; setDescription and
 * setEnabled also push the change to the renderable right away. Presses run scripts, OnEdit while
 * editing and OnPress otherwise, and an add runs OnAdd and then reloads the parent.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import java.io.File;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.LocalPath;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.obj.action.OnAdd;
import net.dorroria.ccps.obj.action.OnDelete;
import net.dorroria.ccps.obj.action.OnEdit;
import net.dorroria.ccps.obj.action.OnPress;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.script.ScriptRunner;

public class ListItem extends ListBase {

    protected boolean enabled = true;
    private Integer imageWidth;
    private Integer imageHeight;
    private Text name;
    private Text description;
    private Image image;
    private String titleFontFamily;
    protected boolean isCompact;
    private ListGroup listGroup;
    private String rightTextString;
    private int indentationLevel = 0;
    protected boolean hasSubItems;
    protected boolean subMenuOpen = false;
    private Object imageDrawable;
    private Boolean isEditing = false;
    private Image fallbackImage;
    protected boolean controlsVisible = true;

    /**
     * Because this initializer calls an overridable method, a subclass override runs before that
     * subclass's own fields are initialized.
     */
    protected ListItemRenderable listItemRenderable = createListItemRenderable();

    protected ListItemRenderable createListItemRenderable() {
        return ListPanelFactory.createListItemRenderable(this);
    }

    /**
     * Gets a renderable for this object
     *
     * @return Renderable
     */
    public final ListItemRenderable getRenderable() {
        return listItemRenderable;
    }

    @ScriptCallable
    public Text getName() {
        return this.name;
    }

    @ScriptCallable
    public String getNameString() {
        // Unlike getName, this needs name to be set, since it resolves the Text with this item
        // passed in.
        return this.name.getValue(this);
    }

    @ScriptCallable
    public void setName(Text name) {
        this.name = name;
    }

    public final Text getDescription() {
        return this.description;
    }

    @ScriptCallable
    public void setDescription(Text description) {
        this.description = description;
        // The renderable is told at once; setName sends no such notice.
        listItemRenderable.descriptionChanged();
    }

    @ScriptCallable
    public Image getImage() {
        return this.image;
    }

    @ScriptCallable
    public void setImage(Image image) {
        this.image = image;
    }

    @ScriptCallable
    public void setCompact(boolean compact) {
        this.isCompact = compact;
    }

    @ScriptCallable
    public boolean isCompact() {
        return isCompact;
    }

    @ScriptCallable
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
        // Also passes the flag to the renderable so a row already on screen reflects it.
        listItemRenderable.setEnabled(enabled);
    }

    @ScriptCallable
    public boolean isEnabled() {
        return this.enabled;
    }

    @ScriptCallable
    public void setControlsVisible(Boolean visible) {
        this.controlsVisible = visible;
    }

    public final boolean isControlsVisible() {
        return controlsVisible;
    }

    @ScriptCallable
    public void setImageResource(String resourceStr) {
        // Each image setter replaces any previous image outright.
        this.image = new Image(new Resource(resourceStr));
    }

    @ScriptCallable
    public void setFallbackImageResource(String resourceStr) {
        this.fallbackImage = new Image(new Resource(resourceStr));
    }

    public final Image getFallbackImage() {
        return fallbackImage;
    }

    @ScriptCallable
    public void setImageExternalUrl(String url) {
        this.image = new Image(new ExternalUrl(url));
    }

    @ScriptCallable
    public void setImageBytes(byte[] byteImg, String backgroundColor) {
        Image image = new Image(byteImg);
        image.setBackgroundColor(backgroundColor);
        this.image = image;
    }

    @ScriptCallable
    public void setImageInternalUrl(String url) {
        File file = new File(url);
        // The image is only replaced when the path exists on disk; otherwise the previous image
        // stays.
        if(file.exists()) {
            this.image = new Image(new LocalPath(url));
        }
    }

    @ScriptCallable
    public void setIconDrawable(Object drawable) {
        this.imageDrawable = drawable;
    }

    public final Object getIconDrawable() {
        return imageDrawable;
    }

    @ScriptCallable
    public void setIndentationLevel(int level) {
        this.indentationLevel = level;
    }

    public final int getIndentationLevel() {
        return this.indentationLevel;
    }

    @ScriptCallable
    public void setRightTextString(String text) {
        this.rightTextString = text;
    }

    public final String getRightTextString() {
        return this.rightTextString;
    }

    @ScriptCallable
    public void setImageWidth(Integer imageWidth) {
        this.imageWidth = imageWidth;
    }

    public final Integer getImageWidth() {
        return this.imageWidth;
    }

    @ScriptCallable
    public void setImageHeight(Integer imageHeight) {
        this.imageHeight = imageHeight;
    }

    public final Integer getImageHeight() {
        return this.imageHeight;
    }

    @ScriptCallable
    public void setDescriptionString(String description) {
        // Plain strings are wrapped as Text in the default locale by stringAsText and then go
        // through the normal setters, so setDescriptionString also notifies the renderable.
        setDescription(stringAsText(description));
    }

    @ScriptCallable
    public void setNameString(String name) {
        setName(stringAsText(name));
    }

    private static Text stringAsText(String string) {
        Text text = new Text();
        text.setValueInDefaultLocal(string);
        return text;
    }

    public final String getTitleFontFamily() {
        return titleFontFamily;
    }

    public final ListGroup getListGroup() {
        return listGroup;
    }

    public final void setListGroup(ListGroup group) {
        listGroup = group;
    }

    public final Boolean isEditing() {
        return isEditing;
    }

    @Override
    public final void setEditing(Boolean isEditing) {
        this.isEditing = isEditing;
    }

    @ScriptCallable
    public int getListPosition() {
        // Position is reported by the renderable, not stored on the item.
        return listItemRenderable.getListPosition();
    }

    @Override
    protected final void reloadWidget() {
        listItemRenderable.reload();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        ListItem clone = new ListItem();
        clonePopulate(clone);
        return clone;
    }

    protected final void clonePopulate(ListItem clone) {
        super.clonePopulate(clone);
        // Widget-level state is copied first, then the renderable copies its part into the clone,
        // and the group reference is shared rather than copied.
        listItemRenderable.clonePopulate(clone);
        clone.listGroup = this.listGroup;
    }

    /**
     * Get the rendered object
     *
     * @return View for this object
     */
    @Override
    public final Object getView() {
        return listItemRenderable.getView();
    }

    /**
     * Render this widget to the given renderable object
     */
    @Override
    public final Object render(StylesWrapper styles, Object renderableGroup, Renderable parent, RenderState renderState) {
        return listItemRenderable.render(styles, renderableGroup, parent, renderState);
    }

    public final Object renderListItem(StylesWrapper styles, Renderable parent, RenderState renderState) {
        return listItemRenderable.renderListItem(styles, parent, renderState);
    }

    @Override
    public final void destroy() {
        listItemRenderable.destroy();
    }

    public final boolean hasDeleteAction() {
        return findAction(OnDelete.class) != null;
    }

    public final boolean hasOnPressAction() {
        return findAction(OnPress.class) != null;
    }

    public final boolean hasAddAction() {
        return findAction(OnAdd.class) != null;
    }

    /**
     * Handle listItem select on listpanel
     *
     * @param listItem ListItem on listpanel that was selected
     * @return Was this list handled?
     */
    public boolean handleOnPressAction(final ListItem listItem) {
        boolean handled = false;

        // The mode comes from this item's editing flag, but actions are looked up on the argument.
        // The result is true only when a matching action was found and its script was run.
        if (isEditing) {
            OnEdit action = findOnEditAction(listItem);
            if (action != null) {
                handled = true;
                ScriptRunner.runScript(action.getScript(), listItem, action.isAsynchronous());
            }
        } else {
            OnPress action = findOnPressAction(listItem);
            if (action != null) {
                handled = true;
                ScriptRunner.runScript(action.getScript(), listItem, action.isAsynchronous());
            }
        }
        return handled;
    }

    /**
     * Handle add ListItem action on listpanel
     */
    public final void handleOnAddAction() {
        // Nothing happens when there is no OnAdd action; otherwise its script runs and the parent,
        // if any, is reloaded so the new entry can appear.
        OnAdd action = findAction(OnAdd.class);
        if (action != null) {
            ScriptRunner.runScript(action.getScript(), this, action.isAsynchronous());
            if (this.parent != null)
                this.parent.reload();
        }
    }

    /**
     * Static helpers, so callers can query any item's OnEdit or OnPress action without holding
     * that item's renderable.
     */
    public static OnEdit findOnEditAction(ListItem listItem) {
        return listItem.findAction(OnEdit.class);
    }

    public static OnPress findOnPressAction(ListItem listItem) {
        return listItem.findAction(OnPress.class);
    }

    @ScriptCallable
    public void setHasSubItems(boolean hasSubs) {
        // Sub-item and sub-menu flags are only stored here.
        hasSubItems = hasSubs;
    }

    @ScriptCallable
    public void setSubMenuOpen(boolean open) {
        subMenuOpen = open;
    }

    @ScriptCallable
    public boolean isSubMenuOpen() {
        return subMenuOpen;
    }
}
