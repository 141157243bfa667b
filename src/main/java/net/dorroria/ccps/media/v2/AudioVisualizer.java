/*
 * Draws a scrolling waveform of recent audio amplitudes, mirrored above and below the vertical
 * centre. The waveform is scaled so the largest kept amplitude fills half the height. addAmplitude
 * appends values and trims the oldest beyond maxValues, and onDraw recomputes maxValues from the
 * view width.
 */
package net.dorroria.ccps.media.v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.LinkedList;

import net.dorroria.ccps.graphics.GraphicsFactory;

public final class AudioVisualizer extends View {
	
	private static final int LINE_WIDTH = GraphicsFactory.convertDipsToPixels(2);

	private float maxAmplitude = 0;
	/**
	 * Created only in onSizeChanged, so addAmplitude, clear and onDraw need the view to have been
	 * laid out first.
	 */
	private LinkedList<Float> amplitudes;
	private Paint paint = new Paint();
	/**
	 * Number of samples kept: 100 until the first draw, then the width in bars minus one.
	 */
	private int maxValues = 100;
	private int barWidth;
	
	public AudioVisualizer(Context context) {
		super(context);
		paint.setColor(0xFF0000FF);
		paint.setStrokeWidth(LINE_WIDTH);
		paint.setAntiAlias(true);
        barWidth = GraphicsFactory.convertDipsToPixels(6); //set the width of each bar to 6dp.
		setBackgroundColor(0xFF000000);
	}
	
	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		amplitudes = new LinkedList<Float>();
	}
	
	public final void clear() {
		amplitudes.clear();
		maxAmplitude = 0;
		maxValues = 100;
	}
	
	public final void addAmplitude(float amplitude) {
		amplitudes.add(amplitude);
		if (amplitude > maxAmplitude) {
			maxAmplitude = amplitude;
		}
		// A loop rather than an if, because onDraw may have lowered maxValues well below the
		// current size.
		while (amplitudes.size() > maxValues) {
			Float valueRemoved = amplitudes.removeFirst();
			/*
			 *  Check to see if we just removed the current maximum value - if so then we need to find the new maximum value so that 
			 *  the scale is adjusted correctly
			 */
			if (valueRemoved == maxAmplitude) {
				float newMax = 0;
				for (float f : amplitudes) {
					if (f > newMax) {
						newMax = f;
					}
				}
				maxAmplitude = newMax;
			}
		}
	}
	
	@Override
	public final void onDraw(Canvas canvas) {
		synchronized (amplitudes) {
			// Example: a 600px width with bars of 12px keeps 600 / 12 - 1 = 49 samples; any extra
			// samples are dropped on the next addAmplitude.
			maxValues = getWidth() / barWidth - 1;
		    int middle = getHeight() / 2;
		    // Nothing is drawn until a positive amplitude arrives, which also keeps the division
		    // below from dividing by zero.
		    if (maxAmplitude > 0) {
		    	float lastX = 0, curX = 0;
		    	// MAX_VALUE marks that there is no previous sample yet, so the first sample is
		    	// drawn as points and each later one as lines from the one before.
		    	float lastYtop = Float.MAX_VALUE, curYtop = 0;
		    	float lastYbottom = Float.MAX_VALUE, curYbottom = 0;
		    	for (float curAmp : amplitudes) {
		    		curX += barWidth;
		    		// Example: with a half-height of 100 and an amplitude of half the maximum, the
		    		// top is at 50 and the bottom at 150.
		    		curYtop = middle - middle * (curAmp / maxAmplitude);
		    		curYbottom = middle + middle * (curAmp / maxAmplitude);
		    		if (lastYtop != Float.MAX_VALUE) {
		    			canvas.drawLine(lastX, lastYtop, curX, curYtop, paint);
		    		} else {
		    			canvas.drawPoint(curX, curYtop, paint);
		    		}
		    		if (lastYbottom != Float.MAX_VALUE) {
		    			canvas.drawLine(lastX, lastYbottom, curX, curYbottom, paint);
		    		} else {
		    			canvas.drawPoint(curX, curYbottom, paint);
		    		}
		    		lastX = curX;
		    		lastYtop = curYtop;
		    		lastYbottom = curYbottom;
		    	}
		    }
		}
	}
}
