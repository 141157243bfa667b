/*
 * Static holder for the shared Logger; IMPL is null until something assigns it.
 */
package net.dorroria.ccps.log;

public final class LoggerFactory {
    public static Logger IMPL;
}
