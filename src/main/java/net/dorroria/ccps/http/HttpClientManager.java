/*
 * Keeps one shared HTTP client for each combination of host, basic-auth use and certificate flag,
 * in a static map guarded by synchronizing on the map itself. The public getBasicAuthHttpClient
 * picks credentials for the host. The private overload then looks up or builds the client through
 * HttpClientFactory: basic auth when both username and password are non-null, and the PKI client
 * with the cert field otherwise. A cached basic-auth client whose stored credentials differ is
 * shut down and replaced. shutdownAll closes every cached client and empties the map, so later
 * lookups build fresh ones.
 */
package net.dorroria.ccps.http;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.PKCS12;
import net.dorroria.ccps.util.EnvironmentFactory;

/**
 * {@link HttpClientManager} is used to handle all HttpClient instances in the
 * system. It ensures that only one HttpClient per configuration is alive.
 */
public class HttpClientManager {

    private static PKCS12 cert;
    
    private final static Logger LOG = LoggerFactory.IMPL;

    /**
     * Every read and write of this map in this class happens inside synchronized (cache), because
     * HashMap itself is not thread-safe.
     */
    private static final HashMap<MyCacheKey, BasicAuthHttpClientWrapper> cache = new HashMap<MyCacheKey, BasicAuthHttpClientWrapper>();

    /**
     * Read once when the class loads; the property is in seconds, so the default of 60 gives 60000
     * milliseconds.
     */
    public static final int SO_TIMEOUT = PropertyManager.integerValueForKey("DEFAULT_REQUEST_TIMEOUT_SECONDS", 60) * 1000;

    private static boolean useCert = false;

    /**
     * Assigns false, the same value as the initializer; the flag becomes the third component of
     * each cache key built afterwards.
     */
    public static void setUseCert() {
        useCert = false;
    }

    /**
     * Retrieves an HttpClient for a given host
     * 
     * @param targetHost The host name to connect to
     * 
     * @return A BasicAuthHttpClientWrapper object
     */
    public static BasicAuthHttpClientWrapper getBasicAuthHttpClient(HttpHost targetHost) {
        // Both stay null unless the host is the hardcoded one, a device username exists and no
        // certificate is set; null credentials send the lookup down the PKI path.
        String username = null;
        String password = null;
        if (BasicCredentials.HARDCODED_HOST != null &&
            BasicCredentials.HARDCODED_HOST.equals(targetHost)) {
            if (BasicCredentials.getDeviceUsername() != null && cert == null) {
                // Hardcode credentials
                username = BasicCredentials.getDeviceUsername();
                password = BasicCredentials.PASSWORD;
            }
        }
        return getBasicAuthHttpClient(targetHost, username, password);
    }

    public static void removeFailedRequestFromCache(BasicAuthHttpClientWrapper wrapper) {
        synchronized (cache) {
            // Removes the first entry whose value equals the wrapper; its client is not shut down
            // here, unlike in the credential-change branch.
            cache.values().remove(wrapper);
        }
    }
    
    /**
     * Retrieves an HttpClient for a given host with authentication
     * credentials
     * 
     * @param targetHost The host name to connect to
     * @param username   The username to authenticate with
     * @param password   The password to authenticate with
     * 
     * @return A BasicAuthHttpClientWrapper object
     */
    private static BasicAuthHttpClientWrapper getBasicAuthHttpClient(HttpHost targetHost,
                                                                     final String username,
                                                                     final String password) {
        synchronized (cache) {
            // Needs both values, so a username with a null password counts as no basic auth and
            // yields a PKI client.
            final boolean useBasicAuth = (username != null && password != null);
            final MyCacheKey thisCacheKey = new MyCacheKey(targetHost, useBasicAuth, useCert);

            if (cache.containsKey(thisCacheKey)) {
                // See if credentials have changed
                BasicAuthHttpClientWrapper cachedWrapper = cache.get(thisCacheKey);
                // Only basic-auth keys are checked: a client cached for user "a" is shut down and
                // dropped when the same host is requested with user "b", and the block below then
                // builds a new one.
                if (useBasicAuth && (!equalStrings(username, cachedWrapper.username) || !equalStrings(password, cachedWrapper.password))) {
                    LOG.info(HttpClientManager.class, "Credentials have changed for host: " + targetHost.toHostString() + " removing old HttpClient from cache!");
                    cachedWrapper.httpClient.shutdown();
                    cache.remove(thisCacheKey);
                }
            }

            if (!cache.containsKey(thisCacheKey)) {
                LOG.verbose(HttpClientManager.class, "Creating new HttpClient for " + thisCacheKey);
        
                final CsltHttpClient httpClient;
                if (useBasicAuth) {
                    httpClient = HttpClientFactory.createBasicAuthHttpClient(targetHost,
                                                                        username,
                                                                        password
                                                                        );
                }
                else
                {
                    // Receives the cert field as it stands, which may be null.
                    httpClient = HttpClientFactory.createPKIHttpClient(targetHost,cert);
                }

                cache.put(thisCacheKey, new BasicAuthHttpClientWrapper(httpClient, username, password));
            }
            // Returns the wrapper whether it was found or just stored, all under one lock, so two
            // callers never build separate clients for the same key.
            return cache.get(thisCacheKey);
        }
    }

    private static boolean equalStrings(String s1, String s2) {
        // Null-safe comparison: two nulls match, while a null and a non-null never do.
        return (s1 == null && s2 == null) || (s1 != null && s1.equals(s2));
    }
    
    /**
     * .shutdown() all HttpClients
     */
    public static void shutdownAll() {
        synchronized (cache) {
            // Each client is shut down before the map is cleared, so no cached client is dropped
            // without shutdown.
            for (Map.Entry<MyCacheKey, BasicAuthHttpClientWrapper> e : cache.entrySet()) {
                e.getValue().httpClient.shutdown();
            }
            cache.clear();
        }
    }

    /**
     * Add special headers to an HttpRequest object.
     * 
     * @param httpRequest
     */
    public static void addHeaderInformation(HttpRequest httpRequest) {
        // Tags the request with the device identifier from the environment's device info.
        httpRequest.addHeader("X-Device-UUID", EnvironmentFactory.getDeviceInfo().getDeviceID());
    }

    // We use a cache key that identifies a connection, which is
    // currently defined by:
    // - host
    // - use of basic authentication
    // - use of certificate or no certificate
    private final static class MyCacheKey {
        private HttpHost targetHost;
        private boolean useBasicAuth;
        private boolean useCert;

        public MyCacheKey(HttpHost targetHost, boolean useBasicAuth, boolean useCert) {
            this.targetHost = targetHost;
            this.useBasicAuth = useBasicAuth;
            this.useCert      = useCert;
        }

        @Override
        public final String toString() {
            return "MyCacheKey [targetHost=" + targetHost + ", useBasicAuth=" + useBasicAuth + ", useCert=" + useCert + "]";
        }

        @Override
        public final int hashCode() {
            final int prime = 31;
            int result = 1;
            // Booleans contribute 1231 or 1237, as Boolean.hashCode does; a null host with basic
            // auth on and cert off gives 31, then 31*31+1231 = 2192, then 31*2192+1237 = 69189.
            result = prime * result + ((targetHost == null) ? 0 : targetHost.hashCode());
            result = prime * result + (useBasicAuth ? 1231 : 1237);
            result = prime * result + (useCert ? 1231 : 1237);
            return result;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            MyCacheKey other = (MyCacheKey) obj;
            // Host equality defers to the HttpHost implementation's equals, just as hashCode
            // defers to its hashCode, so two host objects share a client only if that method says
            // they match.
            if (targetHost == null) {
                if (other.targetHost != null)
                    return false;
            } else if (!targetHost.equals(other.targetHost))
                return false;
            if (useBasicAuth != other.useBasicAuth)
                return false;
            else if (useCert != other.useCert)
                return false;
            return true;
        }
    }
}
