/*
 * Wraps a set of user summaries under the JSON key "users". The single create() factory serves
 * Jackson when reading and code when building, so both sides use the same shape.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Set;

import org.zennoren.plugins.securityapp.common.model.SimpleUserDto;

@JsonAutoDetect
@AutoValue
public abstract class UsersResponse {
    @JsonProperty("users")
    public abstract Set<SimpleUserDto> users();

    @JsonCreator
    public static UsersResponse create(@JsonProperty("users") Set<SimpleUserDto> users) {
        return new AutoValue_UsersResponse(users);
    }
}
