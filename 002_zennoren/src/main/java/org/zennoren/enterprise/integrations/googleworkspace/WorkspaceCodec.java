/*
 * Turns one raw payload holding a Google Workspace activity record as JSON into a Message.
 * decodeSafe parses the bytes into a tree and hands it to constructMessage. That method takes the
 * message source from id.customerId, the timestamp from id.time and the message text from the
 * first event's name and type, then lets parseFields add flat fields. getEventDescription flattens
 * the first event's parameters into text such as doc_id: [abc], owner: [x]. Lookups go through
 * getString, so missing keys yield empty strings rather than nulls, and any exception during
 * decoding is rethrown as InputProcessingException.
 */
package org.zennoren.enterprise.integrations.googleworkspace;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.zennoren.plugins.pipelineprocessor.parser.ParseException;
import org.graylog2.jackson.TypeReferences;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageFactory;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.codecs.AbstractCodec;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.inputs.failure.InputProcessingException;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkspaceCodec extends AbstractCodec {

    private static final Logger LOG = LoggerFactory.getLogger(WorkspaceCodec.class);
    public static final String NAME = "WorkspaceCodec";

    private final ObjectMapper objectMapper;
    private final MessageFactory messageFactory;

    @Inject
    protected WorkspaceCodec(@Assisted Configuration configuration, ObjectMapper objectMapper,
                             MessageFactory messageFactory) {
        super(configuration);
        this.objectMapper = objectMapper;
        this.messageFactory = messageFactory;
    }

    @Override
    public Optional<Message> decodeSafe(@Nonnull RawMessage rawMessage) {
        try {
            LOG.debug("Attempting to decode Workspace log events.");
            final JsonNode jsonNode = objectMapper.readTree(rawMessage.getPayload());
            return Optional.of(constructMessage(rawMessage, jsonNode));
        } catch (Exception e) {
            throw InputProcessingException.create("Could not deserialize Workspace log event.", e,
                    rawMessage, new String(rawMessage.getPayload(), charset));
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<WorkspaceCodec> {
        @Override
        WorkspaceCodec create(Configuration configuration);

        @Override
        WorkspaceCodec.Config getConfig();
    }

    @ConfigClass
    public static class Config extends AbstractCodec.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // Requests no codec-specific settings.
            return new ConfigurationRequest();
        }
    }

    @Nonnull
    private Message constructMessage(RawMessage rawMessage, JsonNode jsonNode) throws IOException, ParseException {
        // An absent id or key gives an empty string here, because path() returns a missing node
        // instead of null.
        String source = getString(jsonNode.path("id"), "customerId");
        String creationTime = getString(jsonNode.path("id"), "time");
        String summaryText = getSummaryText(jsonNode);
        // DateTime.parse expects an ISO-8601 time; an empty or malformed id.time throws, and
        // decodeSafe wraps the exception.
        final Message message = messageFactory.createMessage(summaryText, source, DateTime.parse(creationTime));
        // Uses the input of the first source node, so the raw message must list at least one.
        message.setSourceInputId(rawMessage.getSourceNodes().get(0).inputId);
        parseFields(jsonNode, message);
        return message;
    }

    private String getSummaryText(JsonNode jsonNode) {
        StringBuilder summaryText = new StringBuilder();
        // Only the first event is used. With name login_success and type login, the text is Google
        // Workspace Log Event : [login_success login] , including the space before the colon and
        // the trailing space.
        final JsonNode events = jsonNode.path("events").get(0);
        summaryText.append("Google Workspace Log Event ").append(": [" + getString(events, "name") + " ")
                .append(getString(events, "type") + "] ");
        return summaryText.toString();
    }

    private void parseFields(JsonNode jsonNode, Message message) throws IOException {
        final JsonNode events = jsonNode.path("events").get(0);
        final JsonNode id = jsonNode.path("id");
        final JsonNode actor = jsonNode.path("actor");
        message.addField("source_ip", getString(jsonNode, "ipAddress"));
        message.addField("vendor_event_action", getString(events, "name"));
        message.addField("gw_event_type", getString(events, "type"));
        message.addField("gw_time", getString(id, "time"));
        message.addField("destination_application_name", getString(id, "applicationName"));
        message.addField("gw_etag", getString(jsonNode, "etag"));
        message.addField("gw_customer_id", getString(id, "customerId"));
        message.addField("gw_unique_qualifier", getString(id, "uniqueQualifier"));
        String callerType = getString(actor, "callerType");
        // A missing actor or callerType yields an empty string, which is handled like USER, so the
        // user fields are still added, possibly empty.
        if (callerType.equals("USER") || callerType.isEmpty()){
            message.addField("user_email", getString(actor, "email"));
            message.addField("user_id", getString(actor, "profileId"));
        }
        // The owner domain is added only for records whose id.applicationName is calendar.
        if (getString(id, "applicationName").equals("calendar")){
            message.addField("gw_owner_domain", getString(jsonNode, "ownerDomain"));
        }
        final JsonNode parameterNode = events.path("parameters");
        message.addField("vendor_event_description", getEventDescription(parameterNode));
    }

    /**
     * asText on a missing node returns an empty string, and numbers or booleans come back as their
     * text.
     */
    private String getString(JsonNode jsonNode, String key) {
        return jsonNode.path(key).asText();
    }

    private String getEventDescription(JsonNode parameterNode) throws IOException {
        // Keyed by parameter name, so a later parameter with the same name replaces an earlier
        // one, and the HashMap's iteration decides the output order rather than the input order.
        Map<String, List<Object>> eventDescMap = new HashMap<>();
        if (parameterNode.isArray()){
            for (Iterator<JsonNode> node = parameterNode.elements(); node.hasNext(); ){
                // Each parameter holds a "name" entry plus one value entry
                Map<String, Object> paramEntryMap = objectMapper.readValue(node.next().toString(), TypeReferences.MAP_STRING_OBJECT);
                // The value key is the first key, in map iteration order, that does not contain
                // the substring name; keys such as value or multiValue qualify.
                Optional<String> firstNonNameEntry = paramEntryMap.keySet().stream()
                        .filter(keyEntry -> !keyEntry.contains("name"))
                        .findFirst();
                // Parameters that lack a name, or have no other key, are dropped.
                if (firstNonNameEntry.isPresent() && paramEntryMap.get("name") != null){
                    String key = firstNonNameEntry.get();
                    Object value = paramEntryMap.get(key);
                    // List values are kept as lists and scalars are wrapped, so value abc becomes
                    // [abc] and multiValue a, b becomes [a, b] in the text.
                    List<Object> parameterValueList = value instanceof List ? (List<Object>) value : Collections.singletonList(value);
                    eventDescMap.put(String.valueOf(paramEntryMap.get("name")), parameterValueList);
                }
            }
        }
        StringBuilder eventDescription = new StringBuilder();
        for (Map.Entry<String, List<Object>> entry : eventDescMap.entrySet()) {
            String paramValue = (entry.getValue() == null) ? "" : "[" + StringUtils.join(entry.getValue(), ", ") + "]";
            // Each entry appends key: [values] followed by a comma and a space.
            eventDescription.append(entry.getKey()).append(":").append(" ").append(paramValue).append(",").append(" ");
        }
        if (eventDescription.length() > 0){
            // Cuts the final comma and space, so doc_id: [abc], owner: [x], becomes doc_id: [abc],
            // owner: [x]. With no parameters nothing is deleted and the result is empty.
            eventDescription.delete(eventDescription.lastIndexOf(","), eventDescription.length());
        }
        return eventDescription.toString();
    }
}
