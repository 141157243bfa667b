package net.dorroria.ccps.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * The Class MemorySerializableObjectCache.
 *
 * @param <V>
 *            the value type
 */
public class MemorySerializableObjectCache<V extends Serializable> extends MemoryCache<V> {

	/** The Constant LOG. */
	private static final Logger LOG = LoggerFactory.IMPL;

	/**
	 * Instantiates a new memory serializable object cache.
	 */
	public MemorySerializableObjectCache() {
		// Fixed purge limit of 250 and purge percentage of 20.
		super(250, 20);
	}

	/**
	 * Serializes the value to a byte array, falling back to the value itself
	 * on failure.
	 *
	 * @param value
	 *            the value
	 * @return the object
	 */
	private Object serializeValue(V value) {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();

		Object result;
		try {
			// Values are normally held as serialized byte arrays.
			GenericObjectSerializer.getInstance().toStream(value, bOut);
			result = bOut.toByteArray();
		} catch (IOException e) {
			LOG.error(MemorySerializableObjectCache.class, e.getMessage(), e);
			// If serialization fails, the live object is stored instead, so the entry is still
			// cached.
			result = super.valueToObject(value);
		}

		return result;
	}

	/**
	 * Deserializes a byte array back to the value; other objects are returned
	 * as they are.
	 *
	 * @param obj
	 *            the obj
	 * @return the value
	 */
	@SuppressWarnings("unchecked")
	private V deserializeObject(Object obj) {
		// Only byte arrays are decoded. Objects stored through the fallback above pass straight
		// through.
		if (obj instanceof byte[]) {
			ByteArrayInputStream bIn = new ByteArrayInputStream((byte[]) obj);

			try {
				return (V) GenericObjectSerializer.getInstance().fromStream(bIn);
			} catch (Exception e) {
				// A failed decode falls through to the cast below with the original object.
				LOG.error(MemorySerializableObjectCache.class, e.getMessage(), e);
			}
		}

		return super.objectToValue(obj);
	}

	@Override
	protected final Object valueToObject(V value) {
		return serializeValue(value);
	}

	@Override
	protected final V objectToValue(Object obj) {
		return deserializeObject(obj);
	}
}
