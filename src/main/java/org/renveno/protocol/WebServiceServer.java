/*
 * Publishes the object returned by `getObject()` as a JAX-WS endpoint at a fixed URL and stops it
 * again. `doStart` creates the endpoint and `doStop` tears it down, and the two share the
 * `mEndpoint` field. Property export is held off whatever value callers pass.
 */
package org.renveno.protocol;

import javax.xml.ws.Endpoint;

import org.renveno.BaseException;
import org.renveno.ExternalException;

/**
 * 
 * @see Server
 */
public class WebServiceServer extends Server {
    
    //_____________________________________________________________________________________________
    final String url;
    
    /**
     * Uses the given address unchanged as the publish address for `Endpoint.publish`.
     */
    public WebServiceServer(String url) {
        this.url = url;
    }
    
    public WebServiceServer(int port, String name) {
        url = "http://localhost:" + port + "/" + name;
    }
    
    //_____________________________________________________________________________________________
    Endpoint mEndpoint = null;
    
    @Override
    protected void doStart() throws BaseException {
        try {
            // Any failure while publishing, including a malformed URL or an object the endpoint
            // cannot serve, comes back to the caller wrapped in `ExternalException`.
            mEndpoint = Endpoint.publish(url, getObject());
        } catch(Exception ex) { throw new ExternalException(ex); }
    }
    
    @Override
    protected void doStop() {
        try {
            // The null check makes a stop without a prior start, or a second stop, do nothing.
            // Clearing the field afterwards keeps a later stop from touching an endpoint that is
            // already stopped. Exceptions from stopping are discarded.
            if (mEndpoint != null) {
                mEndpoint.stop();
                mEndpoint = null;
            }
        } catch(Exception ex) {}
    }
    
    //_____________________________________________________________________________________________
    @Override
    public void setExportProperties(boolean value) {
        // The argument is ignored and false is always passed up, so this server never splits its
        // methods into properties.
        super.setExportProperties(false);
    }
    
}
