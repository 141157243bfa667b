package net.dorroria.ccps;

/**
 * Contains the variables that are configured specifically for each type of build (debug/release).
 *
 */
public final class BuildConfiguration {
	/**
	 * Values meant to differ per build type; both are off here.
	 */
	public static final Boolean DEBUG = false;
	public static final Boolean DEBUG_COLORS = false;
}
