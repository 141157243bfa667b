/*
 * Builds a Button from its XML element. WidgetParser.parseBasicWidget reads the common widget data
 * first. The children up to the closing tag then supply the text and the plain, normal and pressed
 * images.
 */
package net.dorroria.ccps.parser.widget;

import java.io.IOException;

import net.dorroria.ccps.obj.widget.Button;
import net.dorroria.ccps.obj.widget.WidgetFactory;
import net.dorroria.ccps.parser.ImageParser;
import net.dorroria.ccps.parser.TextParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ButtonParser {

    /**
     * TAG is the end-tag name that stops the scan, and WidgetParser passes "Button". Children with
     * other names are skipped, and a repeated child calls its setter again with the later value.
     */
    public static Button handleButtonElement(final XmlPullParser parser, final String TAG) throws XmlPullParserException, IOException {

        final Button button = WidgetFactory.getButton();

        WidgetParser.parseBasicWidget(parser, button);

        // Begins at whatever event parseBasicWidget stopped on, so a Text or image element that is
        // the first child is still handled here.
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_TAG || !parser.getName().equals(TAG); eventType = parser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals(ButtonParser.TEXT)) {
                    button.setText(TextParser.handleTextElement(parser, ButtonParser.TEXT));

                } else if (parser.getName().equals(ButtonParser.IMAGE)) {
                    button.setImage(ImageParser.handleImageElement(parser, ButtonParser.IMAGE));

                } else if (parser.getName().equals(ButtonParser.NORMAL_IMAGE)) {
                    button.setNormalImage(ImageParser.handleImageElement(parser, ButtonParser.NORMAL_IMAGE));

                } else if (parser.getName().equals(ButtonParser.PRESSED_IMAGE)) {
                    button.setPressedImage(ImageParser.handleImageElement(parser, ButtonParser.PRESSED_IMAGE));
                }
            }
        }

        return button;

    }

    private static final String IMAGE = "Image";

    private static final String NORMAL_IMAGE = "NormalImage";

    private static final String PRESSED_IMAGE = "PressedImage";

    private static final String TEXT = "Text";

}
