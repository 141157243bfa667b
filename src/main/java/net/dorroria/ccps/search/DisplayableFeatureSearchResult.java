/*
 * Turns a search result row into a map feature whose geometry is the single point each subclass
 * supplies, wrapped as a buffered geometry. Each instance builds its own red-pin style in the
 * constructor and returns it from getStyle. Selecting the feature calls the script function set by
 * id, passing this result, and rowSelected asks the displayed map panel to show this feature's
 * balloon. Unannotated methods here are refused when a script statement tries to call them,
 * because only ScriptCallable ones pass the check in Statement.executeMethod.
 */
package net.dorroria.ccps.search;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FunctionSelectFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.script.function.Functions;

public abstract class DisplayableFeatureSearchResult extends ResultRow
		implements DisplayableFeature, FunctionSelectFeature {
	private String featuredSelectedFunctionId;
	private Style style = null;

	public DisplayableFeatureSearchResult() {
		final Image redPinImg = new Image(new Resource("red_pin.png"));
		// Hot spot offsets are given in dips and converted to pixels for the current display.
		redPinImg.setHotSpotX(GraphicsFactory.convertDipsToPixels(8));
		redPinImg.setHotSpotY(GraphicsFactory.convertDipsToPixels(37));

		style = new Style(redPinImg);
	}

	public abstract Point getPointGeometry();

	@Override
	public BufferedGeometry getBufferedGeometry() {
		return new BufferedGeometry(getPointGeometry());
	}

	@ScriptCallable
	@Override
	public Style getStyle() {
		return style;
	}

	@Override
	public Style getFallbackStyle() {
		return null;
	}

	@Override
	public boolean isDisplayable() {
		return true;
	}

	@Override
	public String getId() {
		return null;
	}

	@ScriptCallable
	@Override
	public CharSequence getTitle() {
		// The title is the row name from getName.
		return getName();
	}

	@ScriptCallable
	@Override
	public void displayFeature() {
		// With no function id set, selecting the feature does nothing.
		if (featuredSelectedFunctionId != null) {
			Functions.callFunction(featuredSelectedFunctionId, this);
		}
	}

	@Override
	public void setFeatureSelectedFunction(final String featuredSelectedFunctionId) {
		this.featuredSelectedFunctionId = featuredSelectedFunctionId;
	}

	@Override
	public boolean isCacheable() {
		return false;
	}


	@ScriptCallable
	public void rowSelected() {
		MapPanel.getDisplayedMapPanel().showBalloonForFeature(this);
	}
}
