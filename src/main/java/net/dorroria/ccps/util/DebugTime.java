package net.dorroria.ccps.util;

/*
* Accumulated timing values for one key
* 
* */
final class DebugTime {
	long totalTime;
	long resultCount;
	long maxTime;
}
