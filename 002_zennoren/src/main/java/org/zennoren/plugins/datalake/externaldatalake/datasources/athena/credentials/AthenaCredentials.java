package org.zennoren.plugins.datalake.externaldatalake.datasources.athena.credentials;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.graylog2.database.MongoEntity;
import org.graylog2.security.encryption.EncryptedValue;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A connection to Amazon Athena as stored: the AWS region, the access key (the secret key
 * encrypted), the S3 location Athena writes its results to, the stream retrieved messages go to,
 * and optionally another endpoint than AWS's own.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AthenaCredentials(@Id @ObjectId @Nullable @JsonProperty("id") String id,
                                @JsonProperty("title") String title,
                                @JsonProperty("region") String region,
                                @JsonProperty("access_key_id") String accessKeyId,
                                @JsonProperty("secret_access_key") EncryptedValue secretAccessKey,
                                @JsonProperty("s3_output_location") String s3OutputLocation,
                                @JsonProperty("stream_id") String streamId,
                                @Nullable @JsonProperty("endpoint") String endpoint,
                                @JsonProperty("active") boolean active) implements MongoEntity {

    public AthenaCredentials withId(String newId) {
        return new AthenaCredentials(newId, title, region, accessKeyId, secretAccessKey, s3OutputLocation, streamId, endpoint, active);
    }

    public AthenaCredentials withSecretAccessKey(EncryptedValue secret) {
        return new AthenaCredentials(id, title, region, accessKeyId, secret, s3OutputLocation, streamId, endpoint, active);
    }
}
