package net.dorroria.ccps.util;

/**
 * Utility class for base-64 encoding/decoding.
 */
public abstract class Base64Utils {
	public static Base64Utils IMPL = null;

	/**
	 * Encode the provided data in base-64 and return as a string.
	 *
	 * @param data The data to encode.
	 * @return A string representation of the base-64 encoding of the input.
	 */
	public static String encodeToString(final byte[] data) {
		return IMPL._encodeToString(data);
	}

	/**
	 * Decode the provided string in base-64 and return the decoded data.
	 *
	 * @param data The base-64 encoding of the data to decode.
	 * @return The decoded data.
	 */
	public static byte[] decode(final String data) {
		return IMPL._decode(data);
	}

	public abstract String _encodeToString(final byte[] data);

	public abstract byte[] _decode(final String data);
}
