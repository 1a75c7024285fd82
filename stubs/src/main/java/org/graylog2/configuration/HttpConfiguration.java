// Stand-in for the host server's HTTP settings: the server that loads the plug-ins is not part of this project.
package org.graylog2.configuration;

import com.github.joschi.jadconfig.Parameter;

import java.net.URI;

/** The address under which users reach the server's web interface. */
public class HttpConfiguration {
    @Parameter(value = "http_external_uri")
    private URI httpExternalUri = URI.create("http://127.0.0.1:9000/");

    @Parameter(value = "http_publish_uri")
    private URI httpPublishUri = URI.create("http://127.0.0.1:9000/");

    /** The address other nodes (and the report renderer) reach this node's API and web interface under. */
    public URI getHttpPublishUri() {
        return httpPublishUri;
    }

    public URI getHttpExternalUri() {
        return httpExternalUri;
    }
}
