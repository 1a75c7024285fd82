/*
 * Talks to the OpenSearch anomaly detection REST plugin through a Retrofit proxy of
 * AnomalyDetectorApi. Each request gets a fresh proxy from createDetectorResource. That method
 * picks one of the configured hosts at random, strips the credentials from its URL and turns them
 * into a Basic Authorization header, which an OkHttp interceptor adds. Calls run synchronously
 * through callEndpoint and executeCall, which turn non-success responses into an
 * OpenSearchClientException carrying a parsed ApiError; a few lookups map a 404 to an empty result
 * instead. Anomaly searches are built as Jackson JSON trees, and the date field they filter and
 * sort on depends on the search cluster's distribution and version.
 */
package org.zennoren.plugins.securityapp.anomaly;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.zafarkhaja.semver.Version;
import com.google.common.net.MediaType;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.securityapp.anomaly.model.AnomalyDetector;
import org.zennoren.plugins.securityapp.anomaly.model.AnomalySearchResults;
import org.zennoren.plugins.securityapp.anomaly.model.ApiError;
import org.zennoren.plugins.securityapp.anomaly.model.DeleteDetectorResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorProfile;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorSearchResults;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorStatusResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorWildcardQuery;
import org.zennoren.plugins.securityapp.anomaly.model.PluginResponse;
import org.zennoren.plugins.securityapp.anomaly.model.SearchHit;
import org.graylog2.storage.SearchVersion;
import org.graylog2.storage.providers.ElasticsearchVersionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class OpenSearchClientImpl implements OpenSearchClient {
    private static final Logger LOG = LoggerFactory.getLogger(OpenSearchClientImpl.class);
    /**
     * Date field that anomaly searches filter and sort on when the cluster is OpenSearch 1.2 or
     * later; see getTargetDateField.
     */
    public static final String CALCULATED_SEARCH_DATE_FIELD = "approx_anomaly_start_time";
    /**
     * Date field used for every other case, e.g. OpenSearch 1.1 or an Elasticsearch cluster of any
     * version.
     */
    public static final String DEFAULT_SEARCH_DATE_FIELD = "data_start_time";
    /**
     * Exact plugin name that anomalyPluginInstalled looks for in the cluster's installed plugin
     * list.
     */
    private static final String PLUGIN_NAME = "opensearch-anomaly-detection";
    private final ObjectMapper objectMapper;
    private final OkHttpClient okHttpClient;
    private final List<URI> hosts;
    private final ElasticsearchVersionProvider elasticsearchVersionProvider;
    /**
     * Yields a new API proxy on every get(), so each request picks a host again and builds its own
     * OkHttp client and Retrofit instance; nothing is cached between calls.
     */
    private final Supplier<AnomalyDetectorApi> detectorResource;

    @Inject
    public OpenSearchClientImpl(ObjectMapper objectMapper, OkHttpClient okHttpClient, @Named("elasticsearch_hosts") List<URI> hosts, ElasticsearchVersionProvider elasticsearchVersionProvider) {
        this.okHttpClient = okHttpClient;
        this.objectMapper = objectMapper;
        this.hosts = hosts;
        // A method reference, not a call: no host is chosen and no client is built until the first
        // get().
        this.detectorResource = this::createDetectorResource;
        this.elasticsearchVersionProvider = elasticsearchVersionProvider;
    }

    private AnomalyDetectorApi createDetectorResource() {
        return create(AnomalyDetectorApi.class);
    }

    /**
     * @param interfaceClass The OpenSearch anomaly plugin interface to expose
     * @param <T>            The plugin resource interface class
     * @return Retrofit API access to the OpenSearch Detector interface
     */

    private <T> T create(Class<T> interfaceClass) {
        // The host is resolved once per proxy, so every call made through the returned proxy goes
        // to the same host with the same Authorization value.
        final URL url = getUrl();
        // Retrofit receives only protocol, host and port; the credentials travel solely in the
        // Authorization header.
        final URL urlSansUserInfo = getUrlSansUserInfo(url);
        final String authorization = getAuthorization(url);

        // newBuilder shares the injected client's connection pool and settings and adds this
        // proxy's interceptor, leaving the injected client itself unchanged.
        final OkHttpClient http = okHttpClient.newBuilder()
                .addInterceptor(chain -> {
                    final Request original = chain.request();
                    // Rebuilds every outgoing request with a JSON Accept header, the requested-by
                    // header, the Authorization value captured above and the no-session-extension
                    // header, keeping the original method and body.
                    final Request.Builder builder = original.newBuilder()
                            .header("Accept", MediaType.JSON_UTF_8.toString())
                            .header("X-Requested-By", "Graylog Server")
                            .method(original.method(), original.body())
                            // Basic auth credentials are taken from the host URL's user info
                            .header("Authorization", authorization)
                            .header("X-Graylog-No-Session-Extension", "true");

                    return chain.proceed(builder.build());
                })
                .build();
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(urlSansUserInfo)
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .client(http)
                .build();
        return retrofit.create(interfaceClass);
    }

    private URL getUrl() {
        try {
            // Choose a host at random if we have more than one available
            int i = ThreadLocalRandom.current().nextInt(0, hosts.size());
            return hosts.get(i).toURL();
        } catch (MalformedURLException e) {
            // Turns the checked MalformedURLException into an unchecked exception, so callers of
            // create need no handling.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Applies the endpoint function to build the Retrofit Call, then runs it synchronously through
     * executeCall; the pass-through operations below share it.
     */
    private <T, R> R callEndpoint(Function<T, Call<R>> endpoint, T argument) {
        Call<R> call = endpoint.apply(argument);
        return executeCall(call);
    }

    /**
     * Runs the call on the current thread. Any non-2xx status becomes an OpenSearchClientException
     * holding the parsed ApiError, and an IOException is wrapped without one. On success the
     * Jackson-converted body is returned; Retrofit gives null for a 204 or 205 response.
     */
    private <R> R executeCall(Call<R> call) {
        try {
            final Response<R> callResp = call.execute();
            if (!callResp.isSuccessful()) {
                final ApiError error = parseError(callResp);
                throw new OpenSearchClientException(error);
            }
            return callResp.body();
        } catch (IOException e) {
            throw new OpenSearchClientException(e.getMessage(), e);
        }
    }

    /**
     * Returns an ApiError and never throws. A missing error body and one Jackson cannot read as
     * ApiError both become a status-500 error with a fixed message; the unreadable case is also
     * logged.
     */
    private <R> ApiError parseError(Response<R> callResp) {
        final ResponseBody errorBody = callResp.errorBody();
        ApiError error;
        if (errorBody == null) {
            error = ApiError.of(500, "Unknown communication error with OpenSearch");
        } else {
            try {
                error = objectMapper.readValue(errorBody.byteStream(), ApiError.class);
            } catch (IOException e) {
                LOG.error("Error reading OpenSearch API Error. {}", e.getMessage(), e);
                error = ApiError.of(500, "An unexpected error occurred while communicating with OpenSearch that could not be read");
            }
        }
        return error;
    }

    @Override
    public DetectorSearchResults queryDetectors(final DetectorWildcardQuery query) {
        try {
            // A 404 from the detector search is answered with an empty DetectorSearchResults. Any
            // other HTTP error is rethrown, and so is any failure that carried no ApiError, such
            // as an IOException.
            return callEndpoint(qry -> detectorResource.get().query(qry), query);
        } catch (OpenSearchClientException e) {
            final Optional<ApiError> opt = e.getApiError();
            if (opt.isPresent()) {
                final ApiError error = opt.get();
                if (Objects.equals(error.status(), 404)) {
                    return DetectorSearchResults.builder().build();
                }
            }
            throw e;
        }
    }

    @Override
    public List<SearchHit> queryDetectors(final String fieldName, final String searchValue) {
        final DetectorWildcardQuery query = DetectorWildcardQuery.builder()
                .fieldName(fieldName)
                .searchValue(searchValue)
                .build();
        final DetectorSearchResults results = queryDetectors(query);

        final List<SearchHit> list;
        // Either level of the hits structure may be null, and both cases give an immutable empty
        // list; null entries inside a present list are dropped.
        if (results.hits() != null && results.hits().hits() != null) {
            list = results.hits()
                    .hits()
                    .stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } else {
            list = Collections.emptyList();
        }
        return list;
    }

    @Override
    public Optional<DetectorResponse> findDetectorById(final String detectorId) {
        DetectorResponse response = null;
        try {
            // Handled inline rather than through executeCall so that a 404 can be told apart. A
            // success returns the body, a 404 leaves the result empty, and every other status is
            // parsed and thrown.
            final Call<DetectorResponse> call = detectorResource.get().getById(detectorId);
            final Response<DetectorResponse> callResp = call.execute();
            if (callResp.isSuccessful()) {
                response = callResp.body();

            } else if (callResp.code() != 404) {
                final ApiError error = parseError(callResp);
                throw new OpenSearchClientException(error);
            }
        } catch (IOException e) {
            throw new OpenSearchClientException(e.getMessage(), e);
        }
        // A successful response with no body also ends up as an empty Optional.
        return Optional.ofNullable(response);
    }

    @Override
    public Optional<SearchHit> findDetectorByName(final String detectorName) {
        // Queries the name field through queryDetectors, which can yield several hits; only the
        // first, in the order the server returned, is kept. A 404 or no hits gives an empty
        // Optional.
        final List<SearchHit> results = queryDetectors("name", detectorName);
        final SearchHit detector = results.isEmpty() ? null : results.get(0);
        return Optional.ofNullable(detector);
    }

    @Override
    public DetectorProfile getDetectorProfile(final String detectorId, final boolean allProperties) {
        // The call is created at once on a fresh proxy; the retry below creates another proxy,
        // which may target a different host.
        Call<DetectorProfile> call = detectorResource.get().getProfile(detectorId, allProperties);
        DetectorProfile profile;
        try {
            profile = executeCall(call);
        } catch (OpenSearchClientException e) {
            // Any failure of the full-properties request, whether an HTTP error or an IOException,
            // triggers one retry with allProperties false. An exception from that retry propagates
            // to the caller, and a failed request made without all properties is rethrown at once.
            if (allProperties) {
                // If the request for all properties returns an error, retry without all properties
                Call<DetectorProfile> call2 = detectorResource.get().getProfile(detectorId, false);
                profile = executeCall(call2);
            } else {
                throw e;
            }
        }
        return profile;
    }


    @Override
    public DeleteDetectorResponse deleteDetectorById(final String detectorId) {
        // Delete, start and stop pass the detector id straight to the endpoint; every non-success
        // status, 404 included, throws.
        return callEndpoint(id -> detectorResource.get().deleteById(id), detectorId);
    }

    @Override
    public DetectorStatusResponse startDetector(final String detectorId) {
        return callEndpoint(id -> detectorResource.get().start(id), detectorId);
    }

    @Override
    public DetectorStatusResponse stopDetector(final String detectorId) {
        return callEndpoint(id -> detectorResource.get().stop(id), detectorId);
    }

    @Override
    public DetectorResponse createAnomalyDetector(final AnomalyDetector detector) {
        // Calls createDetectorResource directly, which has the same effect as
        // detectorResource.get(): a new proxy for this request.
        return callEndpoint(req -> createDetectorResource().create(req), detector);
    }

    @Override
    public AnomalySearchResults searchAnomalies(String detectorId, long startTimestamp, long endTimestamp, int from, int size) {
        // from and size page through the results; e.g. from 20 with size 10 returns hits 21 to 30
        // in the sort order set below.
        final ObjectNode searchRequest = objectMapper.createObjectNode();
        searchRequest.put("from", from);
        searchRequest.put("size", size);
        final String targetDateField = getTargetDateField();

        // Combines three conditions: a term match on detector_id, an anomaly_grade strictly
        // greater than 0 so that zero-grade results are excluded, and the chosen date field
        // between startTimestamp and endTimestamp, both ends inclusive.
        searchRequest.set("query", newNode()
                .set("bool", newNode()
                        .set("filter", newNode()
                                .putArray("sort")
                                .add(newNode().set("term", newNode().put("detector_id", detectorId)))
                                .add(newNode().set("range", newNode().set("anomaly_grade", newNode().put("gt", 0))))
                                .add(newNode().set("range", newNode()
                                        .set(targetDateField, newNode().put("gte", startTimestamp).put("lte", endTimestamp)))))));

        // Orders results oldest first on the same date field the range condition uses.
        searchRequest.set("sort", newNode().putArray("sort").add(newNode()
                .set(targetDateField, newNode().put("order", "asc"))));

        return callEndpoint(req -> createDetectorResource().searchDetector(req), searchRequest);
    }

    private String getTargetDateField() {
        final SearchVersion searchVersion = elasticsearchVersionProvider.get();
        final Version version = searchVersion.version();
        // Looked up on each search rather than stored. The check below passes for OpenSearch 1.2
        // and later: 1.1 has major 1 and minor 1 and falls to the default, 1.2 passes the minor
        // test, and 2.0 passes the major test.
        final String targetDateField;

        // Only OpenSearch versions matching this check search on the calculated start time field
        if (searchVersion.distribution() == SearchVersion.Distribution.OPENSEARCH
                && (version.getMajorVersion() > 1 || (version.getMajorVersion() == 1 && version.getMinorVersion() > 1))) {
            targetDateField = CALCULATED_SEARCH_DATE_FIELD;
        } else {
            targetDateField = DEFAULT_SEARCH_DATE_FIELD;
        }
        return targetDateField;
    }

    /**
     * Checks whether the OpenSearch anomaly detection plugin is installed.
     */
    @Override
    public boolean anomalyPluginInstalled() {
        // Lists the cluster's installed plugins and looks for PLUGIN_NAME by exact match. The
        // first match returns true after logging its version at debug level, while an empty list
        // or no match logs a warning and returns false. HTTP and network failures propagate as an
        // OpenSearchClientException instead of returning false.
        final Call<PluginResponse[]> call = detectorResource.get().getInstalledPlugins();
        final PluginResponse[] installedPlugins = executeCall(call);
        for (PluginResponse plugin : installedPlugins) {
            if (plugin.plugin().equals(PLUGIN_NAME)) {
                LOG.debug("{} plugin version {} is installed", PLUGIN_NAME, plugin.version());
                return true; // plugin found!
            }
        }
        LOG.warn("{} plugin is not installed. Anomaly detection is disabled.", PLUGIN_NAME);
        return false;
    }

    /**
     * Returns a fresh empty JSON object from the shared mapper, used to nest the search request.
     */
    private ObjectNode newNode() {
        return objectMapper.createObjectNode();
    }

    private static URL getUrlSansUserInfo(final URL url) {
        try {
            return new URL(url.getProtocol(), url.getHost(), url.getPort(), "");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Base64-encodes the URL's user info as UTF-8 bytes, taken exactly as it appears in the URL
     * without percent-decoding; e.g. user info u:p gives Basic dTpw.
     */
    private static String getAuthorization(final URL url) {
        String userInfo = url.getUserInfo();
        if (StringUtils.isBlank(userInfo)) {
            // Fall back to default credentials when the host URL carries none
            userInfo = "admin:admin";
        }
        final String encoded = Base64.getEncoder().encodeToString(userInfo.getBytes(StandardCharsets.UTF_8));
        return "Basic " + encoded;
    }
}
