/*
 * Answers a forwarded batch with a new ULID and the current UTC time, echoes back the request's id
 * and timestamp, and lists the ack ids the caller passes in.
 */
package org.zennoren.plugins.forwarder.grpc;

import com.google.protobuf.ByteString;
import com.google.protobuf.util.Timestamps;
import de.huxhorn.sulky.ulid.ULID;
import jakarta.inject.Inject;

import java.util.List;

import org.zennoren.forwarder.ForwarderMessageRequest;
import org.zennoren.forwarder.ForwarderMessageResponse;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Builds the answer to a forwarded batch: it acknowledges the payloads that were taken.
 */
public class ForwarderMessageResponseFactory {
    private final ULID ulid;

    @Inject
    public ForwarderMessageResponseFactory(ULID ulid) {
        this.ulid = ulid;
    }

    public ForwarderMessageResponse createSuccessResponse(ForwarderMessageRequest request, List<ByteString> ackIds) {
        return ForwarderMessageResponse.newBuilder()
                .setId(ulid.nextULID())
                .setTimestamp(Timestamps.fromMillis(DateTime.now(DateTimeZone.UTC).getMillis()))
                .setRequestId(request.getId())
                .setRequestTimestamp(request.getTimestamp())
                .addAllAckIds(ackIds)
                .build();
    }
}
