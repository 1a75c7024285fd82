package org.zennoren.plugins.datalake.externaldatalake.datasources.athena.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An Athena connection as a client sends it; the secret access key in plain text. On update an
 * absent secret keeps the stored one.
 */
public record AthenaCredentialsRequest(@JsonProperty("title") String title,
                                       @JsonProperty("region") String region,
                                       @JsonProperty("access_key_id") String accessKeyId,
                                       @JsonProperty("secret_access_key") String secretAccessKey,
                                       @JsonProperty("s3_output_location") String s3OutputLocation,
                                       @JsonProperty("stream_id") String streamId,
                                       @JsonProperty("endpoint") String endpoint,
                                       @JsonProperty("active") Boolean active) {
}
