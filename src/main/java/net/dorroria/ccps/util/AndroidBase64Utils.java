/*
 * Backs the static Base64Utils entry points with Android's Base64 class, using DEFAULT flags for
 * both encoding and decoding.
 */
package net.dorroria.ccps.util;

import android.util.Base64;

public final class AndroidBase64Utils extends Base64Utils {
	@Override
	public final String _encodeToString(byte[] data) {
		return Base64.encodeToString(data, Base64.DEFAULT);
	}

	@Override
	public final byte[] _decode(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}
}
