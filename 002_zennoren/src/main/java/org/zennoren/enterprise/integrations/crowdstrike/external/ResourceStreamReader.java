/*
 * Reads one CrowdStrike datafeed stream and hands each JSON event line to the Graylog message
 * input. Each call to run first renews the session token if a 401 flagged it, then opens the
 * stream at the last recorded offset and reads until end of stream, an error or shutdown. While
 * reading, it pauses whenever the transport is throttled and refreshes the session shortly before
 * the refresh interval runs out. The feed resource, offset and token flag persist across runs, so
 * a later run resumes where the previous one stopped.
 */
package org.zennoren.enterprise.integrations.crowdstrike.external;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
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
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

public class ResourceStreamReader implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(ResourceStreamReader.class);
    // the stream is refreshed this many minutes before its refresh interval runs out
    private static final int REFRESH_GRACE_PERIOD_MINUTES = 7;
    private final ObjectMapper objectMapper;
    private final MessageInput input;
    private final CrowdStrikeTransport transport;
    private final InputFailureRecorder failureRecorder;
    private final CrowdStrikeClient client;
    /**
     * Offset of the last event read, sent as the starting point when the stream is reopened.
     * Atomic holders let getOffset and setShutdownRequested work from a thread other than the one
     * running run.
     */
    private final AtomicLong offset;
    private final String appId;

    private final AtomicBoolean shutdownRequested;
    /**
     * Replaced when a token renewal finds the matching feed, so its value changes across runs.
     */
    private FeedResource resource;
    private DateTime streamExpirationTime;
    /**
     * Set after a 401 and cleared only once an updated resource with the same URL is found.
     */
    private boolean tokenRefreshNeeded;

    /**
     * Assisted-injection factory: the ObjectMapper is injected, and the caller passes the
     * remaining constructor arguments.
     */
    public interface Factory {
        ResourceStreamReader create(
                MessageInput input,
                CrowdStrikeTransport transport,
                InputFailureRecorder failureRecorder,
                CrowdStrikeClient client,
                FeedResource resource,
                Long offset,
                String appId
        );
    }

    @Inject
    public ResourceStreamReader(ObjectMapper objectMapper,
                                @Assisted MessageInput input,
                                @Assisted CrowdStrikeTransport transport,
                                @Assisted InputFailureRecorder failureRecorder,
                                @Assisted CrowdStrikeClient client,
                                @Assisted FeedResource resource,
                                @Assisted Long initialOffset,
                                @Assisted String appId
    ) {
        this.objectMapper = objectMapper;
        this.input = input;
        this.transport = transport;
        this.failureRecorder = failureRecorder;
        this.client = client;
        this.resource = resource;
        this.offset = new AtomicLong(initialOffset);
        this.appId = appId;
        this.shutdownRequested = new AtomicBoolean(false);
        // Must follow the resource assignment, since the expiration is computed from the
        // resource's refresh interval.
        this.streamExpirationTime = calculateStreamExpirationTime();
        tokenRefreshNeeded = false;
    }

    @Override
    public void run() {
        LOG.debug("Starting stream reader [{}].", dataFeedURL());
        if (tokenRefreshNeeded) {
            // A null list means the listing request returned no body. The flag stays set, so the
            // next run tries again.
            List<FeedResource> feedResources = client.fetchFeedResources(appId);
            if (feedResources == null) {
                failureRecorder.setFailing(this.getClass(),
                   "Failed to retrieve feed resources from CrowdStrike. Please verify that the" +
                           " specified credentials are still valid and try again."
                );
                return;
            }

            // Feeds are matched by URL, so the renewed resource replaces the one this reader
            // already serves.
            Optional<FeedResource> updatedResourceOptional = feedResources.stream()
                    .filter(r -> r.dataFeedURL().equals(dataFeedURL()))
                    .findFirst();

            if (updatedResourceOptional.isEmpty()) {
                LOG.warn("An updated datafeed token was not returned from CrowdStrike. The reader will try again shortly.");
                // The flag stays set and nothing is read during this run.
                return;
            }
            resource = updatedResourceOptional.get();
            tokenRefreshNeeded = false;
        }
        readStream();
        LOG.debug("Stream reader [{}] ended. This reader will restart automatically momentarily.", dataFeedURL());
    }

    private void readStream() {
        LOG.debug("r to read stream [{}]...", dataFeedURL());
        try {
            // Resumes from the stored offset. Try-with-resources closes the body once processing
            // returns.
            final Response<ResponseBody> response = client.readDatafeedStream(resource.dataFeedURL(), resource.sessionToken(), offset.get());
            try (final ResponseBody responseBody = response.body()) {
                if (responseBody == null) {
                    throw new DatafeedStreamRequestException(StringUtils.f("A null response was received for stream [%s]. Response code: [%d].",
                                    resource.dataFeedURL(), response.code()),
                            response.code()
                    );
                } else {
                    processStream(responseBody.byteStream());
                }
            }
        } catch (DatafeedStreamRequestException e) {
            // if the datafeed token has expired, re-fetch the feed token on the next run
            if (e.getCode() == 401) {
                LOG.warn("The token for stream [{}] is now invalid. This is most likely due to a broken connection. A new token will " +
                        "be requested shortly.", dataFeedURL());
                // The next run fetches a new session token before reopening the stream.
                tokenRefreshNeeded = true;
            } else {
                // Other codes are only recorded. A RuntimeException from the client is not caught
                // here and leaves run.
                failureRecorder.setFailing(this.getClass(), "An error has occurred while requesting stream. The reader will retry again shortly.", e);
            }
        }
    }

    /**
     * Reads newline-delimited JSON events until end of stream, an exception or shutdown. Shutdown,
     * throttling and refresh are checked only between lines, so a readLine blocked on a quiet
     * stream delays them until a line arrives or the socket times out. Every failure is recorded
     * and ends the method, which returns control to run.
     */
    public void processStream(InputStream inputStream) {
        final BufferedReader responseLogs = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        try {
            while (true) {
                // Before each processing loop, allow input to be shut down before continuing with the iteration.
                if (shutdownRequested.get()) {
                    LOG.debug("Shutdown of [{}] reader has been requested from the pool.", Thread.currentThread().getName());
                    return;
                }
                blockIfThrottled();

                refreshStreamIfNeeded();

                LOG.trace("Attempting to read line from stream.");
                String line = responseLogs.readLine();

                if (line == null) {
                    // end of stream reached
                    this.failureRecorder.setFailing(this.getClass(),
                            "An empty stream response was received from CrowdStrike. The input will try to read the stream again in a few seconds.");
                    return;
                }
                LOG.trace("Read line successfully.");
                // Blank lines are skipped without changing the offset.
                if (!line.isEmpty()) {
                    LOG.trace("Attempting to extract offset.");
                    JsonNode node = objectMapper.readTree(line);
                    // The offset is stored before the message is processed. A line without
                    // metadata.offset yields a missing node, which asLong turns into 0. Example: a
                    // line whose metadata.offset is 4521 makes the next reopen request offset
                    // 4521.
                    offset.set(node.path("metadata").path("offset").asLong());
                    input.processRawMessage(new RawMessage(line.getBytes(StandardCharsets.UTF_8)));
                    LOG.trace("Processed message successfully.");
                    // Each processed line marks the input as running again after any earlier
                    // failure.
                    failureRecorder.setRunning();
                }
            }
        } catch (SocketTimeoutException e) {
            // an exception will most likely be thrown when the connection times out
            this.failureRecorder.setFailing(
                    this.getClass(), "A timeout has occurred while reading stream. The reader will retry again shortly.", e);
        } catch (Exception e) {
            this.failureRecorder.setFailing(this.getClass(), "An error has occurred while reading stream.", e);
        }
    }

    private void blockIfThrottled() {
        if (transport.isThrottled()) {
            LOG.debug("[throttled] The CrowdStrike input is now pausing until throttle state clears.");
            // Blocks the reading thread, so no lines are consumed until the transport is
            // unthrottled.
            transport.blockUntilUnthrottled();
            LOG.debug("[unthrottled] The CrowdStrike input will now resume processing records.");
        }
    }

    void refreshStreamIfNeeded() {
        // True once the computed expiration time is in the past.
        if (streamExpirationTime.compareTo(DateTime.now(DateTimeZone.UTC)) < 0) {
            LOG.debug("Starting refresh of stream.");
            // Refresh stream here.
            client.refreshStream(resource.refreshUrl());
            // The new expiration is computed even when refreshStream only recorded a failure, so
            // the next refresh attempt waits a full interval.
            streamExpirationTime = calculateStreamExpirationTime();
            LOG.debug("Completed refresh of stream.");
        }
    }

    DateTime getStreamExpirationTime() {
        return streamExpirationTime;
    }

    /**
     * Example: an interval of 1800 seconds gives now plus 30 minutes minus 7, so the refresh
     * happens 23 minutes later. An interval under 420 seconds gives a time already past, so every
     * loop iteration refreshes.
     */
    private DateTime calculateStreamExpirationTime() {
        return DateTime.now(DateTimeZone.UTC)
                .plusSeconds(resource.refreshIntervalSeconds())
                .minusMinutes(REFRESH_GRACE_PERIOD_MINUTES);
    }

    String dataFeedURL() {
        return resource.dataFeedURL();
    }

    Long getOffset() {
        return offset.get();
    }

    /**
     * Only sets the flag; the reader stops at its next check between lines.
     */
    void setShutdownRequested() {
        shutdownRequested.set(true);
    }

}
