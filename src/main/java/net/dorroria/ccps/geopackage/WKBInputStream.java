/*
 * Decodes binary values from a wrapped stream one byte at a time through read(), building 16-, 32-
 * and 64-bit values in the byte order chosen with setByteOrder. That order is state shared by
 * every multi-byte reader and starts as BIG, so a caller sets it before reading any values that
 * depend on it.
 */
package net.dorroria.ccps.geopackage;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class WKBInputStream extends FilterInputStream {
    /**
     * LITTLE means the least significant byte comes first in the stream, BIG means the most
     * significant byte comes first.
     */
    public static enum ByteOrder { LITTLE, BIG }

    private ByteOrder byteOrder = ByteOrder.BIG;

    public WKBInputStream(final InputStream in) {
        super(in);
    }

    /**
     * Affects only reads made after the call; bytes already consumed are not reinterpreted.
     */
    public final void setByteOrder(final ByteOrder bo) {
        byteOrder = bo;
    }

    /* ----------------------------------------------------------
     * Reading Bytes, Shorts, Integers
     * ---------------------------------------------------------- */

    public final int read8() throws IOException {
        return read();
    }

    /**
     * Returns an unsigned value in 0..65535; bytes 0x01 then 0x02 give 0x0201 = 513 in LITTLE
     * order and 0x0102 = 258 in BIG order.
     */
    public final int read16() throws IOException {
        final int b0 = read();
        final int b1 = read();
        // Both bytes are consumed before the end check, and Integer.MAX_VALUE serves as the end
        // marker because no two-byte value reaches it.
        if (b0 < 0 || b1 < 0)
            return Integer.MAX_VALUE;
        else if (byteOrder == ByteOrder.LITTLE)
            return ((b1 & 0xff) << 8) | (b0 & 0xff);
        else
            return ((b0 & 0xff) << 8) | (b1 & 0xff);
    }

    public final long read32() throws IOException {
        final int b0 = read();
        final int b1 = read();
        final int b2 = read();
        final int b3 = read();
        // All four bytes are read first; Long.MAX_VALUE marks the end of the stream because the
        // int-sized combined value can never equal it.
        if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
            return Long.MAX_VALUE;
        else if (byteOrder == ByteOrder.LITTLE)
            return ((b3 & 0xff) << 24) | ((b2 & 0xff) << 16) | ((b1 & 0xff) <<  8) | (b0 & 0xff);
        else
            return ((b0 & 0xff) << 24) | ((b1 & 0xff) << 16) | ((b2 & 0xff) <<  8) | (b3 & 0xff);
    }

    public final double readDouble() throws IOException {
        long bits;
        final int b0, b1, b2, b3, b4, b5, b6, b7;
        b0 = read();
        b1 = read();
        b2 = read();
        b3 = read();
        b4 = read();
        b5 = read();
        b6 = read();
        b7 = read();
        // Each byte is widened to long before shifting, because an int shift by 32 or more would
        // wrap and lose the high bytes of the IEEE 754 bit pattern.
        if (byteOrder == ByteOrder.LITTLE)
            bits = (long)(b7 & 0xff) << 56 |
                   (long)(b6 & 0xff) << 48 |
                   (long)(b5 & 0xff) << 40 |
                   (long)(b4 & 0xff) << 32 |
                   (long)(b3 & 0xff) << 24 |
                   (long)(b2 & 0xff) << 16 |
                   (long)(b1 & 0xff) <<  8 |
                   (long)(b0 & 0xff);
        else
            bits = (long)(b0 & 0xff) << 56 |
                   (long)(b1 & 0xff) << 48 |
                   (long)(b2 & 0xff) << 40 |
                   (long)(b3 & 0xff) << 32 |
                   (long)(b4 & 0xff) << 24 |
                   (long)(b5 & 0xff) << 16 |
                   (long)(b6 & 0xff) <<  8 |
                   (long)(b7 & 0xff);
        return Double.longBitsToDouble(bits);
    }

    /**
     * Reads directly from the wrapped stream and returns -1 at the end, which read16 and read32
     * test for.
     */
    @Override
    public final int read() throws IOException {
        return in.read();
    }

}
