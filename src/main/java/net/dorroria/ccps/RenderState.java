package net.dorroria.ccps;

/**
 * How a screen is being rendered: freshly, again as it is, or on going back in the history.
 */
public enum RenderState {
	NEW, SAME, BACK
}
