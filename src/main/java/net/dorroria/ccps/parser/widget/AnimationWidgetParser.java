/*
 * Builds an AnimationWidget, a list of timed image frames, from its XML element.
 * WidgetParser.parseBasicWidget first reads the shared widget data and any leading Actions block.
 * The parser is then walked forward to the matching AnimationWidget end tag. Each Frame child
 * becomes one Frame, appended in document order once its own end tag is reached.
 */
package net.dorroria.ccps.parser.widget;

import java.io.IOException;
import java.util.List;

import net.dorroria.ccps.obj.widget.AnimationWidget;
import net.dorroria.ccps.obj.widget.WidgetFactory;
import net.dorroria.ccps.parser.ImageParser;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class AnimationWidgetParser {

    public static AnimationWidget handleAnimationWidgetElement(final XmlPullParser parser) throws XmlPullParserException, IOException {

        final AnimationWidget anim = WidgetFactory.getAnimationWidget();

        WidgetParser.parseBasicWidget(parser, anim);

        // Starts from the event parseBasicWidget left the parser on, which may already be this
        // element's end tag, so an empty animation gets no frames.
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_TAG ||
                !AnimationWidgetParser.ANIMATIONWIDGET.equals(parser.getName()); eventType = parser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                if (AnimationWidgetParser.FRAME.equals(parser.getName())) {
                    final List<AnimationWidget.Frame> frames = anim.getFrames();
                    final AnimationWidget.Frame frame = new AnimationWidget.Frame();

                    // Read while the parser still sits on the Frame start tag, because the inner
                    // loop moves it away. Without the attribute the Frame keeps whatever duration
                    // its constructor gives it, and a non-integer value throws
                    // NumberFormatException.
                    int index = Util.getAttributeIndex(parser, AnimationWidgetParser.DURATION);
                    if (index >= 0) {
                        frame.duration = Integer.parseInt(parser.getAttributeValue(index));
                    }

                    for (int frameEventType = parser.getEventType(); frameEventType != XmlPullParser.END_TAG ||
                            !AnimationWidgetParser.FRAME.equals(parser.getName()); frameEventType = parser.next()) {
                        if (frameEventType == XmlPullParser.START_TAG) {
                            if (parser.getName().equals(AnimationWidgetParser.IMAGE)) {
                                // If a frame holds several Image children, the last one parsed is
                                // kept.
                                frame.image = ImageParser.handleImageElement(parser, AnimationWidgetParser.IMAGE);
                            }
                        }
                    }

                    frames.add(frame);
                }
            }
        }

        return anim;

    }

    static final String ANIMATIONWIDGET = "AnimationWidget";

    private static final String DURATION = "duration";

    private static final String FRAME = "Frame";

    private static final String IMAGE = "Image";
}
