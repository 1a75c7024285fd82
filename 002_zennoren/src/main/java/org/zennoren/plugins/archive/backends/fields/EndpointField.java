/*
 * Declares an optional endpoint URI that Jackson reads and writes under the endpoint_uri key, plus
 * a matching builder setter that accepts null.
 */
package org.zennoren.plugins.archive.backends.fields;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Optional;

import javax.annotation.Nullable;

public interface EndpointField {

    String FIELD_ENDPOINT_URI = "endpoint_uri";

    @JsonProperty(FIELD_ENDPOINT_URI)
    Optional<URI> endpointUri();

    interface EndpointFieldBuilder<T>
    {
        @JsonProperty(FIELD_ENDPOINT_URI)
        T endpointUri(@Nullable URI endpointUri);

        Optional<URI> endpointUri();
    }
}
