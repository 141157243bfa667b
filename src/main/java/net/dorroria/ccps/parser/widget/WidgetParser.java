/*
 * Turns widget elements of the XML layout into Widget objects. isWidgetElement decides whether a
 * tag name belongs here. handleWidgetElement dispatches on that name, either building the widget
 * itself or delegating to the panel, list, button, image and animation parsers. The widgets built
 * here all pass through parseBasicWidget, which reads the component data, the display condition
 * and a leading Actions block. Type-specific attributes are read before that call, and element
 * types with child content then scan forward to their own end tag.
 */
package net.dorroria.ccps.parser.widget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.obj.action.Action;
import net.dorroria.ccps.obj.widget.DateTimePicker;
import net.dorroria.ccps.obj.widget.Label;
import net.dorroria.ccps.obj.widget.Slider;
import net.dorroria.ccps.obj.widget.TextField;
import net.dorroria.ccps.obj.widget.Widget;
import net.dorroria.ccps.obj.widget.WidgetFactory;
import net.dorroria.ccps.parser.ComponentParser;
import net.dorroria.ccps.parser.TextParser;
import net.dorroria.ccps.parser.Util;
import net.dorroria.ccps.parser.action.ActionParser;
import net.dorroria.ccps.parser.panel.PanelParser;
import net.dorroria.ccps.parser.panel.listpanel.ListGroupParser;
import net.dorroria.ccps.parser.panel.listpanel.ListItemParser;
import net.dorroria.ccps.parser.validation.ValidatorsParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class WidgetParser {

    /**
     * Names are compared exactly, case included.
     */
    public static boolean isWidgetElement(final String qName) {
        return PanelParser.isPanelElement(qName) || AnimationWidgetParser.ANIMATIONWIDGET.equals(qName) ||
                qName.equals(WidgetParser.BUTTON) ||
                qName.equals(WidgetParser.BOOLEAN_WIDGET) ||
                qName.equals(WidgetParser.COMBO_BOX) ||
                qName.equals(WidgetParser.DATE_TIME_PICKER) ||
                ImageWidgetParser.IMAGE_WIDGET.equals(qName) ||
                qName.equals(WidgetParser.LABEL) ||
                qName.equals(WidgetParser.SLIDER) ||
                qName.equals(WidgetParser.VIDEO_PANEL) ||
                qName.equals(WidgetParser.IMAGE_PANEL) ||
                qName.equals(WidgetParser.TEXT_FIELD) ||
                ListItemParser.isListItemElement(qName) || ListGroupParser.isListGroupElement(qName);
    }

    /**
     * Expects the parser on the widget's start tag, and the first matching branch wins. A name
     * that matches no branch returns null. VideoPanel and ImagePanel pass isWidgetElement but get
     * a widget only if PanelParser.isPanelElement claims them. BooleanWidget, ComboBox,
     * DateTimePicker and Slider stop after parseBasicWidget, leaving the parser where that call
     * left it.
     */
    public static Widget handleWidgetElement(final XmlPullParser parser) throws XmlPullParserException, IOException {

        Widget widget = null;

        if (PanelParser.isPanelElement(parser.getName())) {
            widget = PanelParser.handlePanelElement(parser);

        } else if (parser.getName().equals(WidgetParser.BUTTON)) {
            widget = ButtonParser.handleButtonElement(parser, WidgetParser.BUTTON);

        } else if (parser.getName().equals(WidgetParser.BOOLEAN_WIDGET)) {
            // Check boxes and combo boxes take only the shared widget data; no type-specific
            // attributes or children are read.
            widget = WidgetFactory.getCheckBox();
            WidgetParser.parseBasicWidget(parser, widget);

        } else if (parser.getName().equals(WidgetParser.COMBO_BOX)) {
            widget = WidgetFactory.getComboBox();
            WidgetParser.parseBasicWidget(parser, widget);

        } else if (parser.getName().equals(WidgetParser.DATE_TIME_PICKER)) {
            widget = WidgetFactory.getDateTimePicker();
            final DateTimePicker dt = (DateTimePicker) widget;

            // Boolean.parseBoolean gives true only for "true" in any letter case, so a value such
            // as "yes" sets false. An absent attribute leaves the picker's own default.
            int index = Util.getAttributeIndex(parser, WidgetParser.SHOWDATE);
            if (index >= 0) {
                final String showDate = parser.getAttributeValue(index);
                dt.setShowDate(Boolean.parseBoolean(showDate));
            }

            index = Util.getAttributeIndex(parser, WidgetParser.SHOWTIME);
            if (index >= 0) {
                final String showTime = parser.getAttributeValue(index);
                dt.setShowTime(Boolean.parseBoolean(showTime));
            }

            // Must follow the attribute reads: parseBasicWidget moves the parser past the start
            // tag, and XmlPullParser exposes attributes only on a START_TAG event.
            WidgetParser.parseBasicWidget(parser, widget);

        } else if (parser.getName().equals(WidgetParser.LABEL)) {
            widget = WidgetFactory.getLabel();
            final Label label = (Label) widget;

            int index = Util.getAttributeIndex(parser, WidgetParser.SINGLELINE);
            if (index >= 0) {
                label.setSingleLine(Boolean.parseBoolean(parser.getAttributeValue(index)));
            }

            index = Util.getAttributeIndex(parser, WidgetParser.SCROLLABLE);
            if (index >= 0) {
                final boolean b = Boolean.parseBoolean(parser.getAttributeValue(index));
                label.setScrollable(b);
            }

            WidgetParser.parseBasicWidget(parser, widget);

            // Scans to the Label end tag. Only Text children are parsed, and the last one wins.
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_TAG ||
                    !parser.getName().equals(WidgetParser.LABEL); eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals(WidgetParser.TEXT)) {
                        label.setText(TextParser.handleTextElement(parser, WidgetParser.TEXT));
                    }
                }
            }

        } else if (parser.getName().equals(WidgetParser.SLIDER)) {
            widget = WidgetFactory.getSlider();
            final Slider slider = (Slider) widget;

            // Integer.valueOf throws NumberFormatException for a value such as "1.5", which
            // propagates out of this method. With min="0" max="100" increment="5" the slider gets
            // 0, 100 and 5, and no check relates min to max here.
            int index = Util.getAttributeIndex(parser, WidgetParser.MIN);
            if (index >= 0) {
                final String min = parser.getAttributeValue(index);
                slider.setMin(Integer.valueOf(min));
            }

            index = Util.getAttributeIndex(parser, WidgetParser.MAX);
            if (index >= 0) {
                final String max = parser.getAttributeValue(index);
                slider.setMax(Integer.valueOf(max));
            }

            index = Util.getAttributeIndex(parser, WidgetParser.INCREMENT);
            if (index >= 0) {
                final String increment = parser.getAttributeValue(index);
                slider.setIncrement(Integer.valueOf(increment));
            }

            index = Util.getAttributeIndex(parser, WidgetParser.DEFAULT);
            if (index >= 0) {
                final String defaultVal = parser.getAttributeValue(index);
                slider.setDefaultVal(Integer.valueOf(defaultVal));
            }

            WidgetParser.parseBasicWidget(parser, widget);

        } else if (parser.getName().equals(WidgetParser.TEXT_FIELD)) {
            widget = WidgetFactory.getTextField();
            final TextField field = (TextField) widget;

            int index = Util.getAttributeIndex(parser, WidgetParser.LINES);
            if (index >= 0) {
                final String lines = parser.getAttributeValue(index);
                field.setLines(Integer.valueOf(lines));
            }

            index = Util.getAttributeIndex(parser, WidgetParser.TEXT_TYPE);
            if (index >= 0) {
                // Enum.valueOf needs the exact constant name, case included; any other text throws
                // IllegalArgumentException.
                final TextField.TextType textType = TextField.TextType.valueOf(parser.getAttributeValue(index));
                field.setTextType(textType);
            }

            WidgetParser.parseBasicWidget(parser, widget);

            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_TAG ||
                    !parser.getName().equals(WidgetParser.TEXT_FIELD); eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals(WidgetParser.DEFAULT_VALUE)) {
                        field.setDefaultValue(TextParser.handleTextElement(parser, WidgetParser.DEFAULT_VALUE));

                    } else if (parser.getName().equals(WidgetParser.EMPTY_HINT)) {
                        field.setEmptyHint(TextParser.handleTextElement(parser, WidgetParser.EMPTY_HINT));

                    } else if (parser.getName().equals(WidgetParser.VALIDATORS)) {
                        // Each Validators element gets a fresh list, so a second Validators
                        // element replaces the validators collected from the first.
                        field.setValidators(new ArrayList<>());
                        ValidatorsParser.handleValidatorsElement(parser, field.getValidators());
                    }
                }
            }

        } else if (ListItemParser.isListItemElement(parser.getName())) {
            widget = ListItemParser.handleListItemElement(parser);

        } else if (ListGroupParser.isListGroupElement(parser.getName())) {
            widget = ListGroupParser.handleListGroupElement(parser);

        } else if (ImageWidgetParser.IMAGE_WIDGET.equals(parser.getName())) {
            widget = ImageWidgetParser.handleImageWidgetElement(parser);

        } else if (AnimationWidgetParser.ANIMATIONWIDGET.equals(parser.getName())) {
            widget = AnimationWidgetParser.handleAnimationWidgetElement(parser);
        }

        return widget;

    }

    /**
     * Reads what every widget shares, then leaves the parser on the first event its caller must
     * handle. A null widget returns at once without moving the parser. Otherwise the parser
     * advances one event and skips text until the first start or end tag. For
     * <Button><Actions>…</Actions><Text/></Button> the actions are added and the parser ends just
     * past </Actions>. For <Button><Text/></Button> it stops on the Text start tag, so the caller
     * still sees it. For <Button/> it stops on the Button end tag.
     */
    public static void parseBasicWidget(final XmlPullParser parser, final Widget widget) throws XmlPullParserException, IOException {
        if (widget != null) {
            ComponentParser.handleComponentElement(parser, widget);

            // Read before parser.next() below, while the start tag's attributes are still
            // available; the raw string is stored as is.
            int index = Util.getAttributeIndex(parser, WidgetParser.DISPLAY_CONDITION);
            if (index >= 0) {
                widget.setDisplayCondition(parser.getAttributeValue(index));
            }
            parser.next();
            // Only an Actions element as the first child start tag is consumed here
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_TAG;
                 eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals(WidgetParser.ACTIONS)) {
                        final List<Action> actions = widget.getActions();
                        // Collects, in document order, each child that
                        // ActionParser.isActionElement accepts, skips all other children, and ends
                        // on the Actions end tag.
                        for (int actionEventType = parser.getEventType(); actionEventType != XmlPullParser.END_TAG ||
                                !parser.getName().equals(WidgetParser.ACTIONS); actionEventType = parser.next()) {
                            if (actionEventType == XmlPullParser.START_TAG && ActionParser.isActionElement(parser.getName())) {
                                actions.add(ActionParser.handleActionElement(parser));
                            }
                        }
                        // Moves to the event after the Actions end tag, so callers begin on the
                        // widget's remaining content.
                        parser.next();
                    }
                    // Stops at the first child start tag whether or not it was Actions. An Actions
                    // element that is not first is left to the caller, and the scans in
                    // ButtonParser, ImageWidgetParser, AnimationWidgetParser and
                    // handleWidgetElement skip it.
                    break;
                }
            }
        }
    }

    /**
     * Capitalised constants name elements and lower-case ones name attributes; both are matched
     * case-sensitively.
     */
    private static final String ACTIONS = "Actions";

    private static final String BOOLEAN_WIDGET = "BooleanWidget";

    private static final String BUTTON = "Button";

    private static final String COMBO_BOX = "ComboBox";

    private static final String DATE_TIME_PICKER = "DateTimePicker";

    private static final String DEFAULT = "default";

    private static final String DEFAULT_VALUE = "DefaultValue";

    private static final String DISPLAY_CONDITION = "displayCondition";

    private static final String EMPTY_HINT = "EmptyHint";

    private static final String INCREMENT = "increment";

    private static final String IMAGE_PANEL = "ImagePanel";

    private static final String LABEL = "Label";

    private static final String LINES = "lines";

    private static final String MAX = "max";

    private static final String MIN = "min";

    private static final String SCROLLABLE = "scrollable";

    private static final String SHOWDATE = "showDate";

    private static final String SHOWTIME = "showTime";

    private static final String SINGLELINE = "singleLine";

    private static final String SLIDER = "Slider";

    private static final String TEXT = "Text";

    private static final String TEXT_FIELD = "TextField";

    private static final String TEXT_TYPE = "textType";

    private static final String VALIDATORS = "Validators";

    private static final String VIDEO_PANEL = "VideoPanel";

}
