/*
 * Turns panel elements read through an XmlPullParser into Panel objects. isPanelElement lists the
 * fifteen tag names that handlePanelElement has a branch for. handlePanelElement is called with
 * the parser on a panel's start tag and builds the panel, mostly through PanelFactory or a
 * dedicated sub-parser, reading shared widget attributes with WidgetParser.parseBasicWidget. For
 * most types it then walks forward to the matching end tag, passing child elements to the Widgets,
 * list, dynamic-data and other parsers. parseBasicPanel reads a run of Overlay elements, recursing
 * into handlePanelElement for each overlay's panel, and sorts them by z-index. The class holds no
 * fields, and every method is static and works from the caller's parser position.
 */
package net.dorroria.ccps.parser.panel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import net.dorroria.ccps.obj.panel.GridPanel;
import net.dorroria.ccps.obj.panel.LinearPanel;
import net.dorroria.ccps.obj.panel.Overlay;
import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.obj.panel.PanelFactory;
import net.dorroria.ccps.obj.panel.TablePanel;
import net.dorroria.ccps.obj.panel.TableRow;
import net.dorroria.ccps.obj.panel.image.ImagePanel;
import net.dorroria.ccps.obj.panel.listpanel.ListPanel;
import net.dorroria.ccps.obj.panel.magnifier.MagnifierPanel;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.swipepanel.SwipePanel;
import net.dorroria.ccps.obj.widget.Widget;
import net.dorroria.ccps.parser.ImageParser;
import net.dorroria.ccps.parser.Util;
import net.dorroria.ccps.parser.panel.arcmenu.ArcMenuPanelParser;
import net.dorroria.ccps.parser.panel.chart.ChartPanelParser;
import net.dorroria.ccps.parser.panel.listpanel.DynamicDataParser;
import net.dorroria.ccps.parser.panel.listpanel.ListGroupParser;
import net.dorroria.ccps.parser.panel.listpanel.ListItemParser;
import net.dorroria.ccps.parser.panel.magnifier.ZoomableWidgetsParser;
import net.dorroria.ccps.parser.panel.map.MapPanelParser;
import net.dorroria.ccps.parser.widget.WidgetParser;
import net.dorroria.ccps.parser.widget.WidgetsParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// The interface between the XML document and the various panel parsers
public abstract class PanelParser {

	/**
	 * Each name accepted here matches one branch of handlePanelElement, so adding a panel type
	 * means changing both. The comparison is exact and case-sensitive.
	 */
	public static boolean isPanelElement(String element) {
		return (("ColorPicker".equals(element)) ||
        element.equals("LinearPanel") ||
				element.equals("SwipePanel") ||
				element.equals("ListPanel") ||
				element.equals("MapPanel") ||
				element.equals("TablePanel") ||
				element.equals("GridPanel") ||
				element.equals("ProgressPanel") ||
				element.equals("ImagePanel") ||
				element.equals("VideoPanel") ||
				element.equals("CameraPanel")  ||
				element.equals("DrawCanvas") ||
				element.equals("Magnifier") ||
				element.equals("ArcMenuPanel") ||
				element.equals("ChartPanel"));
	}

	// Please note that the tag name must not have any child tags of the same name (cannot be nesting), for nested elements, use separate check for Start and End tags
	public static Panel handlePanelElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Stays null for any tag name that has no branch below.
		Panel panel = null;
		// Attributes are read first, while the parser is still on the start tag, because
		// XmlPullParser only exposes attributes on a START_TAG event.
		if (parser.getName().equals("LinearPanel")) {
			LinearPanel linearPanel = PanelFactory.getLinearPanel();
			panel = linearPanel;

			int lIdx;
			// valueOf needs the exact name of an Orientation constant; any other text throws
			// IllegalArgumentException.
			if ((lIdx=Util.getAttributeIndex(parser, "orientation")) >= 0)
				linearPanel.setOrientation(LinearPanel.Orientation.valueOf(parser.getAttributeValue(lIdx)));

      int eventTransparentIdx;
      if ((eventTransparentIdx=Util.getAttributeIndex(parser, "eventTransparent")) >= 0)
        linearPanel.setEventTransparent(Boolean.valueOf(parser.getAttributeValue(eventTransparentIdx)));

			// LinearPanel, DrawCanvas, ColorPicker and ChartPanel are the only branches that call
			// parseBasicPanel, so only they read overlays.
			WidgetParser.parseBasicWidget(parser, panel);
			parseBasicPanel(parser, panel);

			int type;
			// Exits only on the LinearPanel end tag, so the method returns with the parser on it.
			// Children other than Widgets are stepped over.
			while ((type = parser.getEventType()) != XmlPullParser.END_TAG || !parser.getName().equals("LinearPanel")) {
				if (type == XmlPullParser.START_TAG) {
					if (parser.getName().equals("Widgets"))
						WidgetsParser.handleWidgetsElement(parser, linearPanel.getWidgets());
				}
				parser.next();
			}

		} else if (parser.getName().equals("SwipePanel")) {
			SwipePanel swipePanel = PanelFactory.getSwipePanel();
			panel = swipePanel;

			int idx;
			// idx is reused for each attribute. parseBoolean gives false for anything but "true"
			// in any case. parseInt turns "5" into 5 and throws NumberFormatException on
			// non-integer text.
			if ((idx=Util.getAttributeIndex(parser, "showPaging")) >= 0)
				swipePanel.setShowPaging(Boolean.parseBoolean(parser.getAttributeValue(idx)));
			if ((idx=Util.getAttributeIndex(parser, "autoSwitchSpeedSeconds")) >= 0)
				swipePanel.setAutoSwitchSpeedSeconds(Integer.parseInt(parser.getAttributeValue(idx)));

			// There is no parseBasicPanel call here, so overlays are not read for SwipePanel.
			WidgetParser.parseBasicWidget(parser, panel);

			int type;
			while ((type = parser.getEventType()) != XmlPullParser.END_TAG || !parser.getName().equals("SwipePanel")) {
				if (type == XmlPullParser.START_TAG) {
					if (parser.getName().equals("Widgets"))
						WidgetsParser.handleWidgetsElement(parser, swipePanel.getWidgets());
					else if (parser.getName().equals("DynamicData"))
						DynamicDataParser.handleDynamicDataElement(parser, panel);
				}
				parser.next();
			}

		} else if (parser.getName().equals("ListPanel")) {
			ListPanel listPanel = new ListPanel();
			panel = listPanel;

			WidgetParser.parseBasicWidget(parser, panel);

			int type;
			// Groups and items go into one list in document order; for example, Group, Item, Group
			// gives three entries.
			while ((type = parser.getEventType()) != XmlPullParser.END_TAG || !parser.getName().equals("ListPanel")) {
				if (type == XmlPullParser.START_TAG) {
					if (ListGroupParser.isListGroupElement(parser.getName()))
						listPanel.getListItems().add(ListGroupParser.handleListGroupElement(parser));
					else if (ListItemParser.isListItemElement(parser.getName()))
						listPanel.getListItems().add(ListItemParser.handleListItemElement(parser));
					else if (parser.getName().equals("DynamicData"))
						DynamicDataParser.handleDynamicDataElement(parser, panel);
				}
				parser.next();
			}

		} else if (parser.getName().equals("MapPanel")) {
			MapPanel mapPanel;
			panel = mapPanel = PanelFactory.getMapPanel();
			// There is no parseBasicWidget call here; MapPanelParser.handleMapPanelElement takes
			// the element from its start tag.
			MapPanelParser.handleMapPanelElement(mapPanel, parser);

		} else if (parser.getName().equals("TablePanel")) {
			TablePanel tablePanel = PanelFactory.getTablePanel();
			panel = tablePanel;

			WidgetParser.parseBasicWidget(parser, panel);

			int type;
			while ((type = parser.getEventType()) != XmlPullParser.END_TAG || !parser.getName().equals("TablePanel")) {
				// Only TableRow start tags are handled; any other child of TablePanel is stepped
				// over.
				if (type == XmlPullParser.START_TAG && parser.getName().equals("TableRow")) {
					TableRow row = new TableRow();
					List<Widget> widgets = row.widgets;

          // Steps off the TableRow start tag so the inner loop sees only the row's contents.
          parser.next();
					// Collects widget start tags in document order until the row's end tag;
					// non-widget elements are ignored.
					while ((type = parser.getEventType()) != XmlPullParser.END_TAG || !parser.getName().equals("TableRow")) {
						if (type == XmlPullParser.START_TAG)
							if (WidgetParser.isWidgetElement(parser.getName()))
								widgets.add(WidgetParser.handleWidgetElement(parser));
						parser.next();
					}
					// The row is added only once its end tag is reached; the outer next() then
					// moves past that end tag.
					tablePanel.getTableRows().add(row);
				}
				parser.next();
			}

		} else if (parser.getName().equals("GridPanel")) {
			GridPanel gridPanel = PanelFactory.getGridPanel();
			panel = gridPanel;

			int idx;
			// cols must be an integer; "3" gives 3 columns.
			if ((idx=Util.getAttributeIndex(parser, "cols")) >= 0)
				gridPanel.setColumns(Integer.parseInt(parser.getAttributeValue(idx)));

			WidgetParser.parseBasicWidget(parser, panel);

			int type;
			while ((type = parser.getEventType()) != XmlPullParser.END_TAG || !parser.getName().equals("GridPanel")) {
				// DynamicData is the only child GridPanel acts on.
				if (type == XmlPullParser.START_TAG && parser.getName().equals("DynamicData"))
					DynamicDataParser.handleDynamicDataElement(parser, panel);
				parser.next();
			}

		} else if (parser.getName().equals("ProgressPanel")) {
			// There is no end-tag loop, so the parser is left wherever parseBasicWidget leaves it.
			panel = PanelFactory.getProgressPanel();
			WidgetParser.parseBasicWidget(parser, panel);
    }else if (parser.getName().equals("ImagePanel")) {
			ImagePanel imgPanel = PanelFactory.getImagePanel();
			panel = imgPanel;
      // minZoom and maxZoom are parsed as floats, so "0.5" becomes 0.5f. Both are set before
      // MapPanelParser receives the panel.
      int idx = Util.getAttributeIndex(parser, "minZoom");
      String value = parser.getAttributeValue(idx);
      float minZoom= Float.parseFloat(value);

			idx= Util.getAttributeIndex(parser, "maxZoom");
      String value2 = parser.getAttributeValue(idx);
      float maxZoom= Float.parseFloat(value2);

			imgPanel.setMinZoom(minZoom);
			imgPanel.setMaxZoom(maxZoom);

			MapPanelParser.handleMapPanelElement(imgPanel, parser);

			// If the parser is not on a start tag, it steps forward once before the scan for the
			// first child start tag.
			if (parser.getEventType() != XmlPullParser.START_TAG)
				parser.next();

			int type;
			while ((type = parser.getEventType()) != XmlPullParser.END_TAG || !parser.getName().equals("ImagePanel")) {
				if (type == XmlPullParser.START_TAG) {
					// Only a first child named Image sets the image; any other first child leaves
					// it unset. Either way the parser is then moved to the ImagePanel end tag.
					if (parser.getName().equals("Image")){
						imgPanel.setImage(ImageParser.handleImageElement(parser, "Image"));
						parser.next();
					}
					// Children after the first child start tag are skipped up to the end tag
					while (parser.getEventType() != XmlPullParser.END_TAG ||
							!parser.getName().equals("ImagePanel")) {
						parser.next();
					}
					// Returns with the parser on the ImagePanel end tag. If no child start tag
					// appears, the loop stops at that end tag and falls through with the image
					// unset.
					return panel;
				}
				parser.next();
			}

		} else if (parser.getName().equals("VideoPanel")) {
			panel = PanelFactory.getVideoPanel();
			WidgetParser.parseBasicWidget(parser, panel);

			// Any children of VideoPanel are skipped unread.
			while (parser.getEventType() != XmlPullParser.END_TAG ||
					!parser.getName().equals("VideoPanel")) {
				parser.next();
			}

		} else if (parser.getName().equals("CameraPanel")) {
			panel = PanelFactory.getCameraPanel();
			WidgetParser.parseBasicWidget(parser, panel);

			while (parser.getEventType() != XmlPullParser.END_TAG ||
					!parser.getName().equals("CameraPanel")) {
				parser.next();
			}
		} else if (parser.getName().equals("DrawCanvas")) {
			panel = PanelFactory.getDrawCanvasPanel();
			WidgetParser.parseBasicWidget(parser, panel);
      // As for ColorPicker below, there is no end-tag loop; the parser stays where parseBasicPanel
      // leaves it.
      parseBasicPanel(parser, panel);

    } else if ("ColorPicker".equals(parser.getName())) {
      panel = PanelFactory.getColorPickerPanel();
      WidgetParser.parseBasicWidget(parser, panel);
      parseBasicPanel(parser, panel);

		} else if (parser.getName().equals("Magnifier")) {
			MagnifierPanel magnifierComponent = PanelFactory.getMagnifierPanel();
			panel = magnifierComponent;
      // The set keeps first-seen order and drops repeated ids across every ZoomableWidgets child;
      // for example, a, b, a gives a, b.
      LinkedHashSet<String> ids = new LinkedHashSet<>();
			WidgetParser.parseBasicWidget(parser, panel);
      int type;
			while ((type = parser.getEventType()) != XmlPullParser.END_TAG || ! parser.getName().equals("Magnifier")) {
        if (type == XmlPullParser.START_TAG) {
          if (parser.getName().equals("ZoomableWidgets")) {
            ZoomableWidgetsParser.handleZoomableWidgetsElement(parser, ids);
          }
        }
        parser.next();
      }
      // Assigned only after the end tag, so ids from all ZoomableWidgets blocks are included.
      magnifierComponent.setZoomableWidgetIds(ids);
		} else if (parser.getName().equals("ArcMenuPanel")) {
			// ArcMenuPanelParser builds the whole panel and returns it.
			panel = ArcMenuPanelParser.handleArcMenuPanelElement(parser);

		} else if (parser.getName().equals("ChartPanel")) {
      int attrIdx;
      // Stays null when the type attribute is absent.
      String chartType = null;
      if ((attrIdx=Util.getAttributeIndex(parser, "type")) >= 0)
        chartType = parser.getAttributeValue(attrIdx);

      // A missing type selects line, the only chart type; any other type leaves panel null at
      // this point.
      if (chartType == null || ChartPanelParser.Types.line.toString().equals(chartType))
        panel = PanelFactory.getLineChartPanel();
      // Overlays are read for chart panels too.
      WidgetParser.parseBasicWidget(parser, panel);
      parseBasicPanel(parser, panel);
    }

		return panel;
	}

  /**
   * Reads a run of sibling Overlay elements into a list sorted by descending z-index. The panel's
   * overlays change only when the element found first is named Overlay.
   */
  public static void parseBasicPanel(XmlPullParser parser, Panel panel)
      throws XmlPullParserException, IOException  {
    Util.findStartElement(parser);
    if (parser.getName().equals("Overlay")) {
      ArrayList<Overlay> overlays = new ArrayList<>();
      int type = parser.getEventType();
      // Repeats while the parser stands on an Overlay start tag, so consecutive Overlay siblings
      // are all collected.
      while (type == XmlPullParser.START_TAG && parser.getName().equals("Overlay")) {
        int idx;
        // zindex defaults to 1 when the attribute is missing.
        int zIndex = 1;
        if ((idx=Util.getAttributeIndex(parser, "zindex")) >= 0)
          zIndex = Integer.parseInt(parser.getAttributeValue(idx));
        // An overlay's first element is parsed as a panel through recursion, so an overlay can
        // hold any panel type, including one with its own overlays. An Overlay with no such child
        // adds nothing.
        if (Util.findNextElement(parser) == XmlPullParser.START_TAG && !parser.getName().equals("Overlay")) {
          Panel p = handlePanelElement(parser);
          overlays.add(new Overlay(p, zIndex));
        }
        // Two further advances follow; the event type from the second decides whether another
        // Overlay is read.
        Util.findNextElement(parser);
        type = Util.findNextElement(parser);
      }
      // Highest z-index first
      Collections.sort(overlays, new Comparator<Overlay>() {
        @Override public int compare(Overlay a, Overlay b) {
          // Sorts in descending order, so z-indexes 1, 5, 3 become 5, 3, 1. Collections.sort is
          // stable, so equal z-indexes keep document order.
          return b.zIndex - a.zIndex;
        }
      });
      // The list can be empty when no Overlay held a panel start tag.
      panel.setPanelOverlays(overlays);
    }
  }

}
