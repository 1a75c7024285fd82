// Stand-in for the host server's auth service backend configuration: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.authservice;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import org.graylog2.plugin.rest.ValidationResult;

/** One backend type's settings; JSON names the type under "type" (the host's LDAP and AD types here, plug-ins register theirs). */
@JsonSubTypes({
        @JsonSubTypes.Type(value = org.zennoren.security.authservice.backend.LDAPAuthServiceBackendConfig.class, name = "ldap"),
        @JsonSubTypes.Type(value = org.zennoren.security.authservice.backend.ADAuthServiceBackendConfig.class, name = "active-directory")
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = AuthServiceBackendConfig.TYPE_FIELD, visible = true)
public interface AuthServiceBackendConfig {
    String TYPE_FIELD = "type";

    @JsonProperty(TYPE_FIELD)
    String type();

    default void validate(ValidationResult result) {
    }

    interface Builder<SELF> {
        @JsonProperty(TYPE_FIELD)
        SELF type(String type);
    }
}
