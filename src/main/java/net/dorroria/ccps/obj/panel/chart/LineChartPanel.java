/*
 * Draws a line chart on a platform-neutral canvas from the values a script-set callback returns.
 * draw samples the callback and derives five y labels from the sample range and ten x labels from
 * the callback's x maximum. It then lays out the title, axis titles and tick labels from the
 * outside in, shrinking a plot rectangle held in the curTop/Bot/Left/RightPos variables. That
 * rectangle is filled and gridded, then overlaid with the data area, its outline and a zero line
 * when the range spans zero. The callback must be set before the first draw.
 */
package net.dorroria.ccps.obj.panel.chart;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Path;
import net.dorroria.ccps.graphics.Rect;

public abstract class LineChartPanel extends ChartPanel {

	/**
	 * The paints are static and shared by all instances; the instance initializer below reapplies
	 * the same settings on each construction.
	 */
	private static final Paint BLACK_STROKE_PAINT = GraphicsFactory.createPaint();
	private static final Paint ZERO_STROKE_PAINT = GraphicsFactory.createPaint();
	private static final Paint ZERO_INNER_STROKE_PAINT = GraphicsFactory.createPaint();
	private static final Paint TITLE_LABEL_PAINT = GraphicsFactory.createPaint();
	private static final Paint AXIS_LABEL_PAINT = GraphicsFactory.createPaint();
	private static final Paint WHITE_FILL_PAINT = GraphicsFactory.createPaint();
	private static final Paint BACKGROUND_FILL_PAINT = GraphicsFactory.createPaint();
	private static final Paint GRAPH_FILL_PAINT = GraphicsFactory.createPaint();
	private static final Paint GRAPH_STROKE_PAINT = GraphicsFactory.createPaint();
	private String titleLabel;
	private String xAxisLabel;
	private String yAxisLabel;
	/**
	 * Scratch rectangle that every getTextBounds call in draw overwrites.
	 */
	private Rect textBounds;
	private ChartValueCallback chartValueCallback;

	{
		BLACK_STROKE_PAINT.setColor(0xFF000000); // black
		BLACK_STROKE_PAINT.setStyle(Paint.Style.STROKE);

		ZERO_STROKE_PAINT.setColor(0xFFFFFFFF); // white
		ZERO_STROKE_PAINT.setStyle(Paint.Style.STROKE);
		ZERO_STROKE_PAINT.setStrokeWidth(4);

		ZERO_INNER_STROKE_PAINT.setColor(0xFF000000); // black
		ZERO_INNER_STROKE_PAINT.setStyle(Paint.Style.STROKE);
		ZERO_INNER_STROKE_PAINT.setStrokeWidth(2);

		TITLE_LABEL_PAINT.setColor(0xFF000000); // black
		TITLE_LABEL_PAINT.setStyle(Paint.Style.STROKE);
		TITLE_LABEL_PAINT.setTextSize(30);

		AXIS_LABEL_PAINT.setColor(0xFF000000); // black
		AXIS_LABEL_PAINT.setStyle(Paint.Style.STROKE);
		AXIS_LABEL_PAINT.setTextSize(20);

		WHITE_FILL_PAINT.setColor(0xFFFFFFFF); // white
		WHITE_FILL_PAINT.setStyle(Paint.Style.FILL_AND_STROKE);
		
		BACKGROUND_FILL_PAINT.setColor(Color.rgb(0x99, 0xCC, 0xFF)); // light blue
		BACKGROUND_FILL_PAINT.setStyle(Paint.Style.FILL_AND_STROKE);
		
		GRAPH_FILL_PAINT.setColor(Color.rgb(0x99,0x33,0)); // reddish-brown
		GRAPH_FILL_PAINT.setStyle(Paint.Style.FILL);

		GRAPH_STROKE_PAINT.setColor(Color.rgb(0x99,0x00,0)); // dark red
		GRAPH_STROKE_PAINT.setStyle(Paint.Style.STROKE);
		GRAPH_STROKE_PAINT.setStrokeWidth(3f);
		GRAPH_STROKE_PAINT.setAntiAlias(true);
		GRAPH_STROKE_PAINT.setStrokeJoin(Paint.Join.ROUND);
		
		textBounds = GraphicsFactory.createRect();

	}

	@ScriptCallable
	public void setTitleLabel(String label) {
		titleLabel = label;
	}

	@ScriptCallable
	public void setXAxisLabel(String label) {
		xAxisLabel = label;
	}

	@ScriptCallable
	public void setYAxisLabel(String label) {
		yAxisLabel = label;
	}

	@ScriptCallable
	public void setChartValueCallback(ChartValueCallback chartValueCallback) {
		this.chartValueCallback = chartValueCallback;
	}

	@Override
	public final void draw(Canvas canvas) {
		final int w = canvas.getWidth();
		final int h = canvas.getHeight();
		final long values[] = chartValueCallback.getValues(w/5); // one sample per five pixels of width
		
		// Example: samples {3, 9, -1} give a min of -1 and a max of 9.
		long minValue = Long.MAX_VALUE, maxValue = Long.MIN_VALUE;
		for(long eleVal : values) {
			minValue = Math.min(eleVal,  minValue);
			maxValue = Math.max(eleVal, maxValue);
		}
		final long[] yAxisValues = new long[5];
		// Five labels give four equal steps: min 0 and max 100 give an increment of 25 and labels
		// 0, 25, 50, 75, 100.
		double yAxisIncrement = ((double)(maxValue - minValue)) / (yAxisValues.length-1);
		double yVal = minValue;
		
		for (int i = 0; i < yAxisValues.length; i++) {
			yAxisValues[i] = Math.round(yVal);
			yVal += yAxisIncrement;
		}
		
		final long maxXVal = chartValueCallback.getXAxisMax();
		final long[] xAxisValues = new long[10];
		// Ten labels from 0 to the x maximum in nine steps: a maximum of 90 gives 0, 10, 20 and so
		// on up to 90.
		double xAxisIncrement = maxXVal / ((double)xAxisValues.length-1);
		double xVal = 0;
		for(int i=0; i<xAxisValues.length; i++) {
			xAxisValues[i] = Math.round(xVal);
			xVal += xAxisIncrement;
		}
		
		/* Draw background and labels */
		canvas.drawRect(0, 0, w, h, WHITE_FILL_PAINT);
		// Layout works inward: the top and bottom positions move toward each other and the left
		// position moves right as each strip of text claims its space.
		int curTopYPos = 10;
		canvas.getTextBounds(titleLabel, textBounds, TITLE_LABEL_PAINT);
		// The title is centered, with its baseline one text height below the 10-pixel top margin.
		canvas.drawText(titleLabel, w / 2 - textBounds.width() / 2, curTopYPos += textBounds.height(), TITLE_LABEL_PAINT);
		curTopYPos += 30;
		int curBotYPos = h - 10;
		canvas.getTextBounds(xAxisLabel, textBounds, AXIS_LABEL_PAINT);
		canvas.drawText(xAxisLabel, w / 2 - textBounds.width() / 2, curBotYPos, AXIS_LABEL_PAINT);
		curBotYPos -= textBounds.height();

		canvas.getTextBounds(yAxisLabel, textBounds, AXIS_LABEL_PAINT);
		final Path path = GraphicsFactory.createPath();
		// The y-axis title follows an upward vertical path centered on mid-height, so it reads
		// bottom to top.
		path.moveTo(10+textBounds.height()/2, h/2+textBounds.width()/2);
		path.lineTo(10+textBounds.height()/2, h/2-textBounds.width()/2);
		canvas.drawTextOnPath(yAxisLabel, path, AXIS_LABEL_PAINT);
		int curLeftXPos = 10+textBounds.height();
		int curRightXPos = w - 10;
		
		int xAxisTextMaxWidth = 0;
		// The x labels stand rotated, so the widest one sets the vertical space reserved under the
		// plot.
		for (long val : xAxisValues) {
			canvas.getTextBounds(Long.toString(val), textBounds, BLACK_STROKE_PAINT);
			xAxisTextMaxWidth = Math.max(textBounds.width(), xAxisTextMaxWidth);
		}
		// The height of the last measured x label is used to center the y labels on their grid
		// lines.
		final int axisHeight = textBounds.height();
		
		curBotYPos -= xAxisTextMaxWidth + 10;
		curBotYPos -= 10;
		// There are four gaps between the five grid lines: a plot from y 70 to 470 gives a yInc of
		// 100.
		double yInc = (curBotYPos-curTopYPos)/((double)yAxisValues.length-1);
		double curYPos = curBotYPos + (axisHeight/2);
				
		int yAxisTextMaxWidth = 0;
		for (long val : yAxisValues) {
			canvas.getTextBounds(Long.toString(val), textBounds, BLACK_STROKE_PAINT);
			// The y labels are drawn from the bottom up, minimum first; the widest one then sets
			// the plot's left edge.
			canvas.drawText(Long.toString(val), curLeftXPos + 10, Math.round(curYPos), BLACK_STROKE_PAINT);
			curYPos -= yInc;
			yAxisTextMaxWidth = Math.max(textBounds.width(), yAxisTextMaxWidth);
		}
		curLeftXPos += yAxisTextMaxWidth + 10;
		curLeftXPos += 10;
		canvas.drawRect(curLeftXPos, curTopYPos, curRightXPos, curBotYPos, BACKGROUND_FILL_PAINT);

		/* Draw x-axis values */
		double xInc = (curRightXPos - curLeftXPos) / ((double)xAxisValues.length-1);
		double curXPos = curLeftXPos;
		for (long val : xAxisValues) {
			canvas.getTextBounds(Long.toString(val), textBounds, BLACK_STROKE_PAINT);
			final Path p = GraphicsFactory.createPath();
			// Each x label reads upward and ends 10 pixels below the plot.
			p.moveTo(Math.round(curXPos), curBotYPos + textBounds.width() + 10);
			p.lineTo(Math.round(curXPos), curBotYPos + 10);
			canvas.drawTextOnPath(Long.toString(val), p, BLACK_STROKE_PAINT);
			curXPos += xInc;
		}

		
		/* Draw axes divider lines */
		curXPos = curLeftXPos;
		for (int i=0; i<xAxisValues.length; i++) {
			// The first line spans the full plot height as the y axis; the others are 5-pixel
			// ticks below the plot.
			canvas.drawLine(Math.round(curXPos), curBotYPos+5, Math.round(curXPos), i > 0 ? curBotYPos : curTopYPos, BLACK_STROKE_PAINT);
			curXPos += xInc;
		}
		curYPos = curBotYPos;
		// Keeps the bottom edge for the zero line, because curYPos is reused below.
		final double startLineChartYPos = curYPos;
		for (int i=0; i<yAxisValues.length; i++) {
			canvas.drawLine(curLeftXPos - 5, Math.round(curYPos), curRightXPos, Math.round(curYPos), BLACK_STROKE_PAINT);
			curYPos -= yInc;
		}

		
		//draw line graph
		final long yValDif = maxValue - minValue;
		final int yHeight = curBotYPos - curTopYPos;
		// Samples span the full plot width: 100 samples over 396 pixels give a step of 4.
		xInc = (curRightXPos - curLeftXPos) / (double)(values.length-1);
		curXPos = curLeftXPos;
		Path dataPath = GraphicsFactory.createPath();
		Path dataPathFill = GraphicsFactory.createPath();
		for(long val : values) {
			// Values are scaled linearly: with min 0, max 100 and yHeight 200, a value of 25 sits
			// 50 pixels above the bottom. A flat series lies on the bottom edge.
			curYPos = curBotYPos - (yValDif == 0 ? 0 : ((val-minValue)/(double)yValDif)*yHeight);
			// The first sample, whose x still equals the left edge, starts both paths.
			if (curXPos == curLeftXPos) {
				dataPath.moveTo((float)curXPos, (float)curYPos);
				dataPathFill.moveTo((float)curXPos, (float)curYPos);
		   } else {
		        dataPath.lineTo((float)curXPos, (float)curYPos);
		        dataPathFill.lineTo((float)curXPos, (float)curYPos);
		   }
			curXPos += xInc;
		}
		// The fill path is closed along the bottom edge; the stroke is drawn after it so it stays
		// on top.
		dataPathFill.lineTo(curRightXPos, curBotYPos);
		dataPathFill.lineTo(curLeftXPos, curBotYPos);
		dataPathFill.close();
		canvas.drawPath(dataPathFill, GRAPH_FILL_PAINT);
		canvas.drawPath(dataPath, GRAPH_STROKE_PAINT);
		
		//Draw zero line if it falls in range
		if (minValue < 0 && maxValue > 0) {
			// Zero lies at |min| / (max - min) of the plot height: min -50 and max 150 put it a
			// quarter of the way up, because (length-1)*yInc equals the plot height.
			final double zPercentOfAxis = (double)Math.abs(minValue)/(maxValue - minValue);
			final long zeroYPos = Math.round(startLineChartYPos) - (long)((yAxisValues.length-1)*yInc*zPercentOfAxis);
			// A 2-pixel black line over a 4-pixel white one gives a white-edged zero line that
			// extends 2 pixels past each side of the plot.
			canvas.drawLine(curLeftXPos-2, Math.round(zeroYPos), curRightXPos+2, Math.round(zeroYPos), ZERO_STROKE_PAINT);
			canvas.drawLine(curLeftXPos-2, Math.round(zeroYPos), curRightXPos+2, Math.round(zeroYPos), ZERO_INNER_STROKE_PAINT);
		}
		
		
	}

}
