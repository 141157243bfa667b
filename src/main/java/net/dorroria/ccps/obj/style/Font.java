/*
 * Font settings for a Style; size is boxed and may be null.
 */
package net.dorroria.ccps.obj.style;

public final class Font {
	public Integer size;
}
