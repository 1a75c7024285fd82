/*
 * Serves a forwarder's configuration request. It finds the forwarder by the request's sender id,
 * creating or updating its stored record. It then loads the inputs of the forwarder's input
 * profile and the states requested for them, and returns them as JSON in the response.
 * processConfiguration wraps process to count successes and failures on two meters. Creating a
 * forwarder record, or changing one, sends an audit event with this node as the system actor.
 */
package org.zennoren.plugins.forwarder.grpc.handlers;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;
import com.google.protobuf.util.Timestamps;

import de.huxhorn.sulky.ulid.ULID;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.forwarder.ConfigurationRequest;
import org.zennoren.forwarder.ConfigurationResponse;
import org.zennoren.forwarder.InputState;
import org.zennoren.forwarder.RemoteConfiguration;
import org.zennoren.plugins.forwarder.ForwarderInputFactory;
import org.zennoren.plugins.forwarder.db.DBForwarderInputService;
import org.zennoren.plugins.forwarder.db.DBForwarderInputStatesService;
import org.zennoren.plugins.forwarder.db.DBForwarderService;
import org.zennoren.plugins.forwarder.db.model.ForwarderDto;
import org.zennoren.plugins.forwarder.db.model.ForwarderDtoFactory;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputDto;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputStateDto;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.plugin.IOState;
import org.graylog2.plugin.system.NodeId;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationRequestHandler {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationRequestHandler.class);

    private final ULID ulid;
    private final DBForwarderInputService dbForwarderInputService;
    private final DBForwarderService dbForwarderService;
    private final ObjectMapper objectMapper;
    private final AuditEventSender auditEventSender;
    private final NodeId nodeId;
    private final Meter configurationRequests;
    private final Meter configurationRequestErrors;
    private final DBForwarderInputStatesService dbForwarderInputStatesService;

    @Inject
    public ConfigurationRequestHandler(ULID ulid,
                                       DBForwarderInputService dbForwarderInputService,
                                       DBForwarderService dbForwarderService,
                                       ObjectMapper objectMapper,
                                       AuditEventSender auditEventSender,
                                       NodeId nodeId,
                                       MetricRegistry metricRegistry,
                                       DBForwarderInputStatesService dbForwarderInputStatesService) {
        this.ulid = ulid;
        this.dbForwarderInputService = dbForwarderInputService;
        this.dbForwarderService = dbForwarderService;
        this.objectMapper = objectMapper;
        this.auditEventSender = auditEventSender;
        this.nodeId = nodeId;
        // Names are derived from this class's fully qualified name plus the suffix, for example
        // ending in ConfigurationRequestHandler.successfulConfigurationRequests.
        this.configurationRequests = metricRegistry.meter(MetricRegistry.name(this.getClass(), "successfulConfigurationRequests"));
        this.configurationRequestErrors = metricRegistry.meter(MetricRegistry.name(this.getClass(), "failedConfigurationRequests"));
        this.dbForwarderInputStatesService = dbForwarderInputStatesService;
    }

    /**
     * Any exception, including runtime ones from the database calls, marks the failure meter and
     * is rethrown unchanged. The precise rethrow lets catching Exception compile with only
     * JsonProcessingException declared.
     */
    public ConfigurationResponse processConfiguration(ConfigurationRequest request) throws JsonProcessingException {
        try {
            final ConfigurationResponse response = process(request);
            configurationRequests.mark();
            return response;
        } catch (Exception e) {
            configurationRequestErrors.mark();
            throw e;
        }
    }

    private ConfigurationResponse process(ConfigurationRequest request) throws JsonProcessingException {
        // Order matters: the forwarder record must exist and carry its id before inputs are looked
        // up by its profile and states by its id.
        final ForwarderDto forwarderDto = getOrCreateForwarder(request);
        final List<ForwarderInputDto> inputs = getForwarderInputs(forwarderDto);
        final Map<String, IOState.Type> requestedStates = getRequestedStates(forwarderDto);

        // Each input is converted together with the whole requested-state map.
        final RemoteConfiguration configuration = RemoteConfiguration.builder()
                .forwarderInputs(inputs.stream().map(dto -> ForwarderInputFactory.createFromDto(dto, requestedStates)).collect(Collectors.toList()))
                .build();

        // The response id is a fresh ULID and the timestamp is the current time in milliseconds.
        // The request's timestamp is copied back unchanged.
        final ConfigurationResponse.Builder response = ConfigurationResponse.newBuilder()
                .setId(ulid.nextULID())
                .setTimestamp(Timestamps.fromMillis(DateTime.now().getMillis()))
                .setRequestTimestamp(request.getTimestamp());

        /* Compatibility payload without the desired_state field */
        final SimpleBeanPropertyFilter compatFilter = SimpleBeanPropertyFilter.serializeAllExcept("desired_state");
        // The filter acts only on classes that reference the id forwarderCompatFilter, dropping
        // their desired_state property from the JSON.
        final FilterProvider filters = new SimpleFilterProvider().addFilter("forwarderCompatFilter", compatFilter);
        final String json = objectMapper.writer(filters).writeValueAsString(configuration);
        // The payload and the serialized input config hold the same JSON. Requested states travel
        // only in the input configuration. Both are encoded as UTF-8.
        response.setPayload(ByteString.copyFrom(json, StandardCharsets.UTF_8));

        response.setInputConfiguration(ConfigurationResponse.InputConfiguration.newBuilder()
                .setSerializedInputConfig(ByteString.copyFrom(json, StandardCharsets.UTF_8))
                .putAllRequestedState(toInputStates(requestedStates))
                .build());
        return response.build();
    }

    /**
     * State records without a requested state are left out, so the map holds only explicit
     * requests. Collectors.toMap throws IllegalStateException if two records share an input id.
     */
    private Map<String, IOState.Type> getRequestedStates(ForwarderDto forwarderDto) {
        return dbForwarderInputStatesService.getAllForForwarder(forwarderDto.id())
                .stream()
                .filter(forwarderInputState -> forwarderInputState.requestedState().isPresent())
                .collect(Collectors.toMap(ForwarderInputStateDto::inputId, forwarderInputState -> forwarderInputState.requestedState().get()));
    }

    /**
     * The mapping goes by constant name, so each IOState.Type name must exist in InputState.
     * Otherwise valueOf throws IllegalArgumentException and the whole request fails.
     */
    private Map<String, InputState> toInputStates(Map<String, IOState.Type> states) {
        return states.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> InputState.valueOf(e.getValue().name())));
    }

    /**
     * A forwarder without an input profile gets an empty list. With a profile, the always-true
     * predicate keeps every input of that profile.
     */
    private List<ForwarderInputDto> getForwarderInputs(final ForwarderDto forwarderDto) {
        Optional<String> inputProfileIdOptional = forwarderDto.inputProfileId();
        List<ForwarderInputDto> inputs = new ArrayList<>();
        if (inputProfileIdOptional.isPresent()) {
            inputs = dbForwarderInputService.allForInputProfile(inputProfileIdOptional.get(), inputDto -> true);
        }
        LOG.debug("[{}] forwarder inputs found.", inputs.size());
        return inputs;
    }

    private ForwarderDto getOrCreateForwarder(final ConfigurationRequest request) {
        // When the sender id is not yet known, a forwarder is built from the request and saved,
        // and the saved copy, which carries the id, is returned.
        final Optional<ForwarderDto> optionalForwarder = dbForwarderService.getForNodeId(request.getSenderId());

        final ForwarderDto forwarderDto;
        if (optionalForwarder.isPresent()) {
            forwarderDto = optionalForwarder.get();
            updateForwarder(request, forwarderDto);
        } else {
            forwarderDto = dbForwarderService.save(ForwarderDtoFactory.create(request));
            sendCreateOrUpdateAudit(forwarderDto, "forwarder:forwarder:create");
            LOG.info("Created Forwarder with id [{}].", request.getSenderId());
        }
        return forwarderDto;
    }

    private void updateForwarder(final ConfigurationRequest request, final ForwarderDto forwarderDto) {
        // A blank hostname becomes an empty Optional and a blank version becomes null, so a
        // version of only spaces clears the stored one.
        final ForwarderDto updatedForwarder = forwarderDto.toBuilder()
                .hostname(Optional.of(request.getHostname()).filter(StringUtils::isNotBlank))
                .version(StringUtils.defaultIfBlank(request.getVersion(), null))
                .build();

        // Saving and auditing happen only when the rebuilt record differs by equals, so repeated
        // requests with the same hostname and version write nothing.
        if(!updatedForwarder.equals(forwarderDto)) {
            dbForwarderService.save(updatedForwarder);
            sendCreateOrUpdateAudit(updatedForwarder, "forwarder:forwarder:update");
        }
    }

    private void sendCreateOrUpdateAudit(ForwarderDto forwarderDto, String eventType) {
        // ImmutableMap.of throws NullPointerException on a null value, and requireNonNull makes a
        // null id fail that way before the map is built.
        final Map<String, Object> context = ImmutableMap.of(
                "id", Objects.requireNonNull(forwarderDto.id()),
                "title", forwarderDto.title(),
                "hostname", forwarderDto.hostname());

        auditEventSender.success(AuditActor.system(nodeId), eventType, context);
    }
}
