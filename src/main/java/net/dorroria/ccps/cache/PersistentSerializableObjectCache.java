/*
 * Keeps Serializable cache entries as files by supplying the read and write hooks that
 * PersistentCache calls. Writing streams the object through GenericObjectSerializer into the file.
 * Reading tries GenericObjectSerializer first and, if that throws, reads the file again with
 * standard Java deserialization that accepts only the class given to the constructor. Every I/O or
 * deserialization failure is logged rather than thrown, so a failed read yields null and a failed
 * write leaves the caller unaware.
 */
package net.dorroria.ccps.cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.apache.commons.io.serialization.ValidatingObjectInputStream;

public class PersistentSerializableObjectCache<V extends Serializable> extends PersistentCache {
	private static final Logger LOG = LoggerFactory.IMPL;
	/**
	 * Class that the fallback reader's validation accepts; set once in the constructor and never
	 * changed.
	 */
	private Class<?> clazz;
	
	@Override
	protected final Object read(File file) {
		return readSerialized(file);
	}

	@Override
	protected final void write(File file, Object object) {
		// The cast happens before the try, so a non-Serializable object reaches the caller as a
		// ClassCastException instead of being logged.
		Serializable ser = (Serializable) object;
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(file));
			GenericObjectSerializer.getInstance().toStream(ser, bos);
			bos.flush();
		} catch (Exception e) {
			LOG.warn(PersistentSerializableObjectCache.class, "Failed to write file " + file, e);
		} finally {
			// bos stays null when the FileOutputStream constructor throws, so there is nothing to
			// close.
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					LOG.warn(PersistentSerializableObjectCache.class, "Failed to clean up stream for " + file, e);
				}
			}
		}
	}

	public PersistentSerializableObjectCache(String name, int maxCacheSize, Class<?> clazz) {
		super(name, maxCacheSize);
		this.clazz = clazz;
	}
	
	@SuppressWarnings({ "cast", "unchecked" })
	private V readSerialized(File file) {
		// Stays null when the file does not exist or when both the serializer and the fallback
		// reader fail.
		V value = null;
		
		if (file.exists()) {
			boolean readFailed = false;
			BufferedInputStream bis = null;
			try {
				bis = new BufferedInputStream(new FileInputStream(file));
				// V erases to Serializable, so this cast checks nothing beyond that bound; a value
				// of the wrong type only fails later, where the caller uses it.
				value = (V) GenericObjectSerializer.getInstance().fromStream(bis);
			} catch (Exception e) {
				LOG.error(PersistentSerializableObjectCache.class, "Failed to read file " + file, e);
				readFailed = true;
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						LOG.error(PersistentSerializableObjectCache.class, "Failed to clean up stream for " + file, e);
					}
				}
			}
			
			// Fall back to plain Java serialization once the stream is closed
			if (readFailed) {
				value = readOldWay(file);
			}
		}
		
		return value;
	}

	@SuppressWarnings({ "cast", "unchecked" })
	private V readOldWay(File file) {
		ValidatingObjectInputStream vois = null;
		V value = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			vois = new ValidatingObjectInputStream(new BufferedInputStream(fis));
			// Only instances of clazz pass validation; a file holding any other class throws here,
			// the exception is logged below and null is returned.
			vois.accept(clazz);
			value = (V) vois.readObject();
		} catch (Exception e) {
			LOG.error(PersistentSerializableObjectCache.class, "Failed to read file " + file, e);
		} finally {
			if (vois != null) {
				try {
					vois.close();
				} catch (IOException e) {
					LOG.warn(PersistentSerializableObjectCache.class, "Failed to clean up stream for " + file, e);
				}
			}
			// fis is closed on its own as well, so the file handle is released even when the
			// ValidatingObjectInputStream constructor throws after the file was opened.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					LOG.warn(PersistentSerializableObjectCache.class, "Failed to clean up stream for " + file, e);
				}
			}
		}
		return value;
	}
}
