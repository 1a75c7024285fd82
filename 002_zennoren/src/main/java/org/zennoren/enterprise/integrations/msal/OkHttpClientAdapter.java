/*
 * Lets MSAL send its HTTP calls through a supplied OkHttpClient. send converts the MSAL request
 * into an OkHttp Request by setting the URL, then the headers, then a body whose media type is
 * chosen from its content, then the method. It executes the request synchronously and copies the
 * status, headers and body back into an MSAL HttpResponse. Non-2xx responses are returned to MSAL
 * rather than thrown, and only I/O failures propagate.
 */
package org.zennoren.enterprise.integrations.msal;

import com.microsoft.aad.msal4j.HttpMethod;
import com.microsoft.aad.msal4j.HttpRequest;
import com.microsoft.aad.msal4j.HttpResponse;
import com.microsoft.aad.msal4j.IHttpClient;
import com.microsoft.aad.msal4j.IHttpResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter that bridges OkHttpClient to IHttpClient interface required by MSAL4J.
 * This allows MSAL4J (Microsoft Authentication Library) to use OkHttpClient for HTTP requests
 * while still conforming to the interface that the library expects.
 */
public class OkHttpClientAdapter implements IHttpClient {

    private static final Logger LOG = LoggerFactory.getLogger(OkHttpClientAdapter.class);

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded");

    /**
     * Supplied by the caller and used for every request, so its timeouts, proxies and interceptors
     * also apply to MSAL traffic.
     */
    private final OkHttpClient okHttpClient;

    public OkHttpClientAdapter(final OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    @Override
    public IHttpResponse send(final HttpRequest httpRequest) throws Exception {
        final Request request = buildOkRequestFromMsalRequest(httpRequest);
        LOG.debug("Microsoft Authentication Library HTTP request: {} {}", httpRequest.httpMethod(), httpRequest.url());

        // The response is converted inside the try-with-resources because its body can only be
        // read before the Response is closed.
        try (final Response okHttpResponse = okHttpClient.newCall(request).execute()) {
            final IHttpResponse msalResponse = buildMsalResponseFromOkResponse(okHttpResponse);
            // A failed status is only logged. MSAL receives the response either way and decides
            // how to handle the status code.
            if (okHttpResponse.isSuccessful()) {
                LOG.debug("Microsoft Authentication Library request succeeded ({} {}) -> status {}",
                        httpRequest.httpMethod(), httpRequest.url(), okHttpResponse.code());
            } else {
                LOG.warn("Microsoft Authentication Library request failed ({} {}) -> status {}",
                        httpRequest.httpMethod(), httpRequest.url(), okHttpResponse.code());
            }
            return msalResponse;
        } catch (final IOException e) {
            LOG.error("Microsoft Authentication Library request error ({} {}): {}", httpRequest.httpMethod(), httpRequest.url(), e.getMessage(), e);
            throw e;
        }
    }

    private Request buildOkRequestFromMsalRequest(final HttpRequest httpRequest) {
        final Request.Builder requestBuilder = new Request.Builder()
                .url(httpRequest.url());

        // Add all headers from the MSAL request
        if (httpRequest.headers() != null) {
            httpRequest.headers().forEach(requestBuilder::addHeader);
        }

        // Set the request body based on the HTTP method
        final RequestBody requestBody = createRequestBody(httpRequest);
        // The body is built first because the method setter needs it; for GET and HEAD it is
        // discarded.
        setHttpMethod(requestBuilder, httpRequest.httpMethod(), requestBody);

        return requestBuilder.build();
    }

    private IHttpResponse buildMsalResponseFromOkResponse(final Response okHttpResponse) throws IOException {
        final HttpResponse httpResponse = new HttpResponse();
        httpResponse.statusCode(okHttpResponse.code());

        // Copy all headers from OkHttp response to MSAL response
        final Map<String, List<String>> headers = okHttpResponse.headers().toMultimap();
        // toMultimap keeps every value of a repeated header. For example, two Set-Cookie lines
        // become one key with a two-element list.
        httpResponse.addHeaders(headers);

        // Set response body
        final ResponseBody responseBody = okHttpResponse.body();
        if (responseBody != null) {
            // string() reads the whole body into memory and decodes it with the charset from the
            // response Content-Type, falling back to UTF-8.
            httpResponse.body(responseBody.string());
        }

        return httpResponse;
    }

    private RequestBody createRequestBody(final HttpRequest httpRequest) {
        // A null or empty body returns null. setHttpMethod then substitutes an empty body for the
        // methods that need one.
        if (httpRequest.body() == null || httpRequest.body().isEmpty()) {
            return null;
        }

        // Determine media type based on content - MSAL requests are typically JSON for service requests
        // or form-urlencoded for authentication requests
        final MediaType mediaType = httpRequest.body().trim().startsWith("{") ? JSON_MEDIA_TYPE : FORM_MEDIA_TYPE;

        return RequestBody.create(httpRequest.body(), mediaType);
    }

    private void setHttpMethod(final Request.Builder requestBuilder, final HttpMethod httpMethod, final RequestBody requestBody) {
        // Create an empty RequestBody for methods that require one but don't have content
        final RequestBody emptyBody = RequestBody.create(new byte[0], null);

        switch (httpMethod) {
            case GET:
                requestBuilder.get();
                break;
            case POST:
                requestBuilder.post(requestBody != null ? requestBody : emptyBody);
                break;
            case PUT:
                requestBuilder.put(requestBody != null ? requestBody : emptyBody);
                break;
            case DELETE:
                requestBuilder.delete(requestBody != null ? requestBody : emptyBody);
                break;
            case HEAD:
                requestBuilder.head();
                break;
            // Any other HttpMethod value is rejected here, so send throws before anything goes
            // over the network.
            default:
                throw new IllegalArgumentException("Unsupported HTTP method: " + httpMethod);
        }
    }
}
