package net.dorroria.ccps.util;

/**
 * Helper functions for database access
 *
 */
public final class DBHelper {

	/**
	 * Generates an SQL IN clause for the given column from the given values. Null values are skipped and single
	 * quotes in the values are escaped.
	 *
	 * @param values Input values for the IN clause
	 * @param columnName The name of the column/field name to be used in query statement
	 * @return The IN clause, wrapped in parentheses
	 */
	public static String generateInClause(final Object[] values, final String columnName) {
		final StringBuilder sb = new StringBuilder();

		sb.append("(" + columnName + " in (");

		// Generate the IN list for the search
		int index = 0;
		for (final Object o : values) {
			if (o != null) {
				// Start a new IN list after every 1000 values
				if (++index > 1000) {
					index = 1;
					sb.append(") or " + columnName + " in (");
				}

				final String delim = index == 1 ? "" : ", ";

				final String safeValue = o.toString().replace("'", "''");
				sb.append(delim + "'" + safeValue + "'");
			}
		}
		sb.append("))");

		return sb.toString();
	}
}
