/*
 * Runnable for the incidents schedule. Each run reads the stored offset, fetches the incidents
 * from that time up to now, hands each one to the input as raw UTF-8 JSON, and then saves now as
 * the next start. An exception anywhere skips the save and is recorded on the input's failure
 * recorder. The next run then covers the same window again and resends incidents already handed
 * on.
 */
package org.zennoren.enterprise.integrations.symantecses;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;

import org.zennoren.enterprise.integrations.symantecses.external.SymantecSESClient;
import org.graylog2.inputs.persistence.InputStatusRecord;
import org.graylog2.inputs.persistence.InputStatusService;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;

/**
 * One poll of the incidents created since the stored time; the new time is stored when all of
 * them were handed on, so a failed poll is read again.
 */
public class SymantecSESPollerTask implements Runnable {
    private final InputStatusService inputStatusService;
    private final MessageInput input;
    private final SymantecSESClient client;

    @Inject
    public SymantecSESPollerTask(InputStatusService inputStatusService,
                                 @Assisted MessageInput input,
                                 @Assisted SymantecSESClient client) {
        this.inputStatusService = inputStatusService;
        this.input = input;
        this.client = client;
    }

    @Override
    public void run() {
        try {
            // Taken once, so the end of the fetched window and the saved checkpoint are the same
            // instant and no gap opens between runs.
            final DateTime now = Tools.nowUTC();
            // A missing record, state of another type, or a null time (Optional.map then yields
            // empty) all make the window start one hour before now.
            final DateTime start = inputStatusService.get(input.getId())
                    .map(InputStatusRecord::inputStateData)
                    .filter(SymantecSESOffset.class::isInstance)
                    .map(state -> ((SymantecSESOffset) state).incidentsTime())
                    .orElse(now.minusHours(1));
            for (JsonNode incident : client.fetchIncidents(client.login(), start, now)) {
                input.processRawMessage(new RawMessage(incident.toString().getBytes(StandardCharsets.UTF_8)));
            }
            inputStatusService.save(InputStatusRecord.builder().inputId(input.getId())
                    .inputStateData(SymantecSESOffset.builder().incidentsTime(now).build()).build());
        } catch (Exception e) {
            input.getFailureRecorder().setFailing(getClass(), "Reading Symantec SES incidents failed: " + e.getMessage(), e);
        }
    }

    public interface Factory {
        SymantecSESPollerTask create(MessageInput input, SymantecSESClient client);
    }
}
