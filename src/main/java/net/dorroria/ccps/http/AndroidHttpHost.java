package net.dorroria.ccps.http;

/**
 * Wrapper for HttpHost in httpclientandroidlib.
 */
public final class AndroidHttpHost implements HttpHost {
	/**
	 * Every method delegates to this wrapped library host.
	 */
	ch.boye.httpclientandroidlib.HttpHost httpHost;
	
	protected AndroidHttpHost(final ch.boye.httpclientandroidlib.HttpHost httpHost) {
		this.httpHost = httpHost;
	}
	
	/**
	 * Return the host string, that is the hostname plus the port (if specified).
	 */
	@Override
	public final String toHostString() {
		return httpHost.toHostString();
	}

	/**
	 * Return the host URI, as a string.
	 *
	 * This will be a URI containing scheme, hostname, and
	 * port, but no path or query string.
	 */
	@Override
	public final String toURI() {
		return httpHost.toURI();
	}
	
	/**
	 * Returns the hashcode of this <code>HttpHost</code>,
	 * using an algorithm independent of the Java runtime.
	 *
	 * @return  The hashcode.
	 */
	@Override
	public final int hashCode() {
		// Delegates so equal wrappers, which compare their wrapped hosts, give equal hashes.
		return httpHost.hashCode();
	}

	/**
	 * Compares this host to an object, which should be another host.
	 *
	 * @param obj  the object to compare with
	 *
	 * @return  <code>true</code> iff the objects are equal
	 */
	@Override
	public final boolean equals(final Object obj) {
		// Only another AndroidHttpHost can be equal, never a different HttpHost implementation.
		// Two wrappers of null hosts are equal.
		boolean ret;
		if (this == obj) {
			ret = true;
		} else if (obj == null) {
			ret = false;
		} else if (getClass() != obj.getClass()) {
			ret = false;
		} else {
			final AndroidHttpHost other = (AndroidHttpHost) obj;
			if (httpHost == null) {
				ret = (other.httpHost == null);
			} else {
				ret = httpHost.equals(other.httpHost);
			}
		}
		return ret;
	}

	/**
	 * Gets the host name.
	 *
	 * @return  the host name (IP or DNS name)
	 */
	@Override
	public final String getHostName() {
		return httpHost.getHostName();
	}

}
