/*
 * Runs one sample message through the Illuminate message processor without saving anything, and
 * reports what the processing produced. The request's message becomes a Message whose fields are
 * copied before processing; the optional input id is then set. A fresh PipelineInterpreterTracer
 * listens to the processor, and each resulting message becomes a summary with decoration stats
 * that compare its fields with the copy. The response bundles these summaries with the tracer's
 * execution trace and elapsed time.
 */
package org.zennoren.plugins.illuminate.rest;

import com.google.common.base.Strings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.illuminate.processing.IlluminateMessageProcessor;
import org.zennoren.plugins.pipelineprocessor.rest.SimulationResponse;
import org.zennoren.plugins.pipelineprocessor.simulator.PipelineInterpreterTracer;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.Messages;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.messages.responses.DecorationStats;
import org.graylog2.rest.models.messages.responses.ResultMessageSummary;
import org.graylog2.shared.rest.resources.RestResource;

@Api(value = "Illuminate/Simulator", description = "Simulate Illuminate message processor")
@Path("/illuminate/simulate")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class IlluminateSimulatorResource extends RestResource implements PluginRestResource {

    private final IlluminateMessageProcessor messageProcessor;

    @Inject
    public IlluminateSimulatorResource(IlluminateMessageProcessor messageProcessor) {
        this.messageProcessor = messageProcessor;
    }

    @ApiOperation(value = "Simulate the execution of the illuminate message processor")
    @POST
    @RequiresPermissions("pipeline_rule:read")
    @NoAuditEvent("only used to test pipelines, no changes made in the system")
    public SimulationResponse simulate(
            @ApiParam(name = "simulation", required = true)
            @NotNull IlluminateSimulationRequest request) {
        // The message is built from the request's message and is what the processor receives and
        // may change.
        final Message message = new Message(request.message());

        // Copied into a new map so the baseline for DecorationStats keeps the pre-processing
        // values even if the message's own field map is changed later.
        final Map<String, Object> originalFields = new HashMap<>(message.getFields());
        // A null or empty inputId leaves the source input unset instead of assigning a blank id.
        if (!Strings.isNullOrEmpty(request.inputId())) {
            message.setSourceInputId(request.inputId());
        }

        final List<ResultMessageSummary> simulationResults = new ArrayList<>();

        // Created per request, so the trace and timing returned cover only this simulation.
        final PipelineInterpreterTracer pipelineInterpreterTracer = new PipelineInterpreterTracer();

        // The tracer's listener is handed to the processor, which is how the trace and timing get
        // recorded.
        final Messages processedMessages = messageProcessor.process(message, pipelineInterpreterTracer.getSimulatorInterpreterListener());
        // The processor may return several messages or none; one summary is added for each, so
        // zero results give an empty list while trace and time are still returned.
        for (Message processedMessage : processedMessages) {
            final ResultMessageSummary summary = ResultMessageSummary.create(null, processedMessage.getFields(), "");
            // Every output is compared with the same original fields, so a message produced during
            // processing has its added, changed and removed fields measured against the input
            // message.
            final DecorationStats decorationStats = DecorationStats.create(originalFields, processedMessage.getFields());
            // The summary is rebuilt through toBuilder only to attach the decoration stats; its
            // other values stay as created above.
            simulationResults.add(summary.toBuilder().decorationStats(decorationStats).build());
        }

        return SimulationResponse.create(simulationResults, pipelineInterpreterTracer.getExecutionTrace(), pipelineInterpreterTracer.took());
    }
}
