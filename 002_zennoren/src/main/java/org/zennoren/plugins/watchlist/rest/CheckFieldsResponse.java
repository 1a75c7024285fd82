/*
 * Serializable answer type that may carry a set of strings for each of ip, user and hash. The
 * create factory passes its Optionals straight to the implementation class.
 */
package org.zennoren.plugins.watchlist.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Optional;
import java.util.Set;

@AutoValue
@JsonAutoDetect
@JsonInclude(JsonInclude.Include.NON_ABSENT)
public abstract class CheckFieldsResponse {

    @JsonProperty
    public abstract Optional<Set<String>> ip();

    @JsonProperty
    public abstract Optional<Set<String>> user();

    @JsonProperty
    public abstract Optional<Set<String>> hash();

    /**
     * The Optionals are not wrapped again, so none of them may be null or construction throws.
     */
    public static CheckFieldsResponse create(Optional<Set<String>> ip,
                                             Optional<Set<String>> user,
                                             Optional<Set<String>> hash) {
        return new AutoValue_CheckFieldsResponse(ip, user, hash);
    }

}
