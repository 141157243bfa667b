package net.dorroria.ccps.http;

public interface HttpHost {
    /**
     * Get the hostname as a string
     * 
     * @return
     */
    String getHostName();
    
    /**
     * Get a readable host descriptor for the service
     * 
     * @return
     */
    String toHostString();

    
    /**
     * Gets the URI for the base service
     * 
     * @return
     */
    String toURI();
    
}
