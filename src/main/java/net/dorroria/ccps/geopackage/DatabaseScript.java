package net.dorroria.ccps.geopackage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * Parses a series of SQL commands from a file and then will execute
 * each of those commands in a SQLiteDatabase. If a substitutions Map is
 * provided, then each instance in the command of $key$ will be
 * replaced by the respective substitution value.
 */
public class DatabaseScript {

	private static final Logger LOG = LoggerFactory.IMPL;

	private final List<String> statements;

	public DatabaseScript(String sqlResource) {
		statements = new ArrayList<>();
		readScript(sqlResource);
	}

	/**
	 * Read the listed resource to parse the SQL statements into the statements member.
	 * Statements are in the resource file all separated by forward slashes (/). Line
	 * comments (--) are stripped and inner line breaks are replaced with spaces.
	 *
	 * @param resource A resource containing SQL statements
	 */
	private void readScript(String resource) {
		BufferedReader reader = null;

		try {
			StringBuilder command = new StringBuilder();

			InputStream resourceIn = getClass().getResourceAsStream(resource);
			reader = new BufferedReader(new InputStreamReader(resourceIn));

			// Each trimmed line is joined with a space, so a statement ends up on one line. Only
			// lines that start with "--" are skipped; a "--" after code on the same line stays.
			for (;;) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}

				line = line.trim();

				if (line.startsWith("--")) {
					continue;
				}

				// Only a line holding nothing but "/" ends a statement. Statements that are empty
				// after massage are dropped here.
				if ("/".equals(line)) {
					String statement = massage(command.toString());
					if (statement.length() != 0) {
						statements.add(statement);
					}
					command.setLength(0);
					continue;
				}

				command.append(line).append(' ');
			}

			// Text after the last "/" still becomes a statement.
			if (command.length() > 0) {
				statements.add(massage(command.toString()));
			}

		} catch (IOException e) {
			LOG.error(DatabaseScript.class, "Failed to readScript: ", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					LOG.error(DatabaseScript.class, "Failed to close InputStream", e);
				}
			}
		}
	}

	/**
	 * Trims the text and drops one trailing semicolon, e.g. "SELECT 1 ;" becomes "SELECT 1".
	 */
	private static String massage(String command) {
		final String trimmedCommand = command.trim();
		if (trimmedCommand.endsWith(";")) {
			return trimmedCommand.substring(0, trimmedCommand.length() - 1).trim();
		}
		return trimmedCommand;
	}

	public final void executeScript(SQLiteDatabase gpDatabase, Map<String, String> substitutions) throws SQLException {
		executeScript(gpDatabase, substitutions, null);
	}

	/**
	 * Each statement gets every substitution, e.g. key "table" turns "$table$" into its value. The
	 * same bindArgs go to every statement.
	 */
	public final void executeScript(SQLiteDatabase gpDatabase, Map<String, String> substitutions, Object[] bindArgs) throws SQLException {
		for (String stmt : statements) {
			if (substitutions != null) {
				for (Map.Entry<String, String> substitution : substitutions.entrySet()) {
					String key = '$' + substitution.getKey() + '$';
					stmt = stmt.replace(key, substitution.getValue());
				}
			}
			if (bindArgs != null) {
				gpDatabase.execSQL(stmt, bindArgs);
			} else {
				gpDatabase.execSQL(stmt);
			}
		}
	}

	public final void executeScript(SQLiteDatabase gpDatabase) throws SQLException {
		executeScript(gpDatabase, null, null);
	}

}
