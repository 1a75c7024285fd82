/*
 * Every public method goes through get. It resolves a relative path against the base URI, runs a
 * blocking GET and reads the whole body into memory; readJson then binds that body with Jackson.
 * All failures come out unchecked: IlluminateHubFreeLicenseException for status 402,
 * IllegalStateException for any other status outside 2xx, and UncheckedIOException for transfer or
 * parsing errors.
 */
package org.zennoren.plugins.illuminate.illuminatehub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.joschi.jadconfig.util.Duration;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.zennoren.plugins.illuminate.IlluminateConfiguration;
import org.zennoren.plugins.illuminate.illuminatehub.model.BundleIndex;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubReleaseNotes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the Illuminate Hub over HTTP under the configured base URI: the index under the index base
 * path, a bundle's release notes under "&lt;version&gt;/release_notes" and its ZIP file under
 * "&lt;version&gt;". A 402 answer means the license of this server does not cover the hub.
 */
public class IlluminateHubClientImpl implements IlluminateHubClient {
    private static final Logger LOG = LoggerFactory.getLogger(IlluminateHubClientImpl.class);

    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final URI baseUri;
    private final String indexBase;

    @Inject
    public IlluminateHubClientImpl(OkHttpClient httpClient,
                                   ObjectMapper objectMapper,
                                   @Named(IlluminateConfiguration.ILLUMINATE_HUB_BASE_URI) URI baseUri,
                                   @Named(IlluminateConfiguration.ILLUMINATE_HUB_INDEX_BASE) String indexBase,
                                   @Named(IlluminateConfiguration.ILLUMINATE_HUB_HTTP_CONNECTION_TIMEOUT) Duration connectTimeout) {
        // newBuilder keeps the injected client's settings and connection pool, but only this copy
        // gets the configured connect timeout. All other timeouts are inherited.
        this.httpClient = httpClient.newBuilder()
                .connectTimeout(connectTimeout.toMilliseconds(), TimeUnit.MILLISECONDS)
                .build();
        this.objectMapper = objectMapper;
        // URI.resolve replaces the last path segment unless the base ends in a slash. Resolving
        // "2.1.0" against "/a/bundles" gives "/a/2.1.0"; against "/a/bundles/" it gives
        // "/a/bundles/2.1.0".
        this.baseUri = baseUri.toString().endsWith("/") ? baseUri : URI.create(baseUri + "/");
        this.indexBase = indexBase;
    }

    @Override
    public BundleIndex getIndex() {
        return readJson(indexBase, BundleIndex.class);
    }

    @Override
    public HubReleaseNotes getReleaseNotes(String version) {
        return readJson(version + "/release_notes", HubReleaseNotes.class);
    }

    @Override
    public InputStream getBundle(String version) {
        // The ZIP is fully read and the response is closed inside get, so the returned stream is
        // backed only by a byte array in memory.
        return new ByteArrayInputStream(get(version));
    }

    private <T> T readJson(String path, Class<T> type) {
        try {
            // Here IOException can only come from Jackson's parsing, because transfer errors are
            // already wrapped inside get. The message names the hub path.
            return objectMapper.readValue(get(path), type);
        } catch (IOException e) {
            throw new UncheckedIOException("Invalid response from Illuminate Hub for " + path, e);
        }
    }

    private byte[] get(String path) {
        final URI uri = baseUri.resolve(path);
        LOG.debug("Requesting Illuminate Hub resource {}", uri);
        final Request request = new Request.Builder().url(uri.toString()).get().build();
        // try-with-resources closes the response on every path, including the throws below.
        try (Response response = httpClient.newCall(request).execute()) {
            final ResponseBody body = response.body();
            // The body is read before the status check so that a 402 exception can carry the
            // server's text. A missing body counts as empty.
            final byte[] content = body == null ? new byte[0] : body.bytes();
            // A 402 status is also unsuccessful, so this check must come before isSuccessful.
            // Otherwise it would surface as a plain IllegalStateException.
            if (response.code() == 402) {
                throw new IlluminateHubFreeLicenseException(new String(content, StandardCharsets.UTF_8));
            }
            if (!response.isSuccessful()) {
                throw new IllegalStateException(String.format(Locale.ENGLISH,
                        "Illuminate Hub request for %s failed with HTTP status %d", uri, response.code()));
            }
            return content;
        } catch (IOException e) {
            throw new UncheckedIOException("Illuminate Hub request for " + uri + " failed", e);
        }
    }
}
