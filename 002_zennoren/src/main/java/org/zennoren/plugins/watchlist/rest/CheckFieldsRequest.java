/*
 * Jackson-facing definition of a request that carries up to three maps from string keys to string
 * lists, under the JSON names ip, user and hash. Deserialization goes through the create factory,
 * which wraps each map in an Optional. Instances come from the implementation class, whose
 * constructor requires non-null Optionals.
 */
package org.zennoren.plugins.watchlist.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Map;
import java.util.Optional;

@AutoValue
@JsonAutoDetect
public abstract class CheckFieldsRequest {

    @JsonProperty
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    public abstract Optional<Map<String, List<String>>> ip();

    @JsonProperty
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    public abstract Optional<Map<String, List<String>>> user();

    @JsonProperty
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    public abstract Optional<Map<String, List<String>>> hash();

    /**
     * A property that is missing or null in the JSON arrives here as null and becomes
     * Optional.empty. For example, a body containing only ip yields a present ip with user and
     * hash empty. An empty map stays present, as Optional.of of that empty map.
     */
    @JsonCreator
    public static CheckFieldsRequest create(@JsonProperty("ip") Map<String, List<String>> ip,
                                            @JsonProperty("user") Map<String, List<String>> user,
                                            @JsonProperty("hash") Map<String, List<String>> hash) {
        return new AutoValue_CheckFieldsRequest(
                Optional.ofNullable(ip),
                Optional.ofNullable(user),
                Optional.ofNullable(hash)
        );
    }

}
