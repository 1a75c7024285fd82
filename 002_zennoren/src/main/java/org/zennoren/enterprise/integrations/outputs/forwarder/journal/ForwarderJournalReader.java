/*
 * Sends journalled forward requests to the remote forwarder input over gRPC. startUp must run
 * first: it builds the channel and stub, then picks the first offset to read from the journal's
 * committed offset. run then loops until the service stops. Each loop reads a batch starting at
 * nextOffset and passes it to send, which opens one bidirectional stream for the batch. The
 * stream's response callbacks run on gRPC threads and share the pending set and the latch with the
 * sending thread.
 */
package org.zennoren.enterprise.integrations.outputs.forwarder.journal;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.google.protobuf.InvalidProtocolBufferException;

import io.grpc.ManagedChannel;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NettyChannelBuilder;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.graylog2.shared.journal.Journal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.enterprise.integrations.outputs.forwarder.OutputConfiguration;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageRequest;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageResponse;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageStreamingServiceGrpc;

import static com.codahale.metrics.MetricRegistry.name;

/**
 * Reads the forwarder journal in batches and streams each batch to the remote forwarder input over
 * gRPC. A batch is committed in the journal only when the input acknowledged every request of it;
 * otherwise the same batch is sent again after a pause, so nothing is lost while the remote side is
 * down. Entries that can't be read back are passed over.
 */
public class ForwarderJournalReader extends AbstractExecutionThreadService {
    private static final Logger LOG = LoggerFactory.getLogger(ForwarderJournalReader.class);
    /**
     * Pause when the journal has nothing new to read.
     */
    private static final long IDLE_WAIT_MILLIS = 100;
    /**
     * Pause before resending a batch that was not fully acknowledged.
     */
    private static final long RETRY_WAIT_MILLIS = 1000;

    private final ForwarderJournal journal;
    private final MetricRegistry metricRegistry;
    private final String outputId;
    private final OutputConfiguration configuration;
    private final File certChainFile;
    private final String sentMessagesMeterName;
    private final Meter sentMessages;
    /**
     * channel, stub and nextOffset are set in startUp, and only the service thread changes them
     * after that.
     */
    private ManagedChannel channel;
    private ForwardMessageStreamingServiceGrpc.ForwardMessageStreamingServiceStub stub;
    private long nextOffset;

    public ForwarderJournalReader(ForwarderJournal journal, MetricRegistry metricRegistry, String outputId,
                                  OutputConfiguration configuration, File certChainFile) {
        this.journal = journal;
        this.metricRegistry = metricRegistry;
        this.outputId = outputId;
        this.configuration = configuration;
        this.certChainFile = certChainFile;
        this.sentMessagesMeterName = name(ForwarderJournalReader.class, outputId, "sentMessages");
        this.sentMessages = metricRegistry.meter(sentMessagesMeterName);
    }

    @Override
    protected void startUp() throws Exception {
        final NettyChannelBuilder builder = NettyChannelBuilder.forAddress(configuration.getHostname(), configuration.getPort());
        // With a certificate chain, the connection is TLS and trusts that chain. Without one, it
        // is plaintext.
        if (certChainFile != null) {
            builder.sslContext(GrpcSslContexts.forClient().trustManager(certChainFile).build());
        } else {
            builder.usePlaintext();
        }
        channel = builder.build();
        final ForwardMessageStreamingServiceGrpc.ForwardMessageStreamingServiceStub plain = ForwardMessageStreamingServiceGrpc.newStub(channel);
        // Compression applies to every stream opened from this stub.
        stub = configuration.getEnableCompression() ? plain.withCompression("gzip") : plain;
        // The committed offset can only be read once the journal is running.
        journal.awaitRunning();
        final long committed = journal.getCommittedOffset();
        // Long.MIN_VALUE means nothing has been committed yet, so reading starts at 0. If offset
        // 41 was committed, reading resumes at 42.
        nextOffset = committed == Long.MIN_VALUE ? 0 : committed + 1;
    }

    @Override
    protected void run() throws Exception {
        while (isRunning()) {
            final List<Journal.JournalReadEntry> entries = journal.read(nextOffset, configuration.getMaxReadBatchSize(), true);
            if (entries.isEmpty()) {
                TimeUnit.MILLISECONDS.sleep(IDLE_WAIT_MILLIS);
                continue;
            }
            // The batch is committed up to its last offset. Unreadable entries inside the batch
            // are committed along with it.
            final long lastOffset = entries.getLast().getOffset();
            // On failure, nextOffset stays where it is, so the next loop reads and sends the same
            // batch again.
            if (send(entries)) {
                journal.markJournalOffsetCommitted(lastOffset);
                nextOffset = lastOffset + 1;
            } else if (isRunning()) {
                TimeUnit.MILLISECONDS.sleep(RETRY_WAIT_MILLIS);
            }
        }
    }

    /** Sends one batch on one stream; true when every request of it was acknowledged in time. */
    boolean send(List<Journal.JournalReadEntry> entries) throws InterruptedException {
        // Holds the offsets that are still unacknowledged. It is locked because onNext adds to and
        // removes from it on a gRPC thread while this thread adds to it.
        final Set<Long> pending = new HashSet<>();
        final CountDownLatch done = new CountDownLatch(1);
        final StreamObserver<ForwardMessageResponse> responses = new StreamObserver<>() {
            @Override
            public void onNext(ForwardMessageResponse response) {
                // A response that reports failure leaves its offset in pending, so the whole batch
                // is treated as failed.
                if (response.getMessageSuccess()) {
                    synchronized (pending) {
                        pending.remove(response.getRequestJournalOffset());
                    }
                }
            }

            @Override
            public void onError(Throwable t) {
                LOG.warn("Forwarding to {}:{} failed for output <{}>: {}", configuration.getHostname(), configuration.getPort(), outputId, t.getMessage());
                // Both error and completion release the waiting thread. After an error, whatever
                // is left in pending decides the result.
                done.countDown();
            }

            @Override
            public void onCompleted() {
                done.countDown();
            }
        };
        // The deadline covers the whole stream. If it passes, gRPC ends the stream with an error.
        final StreamObserver<ForwardMessageRequest> requests = stub
                .withDeadlineAfter(configuration.getRequestTimeout(), TimeUnit.MILLISECONDS)
                .messageRequestHandler(responses);
        int requested = 0;
        for (Journal.JournalReadEntry entry : entries) {
            final ForwardMessageRequest request;
            try {
                // The entry's journal offset is written into the request, so each response can
                // name the offset it answers.
                request = ForwardMessageRequest.parseFrom(entry.getPayload()).toBuilder().setJournalOffset(entry.getOffset()).build();
            } catch (InvalidProtocolBufferException e) {
                LOG.error("Skipping unreadable journal entry {} of forwarder output <{}>", entry.getOffset(), outputId, e);
                // A skipped entry never enters pending, so it cannot hold the batch back.
                continue;
            }
            synchronized (pending) {
                pending.add(entry.getOffset());
            }
            requests.onNext(request);
            requested++;
        }
        // Half-closes the stream to tell the input that no more requests are coming.
        requests.onCompleted();
        // If the stream has not ended within the timeout, the batch counts as failed.
        if (!done.await(configuration.getRequestTimeout(), TimeUnit.MILLISECONDS)) {
            return false;
        }
        synchronized (pending) {
            // Only acknowledged requests are counted. For example, with 5 requests sent and 1
            // still pending, the meter gets 4.
            sentMessages.mark(requested - pending.size());
            return pending.isEmpty();
        }
    }

    @Override
    protected void shutDown() throws Exception {
        // channel is null when startUp failed before building it.
        if (channel != null) {
            channel.shutdown().awaitTermination(5, TimeUnit.SECONDS);
        }
        metricRegistry.remove(sentMessagesMeterName);
    }

    @Override
    protected String serviceName() {
        return "forwarder-journal-reader-" + outputId;
    }
}
