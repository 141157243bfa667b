/*
 * Runs several search runners in parallel and passes their results to a script callback, in the
 * order the runners were given. Each executeSearch runs on a pool sized by the MAX_SEARCH_THREADS
 * property (default 4), and each result is put into a map keyed by runner under a lock. The
 * calling thread blocks until the pool terminates or 600 seconds pass. Runners that returned null,
 * threw, or had not finished in time are left out of the list.
 */
package net.dorroria.ccps.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadPoolExecutor;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.function.FunctionBasedCallback;

public class Searcher {
	private static final Logger LOG = LoggerFactory.IMPL;

	@ScriptCallable
	public static void executeSearches(final List<SearchRunner> searchRunners, final SearchCriteria searchCriteria, final FunctionBasedCallback functionBasedCallback) {
		if (searchRunners != null) {
			final int maxSearchThreads = PropertyManager.integerValueForKey("MAX_SEARCH_THREADS", Integer.valueOf(4));

			final CCPSThreadPoolExecutor threadPoolExecutor = new CCPSThreadPoolExecutor("Searcher", maxSearchThreads, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

			final HashMap<SearchRunner, SearchResult> searchResultsMap = new HashMap<>();
			for (final SearchRunner searchRunner : searchRunners) {
				threadPoolExecutor.execute(new Runnable() {
					@Override
					public final void run() {
						SearchResult searchResult = searchRunner.executeSearch(searchCriteria);
						synchronized (searchResultsMap) {
							searchResultsMap.put(searchRunner, searchResult);
						}
					}
				});
			}

			try {
				threadPoolExecutor.shutdown();
				// The return value is ignored, so after 600 seconds the results gathered so far
				// are used while slower searches keep running.
				threadPoolExecutor.awaitTermination(600L, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				LOG.errorShowAlert(Searcher.class, "Failed to wait for local seaches to finish.", e);
			}

			final List<SearchResult> searchResults = new ArrayList<>();
			for (final SearchRunner searchRunner : searchRunners) {
				final SearchResult searchResult;
				synchronized (searchResultsMap) {
					searchResult = searchResultsMap.get(searchRunner);
				}
				if (searchResult != null) {
					searchResults.add(searchResult);
				}
			}

			if (functionBasedCallback != null) {
				// The callback receives a single argument: the ordered list of results, which may
				// be empty.
				functionBasedCallback.finished(new Object[]{searchResults});
			}
		}
	}

	@ScriptCallable
	public static LocateCoordinateResult locateCoordinate(final Point point) {
		return new LocateCoordinateResult(point);
	}
}
