/*
 * Base for a search source: subclasses implement executeSearch for given criteria, and the title
 * alone defines the runner's identity.
 */
package net.dorroria.ccps.search;

import net.dorroria.ccps.ScriptCallable;

public abstract class SearchRunner {
	private String title;

	public abstract SearchResult executeSearch(SearchCriteria searchCriteria);

	@ScriptCallable
	public String getTitle() {
		return title;
	}

	@ScriptCallable
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Hash and equality depend only on the title and the exact class. In Searcher's result map,
	 * two runners sharing both collapse to one key, so the later result overwrites the earlier one
	 * and the same result is listed twice.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SearchRunner other = (SearchRunner) obj;
		if (title == null) {
			if (other.title != null) {
				return false;
			}
		} else if (!title.equals(other.title)) {
			return false;
		}
		return true;
	}

}
