/*
 * Answers a forwarder's configuration request with the inputs it should run. The forwarder is
 * looked up by the request's sender id, or created and audited on first contact, and its stored
 * hostname and version are refreshed from the request. The inputs of its input profile, with
 * encrypted settings decrypted, are combined with the per-input requested states into a
 * configuration. That configuration is serialized to JSON and returned with a fresh id, timestamps
 * and the server version. Success and failure meters count the calls.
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

import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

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
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.graylog2.shared.ServerVersion;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.codahale.metrics.MetricRegistry.name;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;

public class ConfigurationRequestHandler {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationRequestHandler.class);
    private final ULID ulid;
    private final DBForwarderInputService dbForwarderInputService;
    private final DBForwarderService dbForwarderService;
    private final ObjectMapper objectMapper;
    private final AuditEventSender auditEventSender;
    private final NodeId nodeId;
    /**
     * Marked once per call that returns a response; the errors meter below is marked once per call
     * that throws.
     */
    private final Meter configurationRequests;
    private final Meter configurationRequestErrors;
    private final DBForwarderInputStatesService dbForwarderInputStatesService;
    private final EncryptedValueService encryptedValueService;

    @Inject
    public ConfigurationRequestHandler(final ULID ulid,
                                       final DBForwarderInputService dbForwarderInputService,
                                       final DBForwarderService dbForwarderService,
                                       final ObjectMapper objectMapper,
                                       final AuditEventSender auditEventSender,
                                       final NodeId nodeId,
                                       final MetricRegistry metricRegistry,
                                       final DBForwarderInputStatesService dbForwarderInputStatesService,
                                       final EncryptedValueService encryptedValueService) {
        this.ulid = ulid;
        this.dbForwarderInputService = dbForwarderInputService;
        this.dbForwarderService = dbForwarderService;
        this.objectMapper = objectMapper;
        this.auditEventSender = auditEventSender;
        this.nodeId = nodeId;
        this.configurationRequests = metricRegistry.meter(name(getClass(), "successfulConfigurationRequests"));
        this.configurationRequestErrors = metricRegistry.meter(name(getClass(), "failedConfigurationRequests"));
        this.dbForwarderInputStatesService = dbForwarderInputStatesService;
        this.encryptedValueService = encryptedValueService;
    }

    /**
     * Wraps process so each call that returns or throws an Exception lands in exactly one of the
     * two meters; the exception is rethrown unchanged, so callers still see the original failure.
     */
    public ConfigurationResponse processConfiguration(final ConfigurationRequest request) throws JsonProcessingException {
        try {
            final ConfigurationResponse response = process(request);
            configurationRequests.mark();
            return response;
        } catch (Exception ex) {
            configurationRequestErrors.mark();
            throw ex;
        }
    }

    private ConfigurationResponse process(final ConfigurationRequest request) throws JsonProcessingException {
        // The forwarder must be resolved first, because the input and state lookups below key on
        // its stored input profile and id.
        final ForwarderDto forwarderDto = getOrCreateForwarder(request);
        final List<ForwarderInputDto> inputs = getForwarderInputs(forwarderDto);
        Map<String, IOState.Type> requestedStates = getRequestedStates(forwarderDto);
        // Each stored input is converted together with the full requested-state map.
        final RemoteConfiguration configuration = RemoteConfiguration.builder()
                .forwarderInputs(inputs.stream()
                        .map(dto -> ForwarderInputFactory.createFromDto(dto, requestedStates))
                        .collect(toList()))
                .build();

        // The request's own timestamp is echoed back next to the server's UTC send time.
        final ConfigurationResponse.Builder response = ConfigurationResponse.newBuilder()
                .setId(ulid.nextULID())
                .setTimestamp(Timestamps.fromMillis(DateTime.now(DateTimeZone.UTC).getMillis()))
                .setRequestTimestamp(request.getTimestamp());
        // "desired_state" is left out of the serialized configuration
        SimpleBeanPropertyFilter compatFilter = SimpleBeanPropertyFilter.serializeAllExcept("desired_state");
        // The filter only takes effect on types that declare the filter id
        // "forwarderCompatFilter"; other types serialize all their properties.
        FilterProvider filters = new SimpleFilterProvider().addFilter("forwarderCompatFilter", compatFilter);
        // A serialization failure escapes as JsonProcessingException, which processConfiguration
        // counts as an error.
        final String json = objectMapper.writer(filters).writeValueAsString(configuration);
        // Encoded as UTF-8, the same as the copy in the input configuration
        // below.
        response.setPayload(ByteString.copyFrom(json, StandardCharsets.UTF_8));
        // The input configuration carries the same JSON representation of the configuration as the payload.
        response.setInputConfiguration(ConfigurationResponse.InputConfiguration.newBuilder()
                .setSerializedInputConfig(ByteString.copyFrom(json, StandardCharsets.UTF_8))
                .putAllRequestedState(toInputStates(requestedStates))
                .build());
        response.setServerVersion(ServerVersion.VERSION.toString());
        return response.build();
    }

    /**
     * Builds a map from input id to requested state for this forwarder, skipping inputs with no
     * requested state. Collectors.toMap throws IllegalStateException if two records share an input
     * id, which would fail the whole request.
     */
    private Map<String, IOState.Type> getRequestedStates(ForwarderDto forwarderDto) {
        return dbForwarderInputStatesService.getAllForForwarder(forwarderDto.id())
                .stream()
                .filter(forwarderInputState -> forwarderInputState.requestedState().isPresent())
                .collect(toMap(ForwarderInputStateDto::inputId, forwarderInputState -> forwarderInputState.requestedState().get()));
    }

    /**
     * Maps each state by enum name: a state named X in IOState.Type becomes the InputState
     * constant also named X, and a name missing there makes valueOf throw
     * IllegalArgumentException.
     */
    private Map<String, InputState> toInputStates(Map<String, IOState.Type> states) {
        return states.entrySet().stream().collect(toMap(Map.Entry::getKey, e -> InputState.valueOf(e.getValue().name())));
    }

    /**
     * A forwarder without an input profile gets an empty list, so the configuration contains no
     * inputs; with a profile, the always-true predicate keeps every input of that profile.
     */
    private List<ForwarderInputDto> getForwarderInputs(final ForwarderDto forwarderDto) {
        final Optional<String> inputProfileIdOptional = forwarderDto.inputProfileId();
        List<ForwarderInputDto> inputs = new ArrayList<>();
        if (inputProfileIdOptional.isPresent()) {
            inputs = this.dbForwarderInputService.allForInputProfile(inputProfileIdOptional.get(), x -> true).stream()
                    .map(this::withDecryptedConfig)
                    .collect(Collectors.toList());
        }
        LOG.debug("[{}] forwarder inputs found.", inputs.size());
        return inputs;
    }

    /**
     * Returns a rebuilt dto whose configuration has each EncryptedValue replaced by its decrypted
     * value; other entries are copied as they are, and this method never writes to the passed
     * dto's map.
     */
    private ForwarderInputDto withDecryptedConfig(ForwarderInputDto forwarderInputDto) {
        // Copying first lets the stream below read the original map while writing only to the
        // copy.
        Map<String, Object> config = new HashMap<>(forwarderInputDto.configuration());
        forwarderInputDto.configuration()
                .entrySet()
                .stream()
                .filter(entry -> entry.getValue() instanceof EncryptedValue)
                .forEach(entry -> config.put(entry.getKey(), encryptedValueService.decrypt((EncryptedValue) entry.getValue())));
        return forwarderInputDto.toBuilder()
                .configuration(config)
                .build();
    }

    /**
     * Looks up by sender id. An existing forwarder is refreshed from the request; otherwise a new
     * one is built from the request and saved, and the dto returned by save is what gets audited
     * as a creation and returned.
     */
    private ForwarderDto getOrCreateForwarder(ConfigurationRequest request) {
        final Optional<ForwarderDto> optionalForwarder = this.dbForwarderService.getForNodeId(request.getSenderId());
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

    /**
     * Hostname and version are taken from the request with blanks turned into absent values,
     * replacing what was stored: a hostname of "  " gives an empty Optional and an empty version
     * gives null.
     */
    private void updateForwarder(ConfigurationRequest request, ForwarderDto forwarderDto) {
        final ForwarderDto updatedForwarder = forwarderDto.toBuilder()
                .hostname(Optional.of(request.getHostname()).filter(StringUtils::isNotBlank))
                .version(StringUtils.defaultIfBlank(request.getVersion(), null))
                .build();

        // Saving and the update audit happen only when a field actually changed, so repeated
        // identical requests cause no writes.
        if (!updatedForwarder.equals(forwarderDto)) {
            dbForwarderService.save(updatedForwarder);
            sendCreateOrUpdateAudit(updatedForwarder, "forwarder:forwarder:update");
        }
    }

    /**
     * ImmutableMap.of throws NullPointerException on any null value, so the id is checked
     * explicitly and title and hostname must be non-null too.
     */
    private void sendCreateOrUpdateAudit(ForwarderDto forwarderDto, String eventType) {
        final Map<String, Object> context = ImmutableMap.of(
                "id", Objects.requireNonNull(forwarderDto.id()),
                "title", forwarderDto.title(),
                "hostname", forwarderDto.hostname());
        auditEventSender.success(AuditActor.system(nodeId), eventType, context);
    }
}
