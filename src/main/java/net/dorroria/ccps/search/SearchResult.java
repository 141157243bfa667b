/*
 * Pairs the rows of one search with the runner that produced them.
 */
package net.dorroria.ccps.search;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;

public final class SearchResult {
	private List<ResultRow> resultRows;
	private SearchRunner runner;

	public SearchResult(final List<ResultRow> resultRows, final SearchRunner runner) {
		// Each row is stamped with its runner before the list is stored. A null list is kept as
		// null.
		if (resultRows != null) {
			for (ResultRow resultRow : resultRows) {
				resultRow.runner = runner;
			}
		}
		this.resultRows = resultRows;
		this.runner = runner;
	}

	@ScriptCallable
	public final List<ResultRow> getResultRows() {
		return resultRows;
	}

	@ScriptCallable
	public final SearchRunner getRunner() {
		return runner;
	}

}
