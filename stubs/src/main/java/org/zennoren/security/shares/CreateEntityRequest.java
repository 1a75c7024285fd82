// Stand-in for the host server's create-and-share request: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.shares;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

/** A new entity together with whom to share it with. */
public record CreateEntityRequest<T>(@JsonProperty("entity") T entity,
                                     @JsonProperty("share_request") EntityShareRequest share) {
    public Optional<EntityShareRequest> shareRequest() {
        return Optional.ofNullable(share);
    }
}
