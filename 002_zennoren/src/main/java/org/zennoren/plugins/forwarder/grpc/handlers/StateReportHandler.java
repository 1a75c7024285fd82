/*
 * Stores a forwarder's state report: forwarder-level metrics go on the forwarder record, and
 * per-input states with their metrics go through the input-states service. Reports from senders
 * with no stored forwarder are logged and ignored. Protobuf states are mapped onto IOState.Type by
 * name, and only meter metrics are kept.
 */
package org.zennoren.plugins.forwarder.grpc.handlers;

import jakarta.inject.Inject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.forwarder.Metric;
import org.zennoren.forwarder.StateReportRequest;
import org.zennoren.plugins.forwarder.db.DBForwarderInputStatesService;
import org.zennoren.plugins.forwarder.db.DBForwarderService;
import org.zennoren.plugins.forwarder.db.model.ForwarderDto;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputStateReportDto;
import org.zennoren.plugins.forwarder.db.model.metrics.Meter;
import org.zennoren.plugins.forwarder.db.model.metrics.MetricDto;
import org.zennoren.plugins.forwarder.db.model.metrics.Rate;
import org.graylog2.plugin.IOState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateReportHandler {
    private static final Logger log = LoggerFactory.getLogger(StateReportHandler.class);

    private final DBForwarderInputStatesService dbForwarderInputStatesService;
    private final DBForwarderService dbForwarderService;

    @Inject
    public StateReportHandler(final DBForwarderInputStatesService dbForwarderInputStatesService,
                              final DBForwarderService dbForwarderService) {
        this.dbForwarderInputStatesService = dbForwarderInputStatesService;
        this.dbForwarderService = dbForwarderService;
    }

    public void processState(final StateReportRequest request) {
        final Optional<ForwarderDto> forwarder = dbForwarderService.getForNodeId(request.getSenderId());
        if (!forwarder.isPresent()) {
            log.info("Unknown Forwarder with node ID <{}> reported state. Ignoring.", request.getSenderId());
            return;
        }

        // Reports are keyed by the stored forwarder id, not by the node id sent in the request.
        final String forwarderId = forwarder.get().id();

        // Metrics are saved before input states, so a failure while saving metrics leaves the
        // input states unprocessed.
        persistForwarderMetrics(request, forwarder.get());

        persistInputStates(request, forwarderId);
    }

    private void persistForwarderMetrics(StateReportRequest request, ForwarderDto forwarder) {
        final Set<MetricDto> metrics = extractMetrics(request.getMetricsList());
        // An empty metric set leaves the stored metrics untouched instead of clearing them.
        if (!metrics.isEmpty()) {
            dbForwarderService.save(forwarder.toBuilder().metrics(metrics).build());
        }
    }

    private void persistInputStates(StateReportRequest request, String forwarderId) {
        final List<ForwarderInputStateReportDto> reports;
        // The input state reports list, which can carry a state message, wins whenever it has
        // entries; the input states list is used only otherwise. Either way handleReports is
        // called, even with an empty list.
        if (!request.getInputStateReportsList().isEmpty()) {
            reports = request.getInputStateReportsList().stream()
                    .map(state -> convertState(forwarderId, state))
                    .collect(Collectors.toList());
        } else {
            reports = request.getInputStatesList().stream()
                    .map(state -> convertState(forwarderId, state))
                    .collect(Collectors.toList());
        }
        dbForwarderInputStatesService.handleReports(forwarderId, reports);
    }

    /**
     * This state form carries no message, so no state message is set.
     */
    private ForwarderInputStateReportDto convertState(String forwarderId, StateReportRequest.InputState state) {
        final Set<MetricDto> metrics = extractMetrics(state.getMetricsList());
        // IOState.Type.valueOf throws IllegalArgumentException for any protobuf state name that
        // has no IOState.Type constant of the same name.
        return ForwarderInputStateReportDto.builder()
                .inputId(state.getInputId())
                .forwarderId(forwarderId)
                .state(IOState.Type.valueOf(state.getState().name()))
                .metrics(metrics)
                .build();
    }

    private ForwarderInputStateReportDto convertState(String forwarderId, StateReportRequest.InputStateReport state) {
        final Set<MetricDto> metrics = extractMetrics(state.getMetricsList());
        // An empty string means no message was sent, so null is stored instead.
        final String stateMessage = state.getStateMessage().isEmpty() ? null : state.getStateMessage();
        return ForwarderInputStateReportDto.builder()
                .inputId(state.getInputId())
                .forwarderId(forwarderId)
                .state(IOState.Type.valueOf(state.getState().name()))
                .metrics(metrics)
                .stateMessage(stateMessage)
                .build();
    }

    private Set<MetricDto> extractMetrics(List<Metric> protobufMetrics) {
        // Keeps report order while dropping any metric equal to one already added.
        final Set<MetricDto> metrics = new LinkedHashSet<>();
        for (Metric metric : protobufMetrics) {
            // Only METER becomes a stored metric; UNRECOGNIZED is logged and any other type is
            // skipped silently.
            switch (metric.getType()) {
                case METER:
                    final Metric.Rate rate = metric.getRate();
                    // Each meter keeps its one-, five- and fifteen-minute rates.
                    metrics.add(Meter.create(metric.getName(),
                            Rate.create(rate.getOneMinute(), rate.getFiveMinute(), rate.getFifteenMinute())));
                    break;
                case UNRECOGNIZED:
                    log.error("Encountered unrecognized metric type. Ignoring metric with name {}.", metric.getName());
            }
        }
        return metrics;
    }
}
