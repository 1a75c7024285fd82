package org.zennoren.plugins.datalake.backend;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;

/**
 * Data Lake backend settings for the Azure Data Lake v1 portion.
 * <p>
 * An example of a configuration stored in the database:
 * <pre>{@code
 * {
 *   "_id": "665df8fad577a51d5c993f7a",
 *   "title": "test",
 *   "description": "",
 *   "settings": {
 *     "type": "abs-1",
 *     "output_path": "datalake",
 *     "account_name": "mystorageaccount",
 *     "key": {
 *       "is_set": true,
 *       "is_deleted": false,
 *       "keep_value": false,
 *       "has_password": true
 *     },
 *     "container": "graylog",
 *     "endpoint_uri": "https://azure.example:10000"
 *   }
 * }
 * }</pre>
 */
@JsonAutoDetect
@JsonDeserialize(builder = AzureBackendSettingsDTO.Builder.class)
@AutoValue
public abstract class AzureBackendSettingsDTO extends DataLakeBackendSettingsDTO {
    /**
     * Value of the "type" discriminator registered in DataLakeBackendSettingsDTO. Builder.build
     * always writes it.
     */
    public static final String TYPE_NAME = "abs-1";

    public static final String FIELD_ACCOUNT_NAME = "account_name";
    public static final String FIELD_ACCOUNT_KEY = "key";
    public static final String FIELD_CONTAINER = "container";
    public static final String FIELD_ENDPOINT = "endpoint_uri";

    @JsonProperty(FIELD_TYPE)
    public abstract String type();

    @JsonProperty(FIELD_OUTPUT_PATH)
    public abstract String outputPath();

    @JsonProperty(FIELD_ACCOUNT_NAME)
    public abstract String accountName();

    @JsonProperty(FIELD_ACCOUNT_KEY)
    public abstract EncryptedValue accountKey();

    @JsonProperty(FIELD_CONTAINER)
    public abstract String container();

    @JsonProperty(FIELD_ENDPOINT)
    public abstract Optional<String> endpoint();

    @Override
    public Map<String, String> toIcebergProperties(final EncryptedValueService encryptedValueService, String dataDir) {
        // An undecryptable key fails here with a clear message instead of reaching Map.of, which
        // would reject the null anyway. dataDir is not used.
        final var decryptedAccountKey = encryptedValueService.decrypt(accountKey());
        if (decryptedAccountKey == null) {
            throw new IllegalStateException("Data Lake Azure account key could not be decrypted.");
        }

        return Map.of("azure.blob.fqdn", blobFqdn(), "azure.account.key", decryptedAccountKey);
    }

    /**
     * Returns the location path URI for data stored in this data lake backend.
     * <p>
     * The format is {@code abfss://<container>@<blob FQDN>/<output path>}, without a trailing slash.
     */
    @Override
    public String dataLakeLocation() {
        return StringUtils.stripEnd("%s://%s@%s/%s".formatted("abfss", container(), blobFqdn(), outputPath()), "/");
    }

    /**
     * The blob FQDN for the account this backend talks to, used as the host in {@link #dataLakeLocation()}
     * and as the value for {@code azure.blob.fqdn} in {@link #toIcebergProperties}.
     *
     * <p>Derived from the host part of the configured endpoint when present and not empty, otherwise the default
     * {@code <account>.blob.core.windows.net}. An endpoint without scheme is treated as HTTPS.
     *
     * @return FQDN for use with Azure Storage (URL scheme, port and trailing slash not included).
     */
    public String blobFqdn() {
        // Only an empty endpoint string falls back to the account default. A blank or malformed
        // one goes to toHost and throws there.
        return endpoint()
                .filter(endpointString -> !endpointString.isEmpty())
                .map(AzureBackendSettingsDTO::toHost)
                .orElse(accountName() + ".blob.core.windows.net");
    }

    /**
     * Reduces an Azure endpoint string to its host part.
     */
    private static String toHost(String endpoint) {
        final String withScheme = endpoint.contains("://") ? endpoint : "https://" + endpoint;
        final String host = URI.create(withScheme).getHost();
        // getHost returns null when the string has no parseable server host. Fail rather than
        // build a location with no host.
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException("Invalid Azure endpoint: " + endpoint);
        }
        return host;
    }

    @Override
    public DataLakeBackendSettingsDTO prepareForUpdate(final DataLakeBackendSettingsDTO newSettings) {
        // The incoming key may be a marker, not a new secret. "Keep value" copies the stored key
        // over, "delete value" replaces it with an unset value, and anything else is taken as
        // given.
        if (newSettings instanceof final AzureBackendSettingsDTO newAzureBackendSettingsDTO) {
            final var encryptedAccountKey = newAzureBackendSettingsDTO.accountKey();
            if (encryptedAccountKey.isKeepValue()) {
                return newAzureBackendSettingsDTO.toBuilder()
                        .accountKey(accountKey())
                        .build();
            } else if (encryptedAccountKey.isDeleteValue()) {
                return newAzureBackendSettingsDTO.toBuilder()
                        .accountKey(EncryptedValue.createUnset())
                        .build();
            } else {
                return newAzureBackendSettingsDTO;
            }
        }

        // Switching a stored Azure backend to another settings type through an update is rejected.
        throw new IllegalArgumentException("Trying to update Azure Data Lake backend settings with the wrong type: " + newSettings.getClass());
    }

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_AzureBackendSettingsDTO.Builder();
        }

        @JsonProperty(FIELD_TYPE)
        public abstract Builder type(String type);

        @JsonProperty(FIELD_OUTPUT_PATH)
        public abstract Builder outputPath(String path);

        @JsonProperty(FIELD_ACCOUNT_NAME)
        public abstract Builder accountName(String accountName);

        @JsonProperty(FIELD_ACCOUNT_KEY)
        public abstract Builder accountKey(EncryptedValue accountKey);

        @JsonProperty(FIELD_CONTAINER)
        public abstract Builder container(String container);

        @JsonProperty(FIELD_ENDPOINT)
        public abstract Builder endpoint(@Nullable String endpoint);

        public abstract AzureBackendSettingsDTO autoBuild();

        public AzureBackendSettingsDTO build() {
            // Any type set by the caller or read from JSON is overwritten with TYPE_NAME.
            type(TYPE_NAME);
            return autoBuild();
        }
    }
}
