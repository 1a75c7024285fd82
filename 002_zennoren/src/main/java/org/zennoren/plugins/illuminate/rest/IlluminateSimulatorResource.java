/*
 * Runs a message supplied by the caller through the Illuminate message processor and reports what
 * came out. simulate builds a Message from the request's field map, tags it with an input id if
 * one is given, and processes it with a tracer's listener attached so that interpreter steps are
 * recorded. Each output message becomes a summary holding its final fields, plus DecorationStats
 * that compare those fields with the ones the message had before processing. The trace and elapsed
 * time from the same tracer are returned with the summaries.
 */
package org.zennoren.plugins.illuminate.rest;

import com.google.common.base.Strings;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.illuminate.processing.IlluminateMessageProcessor;
import org.zennoren.plugins.pipelineprocessor.rest.SimulationResponse;
import org.zennoren.plugins.pipelineprocessor.simulator.PipelineInterpreterTracer;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageFactory;
import org.graylog2.plugin.Messages;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.messages.responses.DecorationStats;
import org.graylog2.rest.models.messages.responses.ResultMessageSummary;
import org.graylog2.shared.rest.resources.RestResource;

@Tag(name = "Illuminate/Simulator", description = "Simulate Illuminate message processor")
@Path("/illuminate/simulate")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class IlluminateSimulatorResource extends RestResource implements PluginRestResource {
    /**
     * Both dependencies are injected once and reused for every request.
     */
    private final IlluminateMessageProcessor messageProcessor;
    private final MessageFactory messageFactory;

    @Inject
    public IlluminateSimulatorResource(IlluminateMessageProcessor messageProcessor,
                                  MessageFactory messageFactory) {
        this.messageProcessor = messageProcessor;
        this.messageFactory = messageFactory;
    }

    @Operation(summary = "Simulate the execution of the illuminate message processor")
    @POST
    @RequiresPermissions("pipeline_rule:read")
    @NoAuditEvent("only used to test pipelines, no changes made in the system")
    public SimulationResponse simulate(@Parameter(name = "simulation", required = true)
                                       @NotNull IlluminateSimulationRequest request) {

        final Message message = this.messageFactory.createMessage(request.message());
        // The snapshot is taken before the input id is set and before processing, so it is the
        // baseline built only from the request's fields.
        Map<String, Object> originalFields = new HashMap<>(message.getFields()); //clone so we can compare later

        // A null or empty inputId leaves the message's source input unset; only a non-empty value
        // is applied.
        if (!Strings.isNullOrEmpty(request.inputId())) {
            message.setSourceInputId(request.inputId());
        }

        final List<ResultMessageSummary> simulationResults = new ArrayList<>();

        // run simulation and record execution trace to interpreter listener
        final PipelineInterpreterTracer pipelineInterpreterTracer = new PipelineInterpreterTracer();
        // One input can yield several output messages, so results are gathered into a list. The
        // tracer's listener collects the execution trace during this call.
        final Messages processedMessages = messageProcessor.process(message, pipelineInterpreterTracer.getSimulatorInterpreterListener());

        for (Message processedMessage: processedMessages) {
            // The summary gets a null id and an empty string for its second text argument; only
            // the processed fields come from the message.
            ResultMessageSummary summary = ResultMessageSummary.create(
                    null,
                    processedMessage.getFields(),
                    "");

            // Every output is compared with the same pre-processing snapshot, so if processing
            // yields two messages, each gets its own difference against the original input.
            DecorationStats decorationStats = DecorationStats.create(originalFields, processedMessage.getFields());
            simulationResults.add(summary.toBuilder().decorationStats(decorationStats).build());
        }

        // Trace and timing come from the one tracer shared by the whole call, so they cover all
        // output messages together rather than each one.
        return SimulationResponse.create(
                simulationResults,
                pipelineInterpreterTracer.getExecutionTrace(),
                pipelineInterpreterTracer.took());
    }
}
