package net.dorroria.ccps.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.AlgorithmParameters;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class EncryptionUtil {
	private static final Logger LOG = LoggerFactory.IMPL;

	// ENCRYPTION_ALGORITHM enum, maps each algorithm to its cipher algorithm name.
	public static enum ENCRYPTION_ALGORITHM {
		AES_128("AES"), AES_192("AES"), AES_256("AES"), DES("DES"), TRIPLE_DES("DESede");

		private String cypherAlgorithm;

		private ENCRYPTION_ALGORITHM(final String cypherAlgorithm) {
			this.cypherAlgorithm = cypherAlgorithm;
		}

		public final String getCypherAlgorithm() {
			return cypherAlgorithm;
		}
	}

	public static ENCRYPTION_ALGORITHM selectedAlgorithm;
	public static String ENCRYPTION_METHOD = null;

	// The following selects the strongest AES key size allowed
	static {
		// Work out the max key size which is set by the jurisdiction files
		int maxKeySize = Integer.MAX_VALUE;
		try {
			maxKeySize = Cipher.getMaxAllowedKeyLength(ENCRYPTION_ALGORITHM.AES_128.getCypherAlgorithm());
		} catch (final NoSuchAlgorithmException e) {}

		if (maxKeySize >= 256) {
			selectedAlgorithm = ENCRYPTION_ALGORITHM.AES_256;
		} else if (maxKeySize >= 192) {
			selectedAlgorithm = ENCRYPTION_ALGORITHM.AES_192;
		} else {
			selectedAlgorithm = ENCRYPTION_ALGORITHM.AES_128;
		}
	}

	// The number of iterations used in PBE. Don't change this or data encrypted with previous values cannot be
	// decrypted.
	private static int iterations = 200;

	/**
	 * Encrypts the given String using ENCRYPTION_METHOD and the selected algorithm with a randomly generated salt.
	 * The salt is prepended to the result.
	 *
	 * @param message The string to encrypt
	 * @param passphrase A user specified key used to generate the encryption key
	 * @return The encrypted string
	 * @throws UnsupportedEncodingException
	 */
	@ScriptCallable
	public static String encrypt(final String message, final String passphrase) throws UnsupportedEncodingException {
		final String salt = generateSalt(9);

		String cipherText = EncryptionUtil.encrypt(message, passphrase, salt);
		cipherText = salt + cipherText;

		return cipherText;
	}

	/**
	 * PBE encryption using ENCRYPTION_METHOD, uses passphrase as key
	 *
	 * @param plaintext String to encrypt
	 * @param passphrase The passphrase used to generate the key
	 * @param salt The salt used to iteratively strengthen the key
	 *
	 * @return The ciphertext as a base-64 String
	 *
	 * @throws UnsupportedEncodingException
	 */
	@ScriptCallable
	public static String encrypt(final String plaintext, final String passphrase, final String salt) throws UnsupportedEncodingException {

		return Base64Utils.encodeToString(executeCipher(
				Cipher.ENCRYPT_MODE,
				plaintext.getBytes("UTF-8"),
				passphrase,
				salt));
	}

	/**
	 * Decrypts the given String using ENCRYPTION_METHOD and the selected algorithm, using the first 9 characters of
	 * the message as a salt
	 *
	 * @param ciphertext The encrypted string
	 * @param passphrase A user specified key used to generate the encryption key
	 * @return The decrypted string
	 * @throws UnsupportedEncodingException
	 */
	@ScriptCallable
	public static String decrypt(final String ciphertext, final String passphrase) throws UnsupportedEncodingException {
		final String salt = ciphertext.substring(0, 9);
		final String message = decrypt(ciphertext.substring(9), passphrase, salt);

		return message;
	}

	/**
	 * PBE decryption using ENCRYPTION_METHOD, uses passphrase as key
	 *
	 * @param ciphertext Base-64 String to decrypt
	 * @param passphrase The passphrase used to generate the key
	 * @param salt The salt used to iteratively strengthen the key
	 *
	 * @return The decrypted plaintext String, or null if ciphertext is null or empty
	 *
	 * @throws UnsupportedEncodingException
	 */
	@ScriptCallable
	public static String decrypt(final String ciphertext, final String passphrase, final String salt) throws UnsupportedEncodingException {
		if ((ciphertext == null) || "".equals(ciphertext)){
			return null;
		}

		return new String(executeCipher(Cipher.DECRYPT_MODE, Base64Utils.decode(ciphertext), passphrase, salt), "UTF-8");
	}

	/**
	 * Encrypts or decrypts the given byte array using the user supplied pass phrase and salt
	 *
	 * @param mode Cipher.DECRYPT_MODE, Cipher.ENCRYPT_MODE
	 * @param data Input data for the encrypt/decrypt operation
	 * @param passphrase The user supplied pass phrase used to generate encryption keys
	 * @param salt The salt used in PBE
	 *
	 * @return The encrypted byte array if mode == encrypted, decrypted byte array if mode == decrypted
	 * @throws IllegalStateException if the encrypt/decrypt operation fails
	 */
	private static byte[] executeCipher(final int mode, byte[] data, final String passphrase, final String salt) {
		byte[] encryptedData = null;

		try {
			final int algorithmMaxKeyLength = Cipher.getMaxAllowedKeyLength(selectedAlgorithm.getCypherAlgorithm());

			KeySpec keySpec;
			if ((algorithmMaxKeyLength > 0) && (algorithmMaxKeyLength != Integer.MAX_VALUE)) {
				// Generate PBE key with the maximum allowed key length
				keySpec = new PBEKeySpec(passphrase.toCharArray(), salt.getBytes("UTF-8"), iterations, algorithmMaxKeyLength);
			} else {
				// Generate PBE key
				keySpec = new PBEKeySpec(passphrase.toCharArray(), salt.getBytes("UTF-8"), iterations);
			}

			final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ENCRYPTION_METHOD);
			final SecretKey key = keyFactory.generateSecret(keySpec);
			final Cipher cipher = Cipher.getInstance(key.getAlgorithm());

			if (ENCRYPTION_METHOD.equals("PBEWithSHA256And256BitAES-CBC-BC")) {
				final AlgorithmParameterSpec pbeParamSpec = new PBEParameterSpec(salt.getBytes("UTF-8"), iterations);
				cipher.init(mode, key, pbeParamSpec);

				encryptedData = cipher.doFinal(data);
			} else {

				if (mode == Cipher.ENCRYPT_MODE) {
					cipher.init(mode, key);
				} else {
					// Input starts with a 2-byte length followed by the encoded cipher parameters
					final short paramDataLength = (short) (data[0] << 8 | data[1]);
					final byte[] paramData = Arrays.copyOfRange(data, 2, paramDataLength + 2);
					data = Arrays.copyOfRange(data, paramDataLength + 2, data.length);
					final AlgorithmParameters params = AlgorithmParameters.getInstance(key.getAlgorithm());
					params.init(paramData);

					cipher.init(mode, key, params);
				}

				encryptedData = cipher.doFinal(data);

				if (mode == Cipher.ENCRYPT_MODE) {
					// Prefix the output with the encoded cipher parameters and their length
					final byte[] paramData = cipher.getParameters().getEncoded();
					final byte[] paramLength = { (byte) ((paramData.length >> 8) & 0xff), (byte) (paramData.length & 0xff) };
					encryptedData = appendArrays(paramLength, paramData, encryptedData);
				}
			}

			return encryptedData;

		} catch (final Exception nte) {
			final ArrayList<String> algorithms = new ArrayList<String>();
			for (final Provider p : Security.getProviders()) {
				for (final String key : p.stringPropertyNames()) {
					algorithms.add(key + ": " + p.getProperty(key));
				}
			}

			LOG.error(EncryptionUtil.class, "Failed to encrypt/decrypt. Selected Method: " + ENCRYPTION_METHOD
					+ " Available Methods: " + Arrays.toString(algorithms.toArray()), nte);
			throw new IllegalStateException("Failed to encrypt/decrypt", nte);
		}
	}

	/**
	 * Function to combine 2 or more byte arrays into one.
	 *
	 * @param byteArrays The byte arrays to append to each other, order of the arrays is preserved when appending
	 * @return The combined byte array
	 */
	private static final byte[] appendArrays(final byte[]... byteArrays) {
		int totalLength = 0;

		for (final byte[] array : byteArrays) {
			totalLength += array.length;
		}

		final byte[] rv = new byte[totalLength];

		int position = 0;
		for (final byte[] array : byteArrays) {
			for (int i = 0; i < array.length; i++) {
				rv[position] = array[i];
				position++;
			}
		}

		return rv;
	}

	/**
	 * Generates an alpha numeric salt of the given length
	 *
	 * @param length The length of the salt string to generate
	 *
	 * @return The salt
	 */
	@ScriptCallable
	public static String generateSalt(final int length) {

		// Generate a length size salt of digits and upper case letters
		final String saltchars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		final SecureRandom rnd = new SecureRandom();
		final StringBuilder salt = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			salt.append(saltchars.charAt(rnd.nextInt(saltchars.length())));
		}

		return salt.toString();
	}

	/**
	 * Base-64 encodes the specified data and returns as a string.
	 *
	 * @param data The data to B64 encode.
	 * @return The data, B64 encoded, as a string.
	 */
	@ScriptCallable
	public static String base64Encode(final byte[] data) {
		return Base64Utils.encodeToString(data);
	}

	/**
	 * Decodes the provided B64 string, returning the decoded value.
	 *
	 * @param value The B64-encoded data, as a string.
	 * @return The decoded data.
	 */
	@ScriptCallable
	public static byte[] base64Decode(final String value) {
		return Base64Utils.decode(value);
	}

	/**
	 * Calculates the SHA256 Hash of the provided string.
	 *
	 * @param value
	 *
	 * The input string.
	 *
	 * @return
	 *
	 * The SHA-256 hash of the input string.
	 *
	 * @throws NoSuchAlgorithmException
	 */
	@ScriptCallable
	public static String hash(final String value) throws NoSuchAlgorithmException {
		final MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(value.getBytes(Charset.forName("UTF-8")));
		final byte[] bytes = digest.digest();

		// Convert bytes to hex
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			sb.append(Integer.toString((bytes[i] & 0xff) + 256, 16).substring(1));
		}

		return sb.toString();
	}
}
