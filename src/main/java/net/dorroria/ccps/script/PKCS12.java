package net.dorroria.ccps.script;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import net.dorroria.ccps.ScriptCallable;

/**
 * Holds a PKCS12 KeyStore loaded from a file in the certificate directory, plus the alias of its
 * key entry.
 */
public class PKCS12 {

	// The alias of the x.509 certificate.
	private String cn;

	// The pkcs12 resource file (may or may not exist).
	private String filename;

	// The password to load the pkcs12 file.
	private String password;

	// The keystore.
	private KeyStore store;

	/**
	 * Creates a new PKCS12 object with the specified filename and password.
	 * 
	 * @param filename the pkcs12 resource file in a well known location
	 * @param password the password to use when loading the pkcs12 file
	 * 
	 * @return a new PKCS12 object
	 */
	@ScriptCallable
	public static PKCS12 createNewPKCS12(final String filename,
	                                     final String password) {
		// Passing a null alias makes initializeStore take the alias from the first load.
		return PKCS12.createNewPKCS12(filename, null, password);
	}

	/**
	 * Creates a new PKCS12 object with the specified filename, alias, and password.
	 * 
	 * @param filename the pkcs12 resource file in a well known location
	 * @param cn the alias for the x.509 certificate in the pkcs12
	 * @param password the password to use when loading the pkcs12 file
	 * 
	 * @return a new PKCS12 object
	 */
	@ScriptCallable
	public static PKCS12 createNewPKCS12(final String filename,
	                                     final String cn, 
	                                     final String password) {
		PKCS12 pkcs12 = new PKCS12();
		pkcs12.filename = filename;
		pkcs12.password = password;
		pkcs12.cn = cn;
		if (!pkcs12.initializeStore()) {
			// Any checked load failure drops the object, so callers get null.
			pkcs12 = null;
		}
		return pkcs12;
	}

	/**
	 * Initialize the KeyStore.
	 * 
	 * @return false if loading the keystore fails, true otherwise
	 */
	@ScriptCallable
	public boolean initializeStore() {
		boolean result = false;
		FileInputStream in = null;
		try {
	    	// Loading runs only when a password is set and either no store is loaded yet or no
	    	// alias is known. A null password loads nothing and still returns true.
	    	if (password != null &&
	    		(store == null || cn == null)) {
				store = KeyStore.getInstance("PKCS12");
				in = new FileInputStream(getFile().getAbsoluteFile());

				// Find a key for this keystore - e.g. a certificate - and return its alias. 
				// The result may be set to true even when the alias cannot be obtained.
				store.load(in, password.toCharArray()); 
				Enumeration<String> aliases = store.aliases();
				final boolean keepAlias = cn != null;
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					// When no alias was given, each key entry overwrites cn, so the last key alias in
					// enumeration order is kept; an alias passed to the factory is left as it is.
					if (!keepAlias && store.isKeyEntry(alias)) {
						cn = alias;
					}
				}
			}
			result = true;
		} catch (KeyStoreException e) {
			// The PKCS12 object will return false and cannot set up the keystore.
			cleanup();
		} catch (FileNotFoundException e) {
			// The PKCS12 object will return false and cannot set up the keystore.
			cleanup();
		} catch (NoSuchAlgorithmException e) {
			// The PKCS12 object will return false and cannot set up the keystore.
			cleanup();
		} catch (CertificateException e) {
			// The PKCS12 object will return false and cannot set up the keystore.
			cleanup();
		} catch (IOException e) {
			// The PKCS12 object will return false and cannot set up the keystore.
			cleanup();
		} finally {
			// Runs on success and failure alike, so the file handle is never left open here.
			if (in != null) {
				try { in.close(); } catch (IOException e) {}
			}
		}
		return result;
	}

	/**
	 * Get the pkcs12 resource file directory name.
	 * 
	 * @return the pkcs12 resource file directory name
	 */
	@ScriptCallable
	public static String getCertificateDirectory() {
		FileManager.getDirectory("PKCS12Certs");
		return "PKCS12Certs";
	}

	/**
	 * Get the pkcs12 resource file name.
	 * 
	 * @return the pkcs12 resource file name
	 */
	@ScriptCallable
	public String getFilename() {
		return filename;
	}

	/**
	 * Get the absolute path to the pkcs12 resource file.
	 * 
	 * @return the absolute path to the pkcs12 resource file.
	 */
	@ScriptCallable
	public String getAbsolutePath() {
		return getFile().getAbsolutePath();
	}

	/**
	 * Get the password to the pkcs12.
	 * 
	 * @return pkcs12 password
	 */
	public final String getPassword() {
		return password;
	}

	/**
	 * Get the alias of the x.509 certificate in the pkcs12.
	 * 
	 * @return pkcs12 x.509 certificate alias
	 */
	@ScriptCallable
	public String getCN() {
		return cn;
	}

	/**
	 * Get the keystore to the pkcs12.
	 * 
	 * @return pkcs12 keystore
	 */
	public final KeyStore getKeystore() {
		return store;
	}

	/**
	 * Set the password to the pkcs12.
	 * 
	 * @param passphrase the password to the pkcs12
	 */
	@ScriptCallable
	public void setPassphrase(String passphrase) {
		this.password = passphrase;
	}
	
	/**
	 * Get the password to the pkcs12.
	 * 
	 * @return pkcs12 password
	 */
	@ScriptCallable
	public String getPassphrase() {
		return password;
	}

	/**
	 * Clean up the key store.
	 */
	@ScriptCallable
	public void cleanup() {
		store = null;
	}
	
	private File getFile() {
		// Files are looked up by name inside the certificate directory, never by an absolute path.
		File directory = FileManager.getDirectory(PKCS12.getCertificateDirectory());
		File file = new File(directory, filename);
		return file;
	}

}
