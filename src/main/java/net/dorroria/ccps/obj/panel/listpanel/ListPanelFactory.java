package net.dorroria.ccps.obj.panel.listpanel;

import net.dorroria.ccps.obj.Renderable;

/**
 * Factory to create renderables for ListPanel components.
 */
abstract public class ListPanelFactory {

    /**
     * Must hold a platform implementation before any create method is called, because every static
     * method below calls through it without a null check.
     */
    public static ListPanelFactory IMPL = null;

    /**
     * Creates a ListPanel renderable.
     *
     * @return ListPanel renderable.
     */
    public static Renderable createListPanelRenderable(ListPanel listPanel) {
        // Each static method only forwards to the matching protected hook on IMPL, so the platform
        // subclass decides what concrete renderable is returned.
        return IMPL._createListPanelRenderable(listPanel);
    }

    /**
     * Creates a ListGroup renderable.
     *
     * @return ListGroup renderable.
     */
    public static ListGroupRenderable createListGroupRenderable(ListGroup listGroup) {
        return IMPL._createListGroupRenderable(listGroup);
    }

    /**
     * Creates a Limited ListGroup renderable.
     *
     * @return Limited ListGroup renderable.
     */
    public static ListGroupRenderable createLimitedListGroupRenderable(LimitedListGroup listGroup) {
        return IMPL._createLimitedListGroupRenderable(listGroup);
    }

    /**
     * Creates a ListItem renderable.
     *
     * @param listItem ListItem with values to draw.
     * @return ListItem renderable.
     */
    public static ListItemRenderable createListItemRenderable(ListItem listItem) {
        return IMPL._createListItemRenderable(listItem);
    }

    /**
     * Creates a BooleanListItem renderable.
     *
     * @param booleanListItem BooleanListItem with values to draw.
     * @return BooleanListItem renderable.
     */
    public static BooleanListItemRenderable createBooleanListItemRenderable(BooleanListItem booleanListItem) {
        return IMPL._createBooleanListItemRenderable(booleanListItem);
    }

    /**
     * Creates a RadioListItem renderable.
     *
     * @param radioListItem RadioListItem with values to draw.
     * @return RadioListItem renderable.
     */
    public static RadioListItemRenderable createRadioListItemRenderable(RadioListItem radioListItem) {
        return IMPL._createRadioListItemRenderable(radioListItem);
    }

    /**
     * Creates a TextListItem renderable.
     *
     * @param textListItem TextListItem with values to draw.
     * @return TextListItem renderable.
     */
    public static TextListItemRenderable createTextListItemRenderable(TextListItem textListItem) {
        return IMPL._createTextListItemRenderable(textListItem);
    }

    /**
     * Creates a WidgetListItem renderable.
     *
     * @param widgetListItem WidgetListItem with embedded Widget to draw.
     * @return WidgetListItem renderable.
     */
    public static WidgetListItemRenderable createWidgetListItemRenderable(WidgetListItem widgetListItem) {
        return IMPL._createWidgetListItemRenderable(widgetListItem);
    }

    /**
     * Subclasses implement one hook per item type; the static entry points above are the only
     * callers shown.
     */
    protected abstract BooleanListItemRenderable _createBooleanListItemRenderable(BooleanListItem booleanListItem);

    /**
     * Creates a Limited ListGroup renderable.
     *
     * @return Limited ListGroup renderable.
     */
    protected abstract ListGroupRenderable _createLimitedListGroupRenderable(LimitedListGroup listGroup);

    /**
     * Creates a ListGroup renderable.
     *
     * @return ListGroup renderable.
     */
    protected abstract ListGroupRenderable _createListGroupRenderable(ListGroup listGroup);

    /**
     * Creates a ListItem renderable.
     *
     * @param listItem ListItem with values to draw.
     * @return ListItem renderable.
     */
    protected abstract ListItemRenderable _createListItemRenderable(ListItem listItem);

    /**
     * Creates a ListPanel renderable.
     *
     * @return ListPanel renderable.
     */
    protected abstract Renderable _createListPanelRenderable(ListPanel listPanel);

    protected abstract RadioListItemRenderable _createRadioListItemRenderable(RadioListItem radioListItem);

    protected abstract TextListItemRenderable _createTextListItemRenderable(TextListItem textListItem);

    protected abstract WidgetListItemRenderable _createWidgetListItemRenderable(WidgetListItem widgetListItem);
}
