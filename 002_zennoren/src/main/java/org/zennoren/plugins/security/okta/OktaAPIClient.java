package org.zennoren.plugins.security.okta;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.inject.assistedinject.Assisted;
import com.okta.commons.http.MediaType;
import com.okta.sdk.resource.api.GroupApi;
import com.okta.sdk.resource.api.SystemLogApi;
import com.okta.sdk.resource.api.UserApi;
import com.okta.sdk.resource.api.UserResourcesApi;
import com.okta.sdk.resource.client.ApiClient;
import com.okta.sdk.resource.client.ApiException;
import com.okta.sdk.resource.common.PagedList;
import com.okta.sdk.resource.model.Group;
import com.okta.sdk.resource.model.LogEvent;
import com.okta.sdk.resource.model.UserGetSingleton;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.shared.utilities.StringUtils;

public class OktaAPIClient implements AutoCloseable {

    /**
     * This is the upper bound validateSystemLogLimit applies to the page size requested from the
     * system log.
     */
    public static final int MAX_SYSTEM_LOG_LIMIT = 1000;
    private static final String ASCENDING_SORT_ORDER = "ASCENDING";

    /**
     * This is an assisted-injection factory: the caller supplies the base URL and token, and the
     * injector supplies OktaClientFactory.
     */
    public interface Factory {
        OktaAPIClient create(String baseUrl, EncryptedValue apiToken);
    }

    /**
     * The ApiClient is built once, on the first call that needs it, so the blank-URL and
     * null-token checks fail at that call rather than at construction.
     */
    private final Supplier<ApiClient> clientSupplier;

    /**
     * Creates an API client for Okta using the given Okta client factory. The underlying SDK client is created
     * lazily on first use.
     */
    @Inject
    public OktaAPIClient(@Assisted String baseUrl, @Assisted EncryptedValue apiToken, OktaClientFactory clientFactory) {
        this(baseUrl, apiToken, clientFactory, OktaAPIClient::client);
    }

    /**
     * Creates a client that uses the given base URL as is, without adding an https:// scheme. Intended for tests.
     */
    @VisibleForTesting
    public static OktaAPIClient testClient(String baseUrl, EncryptedValue apiToken, OktaClientFactory clientFactory) {
        return new OktaAPIClient(baseUrl, apiToken, clientFactory, OktaAPIClient::clientForTests);
    }

    private OktaAPIClient(String baseUrl, EncryptedValue apiToken, OktaClientFactory clientFactory, ApiClientCreator apiClientCreator) {
        this.clientSupplier = Suppliers.memoize(() -> apiClientCreator.create(
                StringUtils.requireNonBlank(baseUrl, "baseUrl can't be blank"),
                Objects.requireNonNull(apiToken, "apiToken can't be null"),
                clientFactory));
    }

    public ObjectMapper getObjectMapper() {
        return this.clientSupplier.get().getObjectMapper();
    }

    @Override
    public void close() throws Exception {
        // get() builds the SDK client first if no request has done so yet. A null HTTP client is
        // skipped.
        final CloseableHttpClient httpClient = this.clientSupplier.get().getHttpClient();
        if (httpClient != null) {
            httpClient.close();
        }
    }

    public Optional<UserGetSingleton> getUser(String userId) {
        try {
            return Optional.of(new UserApi(clientSupplier.get()).getUser(StringUtils.requireNonBlank(userId, "userId can't be blank"), MediaType.APPLICATION_JSON.getType(), null));
        } catch (ApiException e) {
            // A 404 maps to an empty Optional, and every other API error is rethrown unchanged.
            if (e.getCode() == 404) {
                return Optional.empty();
            }
            throw e;
        }
    }

    public Stream<Group> listUserGroups(String userId) {
        final UserResourcesApi userResourcesApi = new UserResourcesApi(clientSupplier.get());
        // The producer ignores the cursor argument. Whether more than one page is read depends
        // only on whether the returned list carries a non-blank after-cursor.
        return paginate(ignored -> userResourcesApi.listUserGroups(StringUtils.requireNonBlank(userId, "userId can't be blank")));
    }

    public Stream<Group> listGroups(int batchSize, boolean includeStats) {
        GroupApi groupApi = new GroupApi(clientSupplier.get());
        // Stats are expanded only on request. A batch size of 0 or less becomes 1, so -3 yields a
        // limit of 1 and 200 stays 200.
        String expand = includeStats ? "stats" : null;
        int limit = Math.max(1, batchSize);
        // Each request passes the previous page's cursor, which is null for the first page.
        return paginate(cursor -> groupApi.listGroups(null, null, cursor, limit, expand, null, null, null));
    }

    public OktaLogEvents pollSystemLogEvents(OffsetDateTime since, @Nullable String cursor, String query, int limit) {
        SystemLogApi systemLogApi = new SystemLogApi(clientSupplier.get());
        // For example, a limit of 5000 becomes 1000, -1 becomes 0 and 200 stays 200.
        int validLimit = validateSystemLogLimit(limit);
        List<LogEvent> results = systemLogApi.listLogEvents(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(since), null, 
                cursor, null, query, validLimit, ASCENDING_SORT_ORDER);
        // Only one page is fetched. Its after-cursor, or null when the result carries none, lets
        // the caller continue on the next poll.
        return new OktaLogEvents(results, getPaginationCursor(results).orElse(null));
    }

    /**
     * Clamps the limit to the range from 0 to 1000.
     */
    public int validateSystemLogLimit(int limit) {
        return limit > MAX_SYSTEM_LOG_LIMIT ? MAX_SYSTEM_LOG_LIMIT : Math.max(0, limit);
    }

    /**
     * Streams items from a paginated okta API result
     */
    private <T> Stream<T> paginate(Function<String, List<T>> producer) {
        // Each iterator element is a whole page, and flatMap spreads the pages into single items.
        // Pages are requested only as the stream is consumed.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(new PaginatedIterator<>(producer), 1024), false)
                .flatMap(Collection::stream);
    }

    /**
     * Iterates over pages, not items: each next() makes one request with the cursor taken from the
     * previous page.
     */
    private static class PaginatedIterator<T> implements Iterator<T> {
        private final Function<String, T> producer;
        /**
         * The cursor is null until the first page has been read, so the first request carries no
         * cursor.
         */
        private String cursor = null;
        /**
         * Starts true so the first page is always requested, even if it turns out to be empty.
         */
        private boolean hasNext = true;

        public PaginatedIterator(Function<String, T> producer) {
            this.producer = producer;
        }

        @Override
        public boolean hasNext() {
            return hasNext;
        }

        @Override
        public T next() {
            // Calls the producer function with the current cursor value
            T result = producer.apply(cursor);
            // extract the "after" pagination cursor from the result
            Optional<String> optionalCursor = OktaAPIClient.getPaginationCursor(result);
            if (optionalCursor.isPresent()) {
                // store the current cursor locally as a reference to the next page of data
                cursor = optionalCursor.get();
                hasNext = org.apache.commons.lang3.StringUtils.isNotBlank(cursor);
            } else {
                // no cursor, iteration stops
                hasNext = false;
            }
            return result;
        }
    }

    private static <T> Optional<String> getPaginationCursor(T result) {
        // Only SDK PagedList results carry an after-cursor. Any other list yields empty, which
        // ends pagination after one page.
        if (result instanceof PagedList) {
            return Optional.ofNullable(((PagedList<?>) result).getAfter());
        }
        return Optional.empty();
    }

    /**
     * Create a new OktaSDK API client with the given base URL and API token. Automatically appends https:// if no
     * protocol is specified.
     */
    private static ApiClient client(String baseUrl,
                                    EncryptedValue apiToken,
                                    OktaClientFactory clientFactory) {
        try {
            final String lowerUrl = baseUrl.toLowerCase(Locale.ROOT);
            final String sanitizedUrl = lowerUrl.startsWith("https://") ? baseUrl
                    : "https://" + (lowerUrl.startsWith("http://") ? baseUrl.substring("http://".length()) : baseUrl);
            final URI oktaBaseUri = new URI(sanitizedUrl);
            final URI oktaDomainUri = new URI(
                    oktaBaseUri.getScheme(),
                    null,
                    oktaBaseUri.getHost(),
                    oktaBaseUri.getPort(),
                    null,
                    null,
                    null);
            return clientFactory.createClient(apiToken, oktaDomainUri.toString(), 0);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Couldn't extract Okta domain from base URL: " + baseUrl, e);
        }
    }

    /**
     * Creates a client from the base URL as given, keeping its scheme. Used by {@link #testClient}.
     */
    private static ApiClient clientForTests(String baseUrl, EncryptedValue apiToken, OktaClientFactory clientFactory) {
        try {
            final URI oktaBaseUri = new URI(baseUrl);
            final URI oktaDomainUri = new URI(
                    oktaBaseUri.getScheme(),
                    null,
                    oktaBaseUri.getHost(),
                    oktaBaseUri.getPort(),
                    null,
                    null,
                    null);
            return clientFactory.createClient(apiToken, oktaDomainUri.toString(), 0);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Couldn't extract Okta domain from base URL: " + baseUrl, e);
        }
    }

    /**
     * Allows us to inject a custom client creator that only differs in how the base URL is handled
     */
    private interface ApiClientCreator {
        ApiClient create(String baseUrl, EncryptedValue apiToken, OktaClientFactory clientFactory);
    }
}
