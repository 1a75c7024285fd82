// Stand-in for the host server's role: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.authzroles;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

import java.util.Set;

public record AuthzRoleDTO(@Id @ObjectId @JsonProperty("id") String id,
                           @JsonProperty("name") String name,
                           @JsonProperty("description") String description,
                           @JsonProperty("permissions") Set<String> permissions) implements MongoEntity {
}
