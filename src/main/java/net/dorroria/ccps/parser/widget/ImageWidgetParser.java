/*
 * Builds an ImageWidget by reading the common widget data through WidgetParser.parseBasicWidget
 * and then taking its image from an Image child before the ImageWidget end tag.
 */
package net.dorroria.ccps.parser.widget;

import java.io.IOException;

import net.dorroria.ccps.obj.widget.ImageWidget;
import net.dorroria.ccps.obj.widget.WidgetFactory;
import net.dorroria.ccps.parser.ImageParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ImageWidgetParser {

    public static ImageWidget handleImageWidgetElement(final XmlPullParser parser) throws XmlPullParserException, IOException {

        final ImageWidget image = WidgetFactory.getImageWidget();

        WidgetParser.parseBasicWidget(parser, image);

        // If several Image children appear, each later one replaces the image set by the one
        // before.
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_TAG || !ImageWidgetParser.IMAGE_WIDGET.equals(parser.getName()); eventType = parser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals(ImageWidgetParser.IMAGE)) {
                    image.setImage(ImageParser.handleImageElement(parser, ImageWidgetParser.IMAGE));
                }
            }
        }

        return image;

    }

    private static final String IMAGE = "Image";

    /**
     * Package-visible so WidgetParser can recognise this element name and dispatch it here.
     */
    static final String IMAGE_WIDGET = "ImageWidget";
}
