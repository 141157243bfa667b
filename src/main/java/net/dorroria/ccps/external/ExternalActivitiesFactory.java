/*
 * Static gateway to ExternalActivities; IMPL must be set first, or getExternalActivities throws
 * NullPointerException.
 */
package net.dorroria.ccps.external;

public abstract class ExternalActivitiesFactory {
	public static ExternalActivitiesFactory IMPL;

	public static ExternalActivities getExternalActivities() {
		return IMPL._getExternalActivities();
	}

	protected abstract ExternalActivities _getExternalActivities();
}
