/*
 * Turns each lookup key into a single HTTP GET against the GreyNoise v3 IP endpoint and maps the
 * reply onto a lookup result, keeping no data between calls. Starting the adapter checks the
 * enterprise license and that a token is set; refresh and stop do nothing. The optional API URL
 * setting is injected after construction and read on every lookup, and the token is decrypted anew
 * for each request. Config decides, through prepareConfigUpdate, which token survives an edit.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.net.InetAddresses;
import com.google.inject.assistedinject.Assisted;
import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.graylog2.jackson.TypeReferences;
import org.graylog2.plugin.lookup.LookupCachePurge;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.plugin.lookup.LookupResult;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.enterprise.integrations.EnterpriseIntegrationsLicenseChecker;
import org.zennoren.enterprise.integrations.dataadapters.greynoise.response.IPv3Response;
import org.zennoren.enterprise.integrations.dataadapters.greynoise.response.InternetScannerIntelligence;

/**
 * Looks up an IP address in the GreyNoise v3 IP API and returns the full context: the internet
 * scanner and business service intelligence. The API's address comes from the setting
 * "greynoise_api_url" (default: the public API).
 */
public class GreyNoiseFullIPDataAdapter extends LookupDataAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(GreyNoiseFullIPDataAdapter.class);

    public static final String NAME = "GreyNoise Lookup [Enterprise]";
    public static final String API_URL_SETTING = "greynoise_api_url";
    private static final String DEFAULT_API_URL = "https://api.greynoise.io";
    /**
     * Used twice: it is handed to the license checker and thrown as the start failure.
     */
    private static final String LICENSE_CHECK_FAILED_MESSAGE = "The GreyNoise data adapter has been stopped because a valid enterprise license " +
            "was not found. A valid license is required to use this feature.";

    private final Config config;
    private final EnterpriseIntegrationsLicenseChecker licenseChecker;
    private final EncryptedValueService encryptedValueService;
    private final ObjectMapper objectMapper;
    /**
     * One client per adapter instance, using HTTP/1.1 with a 10 second connect timeout; each
     * request adds its own 30 second overall timeout.
     */
    private final HttpClient httpClient;
    private String apiUrl;

    @Inject
    public GreyNoiseFullIPDataAdapter(@Assisted("id") String id,
                                      @Assisted("name") String name,
                                      @Assisted LookupDataAdapterConfiguration config,
                                      MetricRegistry metricRegistry,
                                      EnterpriseIntegrationsLicenseChecker licenseChecker,
                                      EncryptedValueService encryptedValueService,
                                      ObjectMapper objectMapper) {
        super(id, name, config, metricRegistry);
        // Throws ClassCastException if the configuration is not this adapter's Config.
        this.config = (Config) config;
        this.licenseChecker = licenseChecker;
        this.encryptedValueService = encryptedValueService;
        this.objectMapper = objectMapper;
        this.httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(java.time.Duration.ofSeconds(10)).build();
    }

    /**
     * Optional injection: when greynoise_api_url is not bound, this setter is never called, apiUrl
     * stays null and lookups use DEFAULT_API_URL.
     */
    @com.google.inject.Inject(optional = true)
    void setApiUrl(@Named(API_URL_SETTING) String apiUrl) {
        // A blank value becomes null. Otherwise the value is trimmed and every trailing slash is
        // stripped, so a value ending in two slashes loses both, and the appended /v3/ip/ path
        // does not start with a double slash.
        this.apiUrl = apiUrl == null || apiUrl.isBlank() ? null : apiUrl.trim().replaceAll("/+$", "");
    }

    @Override
    protected void doStart() throws Exception {
        // The license is checked before the token, so an unlicensed node fails with the license
        // message even when a token is set.
        if (!licenseChecker.checkLicenseStatus(LICENSE_CHECK_FAILED_MESSAGE)) {
            throw new IllegalStateException(LICENSE_CHECK_FAILED_MESSAGE);
        }
        // Rejects both a missing token and an unset one, such as the one defaultConfiguration puts
        // in.
        if (config.apiToken() == null || !config.apiToken().isSet()) {
            throw new IllegalStateException("The GreyNoise data adapter needs an API token.");
        }
    }

    @Override
    protected void doStop() throws Exception {
    }

    /**
     * A zero refresh interval goes with an empty doRefresh: there is no local copy to refresh,
     * because every lookup queries the API.
     */
    @Override
    public Duration refreshInterval() {
        return Duration.ZERO;
    }

    @Override
    protected void doRefresh(LookupCachePurge cachePurge) throws Exception {
    }

    /**
     * An empty result for a key that is no IP address or that GreyNoise does not know; an error
     * result when the API refuses or cannot be reached.
     */
    @Override
    public LookupResult doGet(Object key) {
        // String.valueOf turns a null key into the text null, which then fails the address check
        // below.
        final String ip = String.valueOf(key).trim();
        // Guava accepts only IPv4 and IPv6 literals here, not host names, so no name lookup
        // happens; any other key yields an empty result without an API call.
        if (!InetAddresses.isInetAddress(ip)) {
            LOG.debug("GreyNoise lookup key [{}] is not an IP address", ip);
            return LookupResult.empty();
        }
        // The URL is the API base plus /v3/ip/ plus the trimmed key, so a padded key is sent
        // without its spaces. The decrypted token travels in the key header.
        final HttpRequest request = HttpRequest.newBuilder(URI.create((apiUrl == null ? DEFAULT_API_URL : apiUrl) + "/v3/ip/" + ip))
                .header("Accept", "application/json")
                .header("key", encryptedValueService.decrypt(config.apiToken()))
                .timeout(java.time.Duration.ofSeconds(30))
                .GET().build();
        try {
            final HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // A 404 means GreyNoise has no record for the address, so the result is empty rather
            // than an error.
            if (response.statusCode() == 404) {
                return LookupResult.empty();
            }
            if (response.statusCode() != 200) {
                LOG.error("GreyNoise lookup of [{}] failed with HTTP status {}", ip, response.statusCode());
                return LookupResult.withError();
            }
            final IPv3Response ipResponse = objectMapper.readValue(response.body(), IPv3Response.class);
            // The whole parsed response becomes the multi-value map. The single value is the
            // scanner classification, or null when the response has no internet scanner section.
            final Map<Object, Object> values = objectMapper.convertValue(ipResponse, TypeReferences.MAP_OBJECT_OBJECT);
            final InternetScannerIntelligence scanner = ipResponse.internetScannerIntelligence();
            return LookupResult.multi(scanner == null ? null : scanner.classification(), values);
        } catch (IOException e) {
            LOG.error("GreyNoise lookup of [{}] failed: {}", ip, e.getMessage());
            return LookupResult.withError();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers further up the stack still see the
            // interruption.
            Thread.currentThread().interrupt();
            return LookupResult.withError();
        }
    }

    /**
     * The adapter is read-only: writing a value always throws.
     */
    @Override
    public void set(Object key, Object value) {
        throw new UnsupportedOperationException();
    }

    /**
     * Assisted-injection factory: id, name and config come from the caller, and the other
     * constructor arguments come from the injector.
     */
    public interface Factory extends LookupDataAdapter.Factory<GreyNoiseFullIPDataAdapter> {
        @Override
        GreyNoiseFullIPDataAdapter create(@Assisted("id") String id, @Assisted("name") String name, LookupDataAdapterConfiguration config);

        @Override
        GreyNoiseFullIPDataAdapter.Descriptor getDescriptor();
    }

    public static class Descriptor extends LookupDataAdapter.Descriptor<Config> {
        public Descriptor() {
            super(NAME, Config.class);
        }

        /**
         * The default config carries an unset token, so a new adapter cannot start until a token
         * is entered.
         */
        @Override
        public Config defaultConfiguration() {
            return Config.builder()
                    .type(NAME)
                    .apiToken(EncryptedValue.createUnset())
                    .build();
        }
    }

    @AutoValue
    @JsonAutoDetect
    @JsonDeserialize(builder = AutoValue_GreyNoiseFullIPDataAdapter_Config.Builder.class)
    @JsonTypeName(NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public abstract static class Config implements LookupDataAdapterConfiguration {
        @Override
        @JsonProperty("type")
        public abstract String type();

        @JsonProperty("api_token")
        public abstract EncryptedValue apiToken();

        public abstract Builder toBuilder();

        public static Builder builder() {
            return new AutoValue_GreyNoiseFullIPDataAdapter_Config.Builder();
        }

        /** A kept token stays as stored, a deleted one becomes unset. */
        @JsonIgnore
        @Override
        public LookupDataAdapterConfiguration prepareConfigUpdate(@Nonnull LookupDataAdapterConfiguration newConfig) {
            final Config newGreyNoiseConfig = (Config) newConfig;
            EncryptedValue newToken = newGreyNoiseConfig.apiToken();
            // A keep marker means the edit left the token alone, so the currently stored token is
            // reused. A delete marker becomes an unset token, and any other value is taken as the
            // new token.
            if (newToken.isKeepValue()) {
                newToken = apiToken();
            } else if (newToken.isDeleteValue()) {
                newToken = EncryptedValue.createUnset();
            }
            return newGreyNoiseConfig.toBuilder().apiToken(newToken).build();
        }

        @AutoValue.Builder
        public abstract static class Builder {
            @JsonProperty("type")
            public abstract Builder type(String type);

            @JsonProperty("api_token")
            public abstract Builder apiToken(EncryptedValue apiToken);

            public abstract Config build();
        }
    }
}
