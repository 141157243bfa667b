package net.dorroria.ccps;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * Manages the ThreadPool for a given job.
 *
 */
public class ConcurrentJobManager {

	/**
	 * jobMap below is a static HashMap, so callers on several threads must synchronize access
	 * themselves.
	 */
	private static final Logger LOG = LoggerFactory.IMPL;
	
	/**
	 * Maps names to ThreadPoolExecutor objects.
	 */
	private static Map<String, ThreadPoolExecutor> jobMap = new HashMap<String, ThreadPoolExecutor>();
	
	
}
