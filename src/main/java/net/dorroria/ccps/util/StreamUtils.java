/*
 * Flushes and then closes an output stream, ignoring null. An IOException from either step is
 * logged as a warning and not rethrown, so a failed flush still lets close run.
 */
package net.dorroria.ccps.util;

import java.io.IOException;
import java.io.OutputStream;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class StreamUtils
{

    private static final Logger LOG = LoggerFactory.IMPL;

    public static void closeOutputStream(OutputStream out)
    {
        if(out != null) {
            try {
                out.flush();
            } catch(IOException e) {
                LOG.warn(StreamUtils.class, "Failed to flush an output stream",
                         e);
            }
            try {
                out.close();
            } catch(IOException e) {
                LOG.warn(StreamUtils.class, "Failed to close an output stream",
                         e);
            }
        }
    }
}
