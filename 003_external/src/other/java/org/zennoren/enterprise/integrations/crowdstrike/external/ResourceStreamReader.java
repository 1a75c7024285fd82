/*
 * Reads one data feed resource as a line-by-line stream, hands each non-empty line to the input as
 * a raw message, and keeps the offset from each line's metadata so a later read can resume there.
 * run() is built to be called again and again by a scheduled executor. Each call first re-fetches
 * the resource if an earlier 401 marked its token invalid, then opens the stream at the current
 * offset and reads until shutdown, end of stream or an error. While reading, it pauses during
 * transport throttling and calls the refresh URL before the refresh interval runs out. The offset
 * and shutdown flag are atomics so the pool can read and set them from other threads.
 */
package org.zennoren.enterprise.integrations.crowdstrike.external;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.ResponseBody;

import org.zennoren.enterprise.integrations.crowdstrike.CrowdStrikeTransport;
import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.journal.RawMessage;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

public class ResourceStreamReader implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(ResourceStreamReader.class);
    /**
     * Taken off the resource's refresh interval so the stream is refreshed early. For example, an
     * interval of 1800 s puts the refresh 25 minutes after start. An interval under 300 s puts the
     * deadline in the past, so a refresh runs before every line read.
     */
    private static final int REFRESH_GRACE_PERIOD_MINUTES = 5;

    private final ObjectMapper objectMapper;
    private final MessageInput input;
    private final CrowdStrikeTransport transport;
    private final InputFailureRecorder failureRecorder;
    private final CrowdStrikeClient client;
    /**
     * Updated after each parsed line and read by the pool's checkpoint task on another thread, so
     * it must stay atomic.
     */
    private final AtomicLong offset;
    private final String appId;

    /**
     * Set once by the pool and checked only between lines, never during a blocking read.
     */
    private final AtomicBoolean shutdownRequested;

    /**
     * Not final because run() swaps in a freshly fetched resource, with a new session token, after
     * a 401.
     */
    private FeedResource resource;
    private DateTime streamExpirationTime;
    /**
     * Set by readStream on a 401 and cleared by run() only once a matching resource is fetched
     * again.
     */
    private boolean tokenRefreshNeeded;

    @Inject
    public ResourceStreamReader(ObjectMapper objectMapper,
                                @Assisted MessageInput input,
                                @Assisted CrowdStrikeTransport transport,
                                @Assisted InputFailureRecorder failureRecorder,
                                @Assisted CrowdStrikeClient client,
                                @Assisted FeedResource resource,
                                @Assisted Long offset,
                                @Assisted String appId) {
        this.objectMapper = objectMapper;
        this.input = input;
        this.transport = transport;
        this.failureRecorder = failureRecorder;
        this.client = client;

        this.resource = resource;
        this.offset = new AtomicLong(offset);
        this.appId = appId;

        this.shutdownRequested = new AtomicBoolean(false);
        this.streamExpirationTime = DateTime.now().plusSeconds(resource.refreshIntervalSeconds()).minusMinutes(REFRESH_GRACE_PERIOD_MINUTES);
        this.tokenRefreshNeeded = false;
    }

    @Override
    public void run() {
        LOG.debug("Starting stream reader [{}].", dataFeedURL());
        // The fresh resource is matched on its data feed URL. If none matches, this run returns
        // without reading and the flag stays set, so the next scheduled run tries again.
        if (tokenRefreshNeeded) {
            Optional<FeedResource> updatedResourceOptional = client.fetchFeedResources(appId)
                    .stream()
                    .filter(r -> r.dataFeedURL().equals(dataFeedURL())).findFirst();
            if (updatedResourceOptional.isEmpty()) {
                LOG.warn("An updated datafeed token was not returned from CrowdStrike. The reader will try again shortly.");
                return;
            }
            this.resource = updatedResourceOptional.get();
            tokenRefreshNeeded = false;
        }
        readStream();

        //returning here will cause the pooled executor to restart this runnable momentarily
        LOG.debug("Stream reader [{}] ended. This reader will restart automatically momentarily.", dataFeedURL());
    }

    private void readStream() {
        LOG.debug("r to read stream [{}]...", dataFeedURL());
        Response<ResponseBody> response = null;
        try {
            // Resumes from the last offset seen, which after a failed read is still the offset of
            // the last line processed.
            response = client.readDatafeedStream(resource.dataFeedURL(), resource.sessionToken(), offset.get());
            // The try-with-resources closes the body however processStream ends, including on
            // shutdown or an error.
            try (ResponseBody responseBody = response.body()) {
                if (responseBody == null) {
                    //throw error to be handled below depending on the response code
                    throw new DatafeedStreamRequestException(
                            StringUtils.f("A null response was received for stream [%s]. Response code: [%d].",
                                    resource.dataFeedURL(),
                                    response.code()),
                            response.code());
                }
                processStream(responseBody.byteStream());
            }

        } catch (DatafeedStreamRequestException e) {
            // Other codes are recorded on the input, and the next scheduled run retries with the
            // same token and offset.
            if (e.getCode() == 401) {
                // No failure is recorded here; the next run fetches a new token before opening the
                // stream again.
                LOG.warn("The token for stream [{}] is now invalid. This is most likely due to a broken connection. A new token will be requested shortly.", dataFeedURL());
                tokenRefreshNeeded = true;
            } else {
                failureRecorder.setFailing(getClass(), "An error has occurred while requesting stream. The reader will retry again shortly.", e);
            }
        }
    }

    /**
     * Per line, the order is shutdown check, throttle wait, refresh check, then a blocking
     * readLine. A shutdown request is seen only after readLine returns or throws. Exceptions are
     * recorded on the input and not rethrown, so the caller just returns and the reader is
     * rescheduled.
     */
    public void processStream(InputStream inputStream) {
        BufferedReader responseLogs = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        try {
            while (true) { //reads until shutdown is requested, the stream ends or an error occurs
                if (shutdownRequested.get()) {
                    LOG.debug("Shutdown of [{}] reader has been requested from the pool.", Thread.currentThread().getName());
                    return;
                }
                blockIfThrottled();
                refreshStreamIfNeeded();
                LOG.trace("Attempting to read line from stream.");
                line = responseLogs.readLine();
                if (line == null) {
                    LOG.debug("Stream [{}] was closed by the server.", dataFeedURL());
                    return;
                }
                LOG.trace("Read line successfully.");
                if (!line.isEmpty()) { //Extract offset from log
                    LOG.trace("Attempting to extract offset.");
                    // A line that is not valid JSON throws here and ends this read, before the
                    // offset moves or the message is processed.
                    JsonNode node = objectMapper.readTree(line);
                    // If the line has no metadata.offset, path() yields a missing node and
                    // asLong() gives 0, so the offset becomes 0. The offset is stored before the
                    // message is handed on.
                    offset.set(node.path("metadata").path("offset").asLong());
                    input.processRawMessage(new RawMessage(line.getBytes()));
                    LOG.trace("Processed message successfully.");
                    // Clears any failing state recorded by an earlier error once a message gets
                    // through.
                    failureRecorder.setRunning();
                }
            }
        } catch (SocketTimeoutException e) {
            //the stream is restarted automatically momentarily
            failureRecorder.setFailing(getClass(), "A timeout has occurred while reading stream. The reader will retry again shortly.", e);
        } catch (Exception e) {
            // Ends this read; the executor runs the reader again later from the current offset.
            failureRecorder.setFailing(getClass(), "An error has occurred while reading stream.", e);
        }
    }

    private void blockIfThrottled() {
        if (transport.isThrottled()) {
            LOG.debug("[throttled] The CrowdStrike input is now pausing until throttle state clears.");
            // Holds the reader thread without reading, so no new lines or offsets arrive until the
            // transport clears its throttle.
            transport.blockUntilUnthrottled();
            LOG.debug("[unthrottled] The CrowdStrike input will now resume processing records.");
        }
    }

    private void refreshStreamIfNeeded() {
        // A negative compareTo means the deadline is already past.
        if (streamExpirationTime.compareTo(DateTime.now()) < 0) {
            LOG.debug("Starting refresh of stream.");

            client.refreshStream(resource.refreshUrl());
            // The next deadline is counted from the end of this refresh, using the same grace
            // period as the constructor.
            streamExpirationTime = DateTime.now().plusSeconds(resource.refreshIntervalSeconds()).minusMinutes(REFRESH_GRACE_PERIOD_MINUTES);
            LOG.debug("Completed refresh of stream.");
        }
    }

    /**
     * Also serves as the key for this reader's offset in the pool's checkpoint map.
     */
    String dataFeedURL() {
        return resource.dataFeedURL();
    }

    /**
     * Read by the pool's checkpoint task while this reader may be updating the value.
     */
    Long getOffset() {
        return offset.get();
    }

    void setShutdownRequested() {
        shutdownRequested.set(true);
    }

    /**
     * Assisted-inject factory; the ObjectMapper comes from injection and the other arguments from
     * the caller.
     */
    public interface Factory {
        ResourceStreamReader create(MessageInput input,
                                    CrowdStrikeTransport transport,
                                    InputFailureRecorder failureRecorder,
                                    CrowdStrikeClient client,
                                    FeedResource resource,
                                    Long offset,
                                    String appId);
    }
}
