/*
 * Supplies a new Android external-activities object on each call.
 */
package net.dorroria.ccps.external;

public final class AndroidExternalActivitiesFactory extends ExternalActivitiesFactory {
	@Override
	public final ExternalActivities _getExternalActivities() {
		return new AndroidExternalActivities();
	}
}
