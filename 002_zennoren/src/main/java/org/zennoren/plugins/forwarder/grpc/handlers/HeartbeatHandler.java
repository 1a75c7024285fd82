/*
 * Records a forwarder heartbeat by handing the sender id and reported interval straight to the
 * forwarder store's last-seen update, with no lookup or validation here.
 */
package org.zennoren.plugins.forwarder.grpc.handlers;

import jakarta.inject.Inject;

import org.zennoren.forwarder.HeartbeatRequest;
import org.zennoren.plugins.forwarder.db.DBForwarderService;

public class HeartbeatHandler {
    private final DBForwarderService dbForwarderService;

    @Inject
    public HeartbeatHandler(final DBForwarderService dbForwarderService) {
        this.dbForwarderService = dbForwarderService;
    }

    public void processHeartbeat(final HeartbeatRequest request) {
        this.dbForwarderService.updateLastSeen(request.getSenderId(), request.getIntervalMillis());
    }
}
