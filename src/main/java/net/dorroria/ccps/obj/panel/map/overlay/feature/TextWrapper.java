/*
 * Breaks text into lines for drawing at a given pixel width, measuring each word with the canvas
 * and paint, and records the widest line in maxWidth. The constructor runs the whole layout once,
 * so toString only returns the stored result, with lines joined by newlines.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.Paint;

public final class TextWrapper {

	private final String text;

	private final Paint textPaint;

	private final int width;

	private final boolean wrapBefore;

	private final StringBuilder written;

	float maxWidth;

	public TextWrapper(final String text, final Paint textPaint, final Canvas canvas, final int width) {
		this.text = text;
		this.textPaint = textPaint;
		this.width = width;

		this.wrapBefore = false;

		written = new StringBuilder(text.length());

		maxWidth = -1;

		calculate(canvas);
	}

	private void calculate(final Canvas canvas) {
		float currentWidth = 0;

		final StringBuilder thisLine = new StringBuilder();

		final float spaceWidth = canvas.measureText(" ", textPaint);

		final String[] words = text.split("\\s+");

		for (int i = 0; i < words.length; i++) {
			// Splitting on whitespace runs gives an empty first token when the text starts with
			// whitespace; this check skips it.
			if (!"".equals(words[i])) {
				final float thisWidth = canvas.measureText(words[i], textPaint);

				// A line closes only once it has reached width, so the word that pushes it past
				// stays on it: with width 100, a line at 60 and a 45-pixel word, the line ends
				// above 100 and the next word starts a new line.
				if (currentWidth >= width) {
					if (currentWidth > maxWidth) {
						maxWidth = currentWidth;
					}

					written
						.append(thisLine)
					.append('\n');
					thisLine.setLength(0);

					currentWidth = 0;
				}

				if (currentWidth + thisWidth + 1 > width) {
					if (wrapBefore) {
						if (currentWidth > maxWidth) {
							maxWidth = currentWidth;
						}

						written
							.append(thisLine)
						.append('\n');
						thisLine.setLength(0);

						currentWidth = 0;
					} else if (thisLine.length() > 0) {
						thisLine.append(' ');
						currentWidth += spaceWidth;
					}
				} else if (thisLine.length() > 0) {
					thisLine.append(' ');
					currentWidth += spaceWidth;
				}

				thisLine.append(words[i]);
				currentWidth += thisWidth;
			}
		}

		// Empty text still reaches here with width 0, so maxWidth becomes 0 instead of the initial
		// -1.
		if (currentWidth > maxWidth) {
			maxWidth = currentWidth;
		}

		if (thisLine.length() > 0) {
			written.append(thisLine);
		}
	}

	@Override
	public final String toString() {
		return written.toString();
	}

}
