/*
 * Converts Google Cloud log entries, which arrive as JSON payloads, into Graylog messages.
 * decodeSafe parses the raw bytes into a Jackson tree and passes it to constructMessage.
 * constructMessage picks a summary builder by testing logName for the substrings vpc_flows,
 * firewall and cloudaudit, then creates the message from that summary, the resource project_id as
 * source and the parsed timestamp. parseFields then applies the same logName tests to add flat
 * fields from the matching parsers. Leaf values are read through getString or getJsonAsString,
 * which turn absent keys into empty strings instead of failing. Any exception while decoding is
 * rethrown as an InputProcessingException that carries the payload text.
 */
package org.zennoren.enterprise.integrations.gcp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.zennoren.plugins.pipelineprocessor.parser.ParseException;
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
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Codec registered under NAME. Its only mutable state is jsonPayload, which constructMessage
 * overwrites for each entry whose logName matches one of the three markers.
 */
public class GCPCodec extends AbstractCodec {

    private static final Logger LOG = LoggerFactory.getLogger(GCPCodec.class);

    public static final String NAME = "GCPCodec";
    
    /**
     * Framing used by the VPC and firewall summaries around the endpoint pair. With endpoints A:1
     * and B:2 this gives ": [A:1 -> B:2] ", and SPACE follows the protocol.
     */
    private final static String OPEN_DELIMITER = ": [";
    private final static String CLOSE_DELIMITER = "] ";
    private final static String SPACE = " ";

    private final ObjectMapper objectMapper;
    private final MessageFactory messageFactory;
    /**
     * Holds the sub-tree the chosen summary builder reads: jsonPayload for VPC and firewall
     * entries, protopayload_auditlog for audit entries. An entry matching no marker leaves the
     * previous value in place.
     */
    private JsonNode jsonPayload;

    /**
     * The Configuration comes through the assisted Factory.create call, and the mapper and message
     * factory come from injection. The mapper both parses payloads and serializes nested nodes in
     * getJsonAsString.
     */
    @Inject
    protected GCPCodec(@Assisted Configuration configuration,
                                   ObjectMapper objectMapper, MessageFactory messageFactory) {
        super(configuration);

        this.objectMapper = objectMapper;
        this.messageFactory = messageFactory;
    }

    /**
     * Failures are not reported as an empty Optional. Malformed JSON, an empty source-node list or
     * any other exception from constructMessage is rethrown as InputProcessingException, with the
     * payload decoded using the codec's charset attached. On success the Optional is always
     * present.
     */
    @Override
    public Optional<Message> decodeSafe(@Nonnull RawMessage rawMessage) {
        try {
            LOG.trace("Attempting to decode GCP log events.");
            final JsonNode jsonNode = objectMapper.readTree(rawMessage.getPayload());
            return Optional.of(constructMessage(rawMessage, jsonNode));

        } catch (Exception e) {
            throw InputProcessingException.create("Could not deserialize GCP log event.", e, rawMessage,
                    new String(rawMessage.getPayload(), charset));
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Assisted-inject factory: the framework supplies the per-input Configuration to create, and
     * getConfig exposes the Config class below.
     */
    @FactoryClass
    public interface Factory extends Codec.Factory<GCPCodec> {
        @Override
        GCPCodec create(Configuration configuration);

        @Override
        GCPCodec.Config getConfig();
    }

    /**
     * Returns a new, empty ConfigurationRequest without calling the superclass method, so this
     * codec asks for no settings of its own.
     */
    @ConfigClass
    public static class Config extends AbstractCodec.Config {

        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            return new ConfigurationRequest();
        }
    }

    /**
     * The three logName tests are independent ifs rather than else-ifs. A name containing several
     * markers gets the summary of the last one matched, so cloudaudit wins over firewall, which
     * wins over vpc_flows. A name matching none produces an empty message text.
     */
    @Nonnull
    private Message constructMessage(RawMessage rawMessage, JsonNode jsonNode) throws IOException, ParseException {
        // at takes a JSON Pointer. A missing resource or labels node yields a missing node, so
        // projectId, and therefore the message source, becomes "".
        final String projectId = getString(jsonNode.at("/resource/labels"), "project_id");
        final String creationTime = getString(jsonNode, "timestamp");
        String summaryTextStr = "";
        if (getString(jsonNode, "logName").contains("vpc_flows")) {
            this.jsonPayload = jsonNode.path("jsonPayload");
            summaryTextStr = getVpcSummary(this.jsonPayload);
        }
        if (getString(jsonNode, "logName").contains("firewall")) {
            this.jsonPayload = jsonNode.path("jsonPayload");
            summaryTextStr = getFirewallSummary(this.jsonPayload);
        }
        if (getString(jsonNode, "logName").contains("cloudaudit")) {
            this.jsonPayload = jsonNode.path("protopayload_auditlog");
            summaryTextStr = getAuditSummary(this.jsonPayload);
        }
        // getDateTime returns null when the timestamp fails to parse, and that null is passed to
        // createMessage unchanged. The get(0) that follows needs at least one source node;
        // otherwise its exception surfaces through decodeSafe's catch.
        final Message message = messageFactory.createMessage(summaryTextStr, projectId, getDateTime(creationTime));
        // Set the input id of the message from the first source node.
        message.setSourceInputId(rawMessage.getSourceNodes().get(0).inputId);
        // Runs after the message exists and re-tests logName to attach the structured fields.
        parseFields(jsonNode, message);
        return message;
    }

    /**
     * The protocol is read from the payload itself, not from connection. For src A:1, dest B:2 and
     * protocol 6 the result is "Google cloud log event: VPC Flow: [A:1 -> B:2] 6 ", trailing space
     * included. Absent keys leave empty slots such as ": [: -> :] ".
     */
    private String getVpcSummary(JsonNode jsonNode) {
        StringBuilder summaryText = new StringBuilder();
        final JsonNode connection = jsonNode.path("connection");
        summaryText.append("Google cloud log event: VPC Flow")
                .append(OPEN_DELIMITER + getString(connection, "src_ip") + ":" + getString(connection, "src_port") + " -> ")
                .append(getString(connection, "dest_ip") + ":" + getString(connection, "dest_port") + CLOSE_DELIMITER)
                .append(getString(jsonNode, "protocol") + SPACE);
        return summaryText.toString();
    }

    /**
     * Uses the same endpoint framing as the VPC summary, but takes the protocol from the first
     * ip_port_info element and appends a rule suffix. With action X and direction Y this gives
     * "... [A:1 -> B:2] tcp (Outcome:X Direction:Y)".
     */
    private String getFirewallSummary(JsonNode jsonNode) {
        StringBuilder summaryText = new StringBuilder();
        final JsonNode connection = jsonNode.path("connection");
        final JsonNode ruleDetails = jsonNode.path("rule_details");
        // path(0) yields a missing node when ip_port_info is not an array or is empty, so the
        // protocol then comes back as "".
        final JsonNode portInfo = ruleDetails.path("ip_port_info").path(0);
        summaryText.append("Google cloud log event: Firewall")
                .append(OPEN_DELIMITER + getString(connection, "src_ip") + ":" + getString(connection, "src_port") + " -> ")
                .append(getString(connection, "dest_ip") + ":" + getString(connection, "dest_port") + CLOSE_DELIMITER)
                .append(getString(portInfo, "ip_protocol") + SPACE)
                .append("(Outcome:" + getString(ruleDetails, "action") + " Direction:"
                        + getString(ruleDetails, "direction") + ")");

        return summaryText.toString();
    }

    /**
     * serviceName is always appended, even when empty. " - methodName" and " by principal " are
     * added only when non-empty. For service S, method M and no principal the text is "Google
     * cloud log event: Audit: S - M". With principal P it becomes "... S - M by P ", ending in a
     * space.
     */
    private String getAuditSummary(JsonNode jsonNode) {
        StringBuilder summaryText = new StringBuilder();
        final JsonNode authenticationInfo = jsonNode.path("authenticationInfo");
        final String methodName = getString(jsonNode, "methodName");
        final String prinicipalEmail = getString(authenticationInfo, "principalEmail");
        summaryText.append("Google cloud log event: Audit: ")
                .append(getString(jsonNode, "serviceName"));
        if (StringUtils.isNotEmpty(methodName))
             summaryText.append(" - "+getString(jsonNode, "methodName"));
        if (StringUtils.isNotEmpty(prinicipalEmail))
             summaryText.append(" by " + getString(authenticationInfo, "principalEmail")+SPACE);
        return summaryText.toString();
    }

    /**
     * Repeats constructMessage's substring tests, so an entry whose logName contains several
     * markers runs each matching parser in the order vpc, firewall, audit. Keys they share, such
     * as event_log_name, destination_ip and source_ip, are written again by each later parser.
     */
    private void parseFields(JsonNode jsonNode, Message message) throws JsonProcessingException {
        if (getString(jsonNode, "logName").contains("vpc_flows")) {
            parseVpcFields(jsonNode, message);
        }
        if (getString(jsonNode, "logName").contains("firewall")) {
            parseFirewallFields(jsonNode, message);
        }
        if (getString(jsonNode, "logName").contains("cloudaudit")) {
            parseAuditFields(jsonNode, message);
        }
    }

    /**
     * Scalar payload fields are added unconditionally, so a missing key yields "". Each nested
     * block (connection, src/dest vpc, instance and location) is read only when it is a JSON
     * object.
     */
    private void parseVpcFields(JsonNode jsonNode, Message message) {

        JsonNode jsonPayload = jsonNode.path("jsonPayload");
        JsonNode connection = jsonPayload.path("connection");
        message.addField("event_log_name", "VPC_FLOW");

        // sub-level Objects
        message.addField("gcp_reporter", getString(jsonPayload, "reporter"));
        message.addField("source_bytes_sent", getString(jsonPayload, "bytes_sent"));
        message.addField("event_end", getString(jsonPayload, "end_time"));
        message.addField("source_packets_sent", getString(jsonPayload, "packets_sent"));
        message.addField("event_start", getString(jsonPayload, "start_time"));
        // A missing rtt_msec comes back from path as a missing node, not a null node. So only an
        // explicit JSON null skips event_duration, and an absent key still adds it as "".
        if (!jsonPayload.path("rtt_msec").isNull()) {
            message.addField("event_duration", getString(jsonPayload, "rtt_msec"));
        }
        // The same connection keys the summary shows. A missing or non-object connection adds none
        // of these five fields.
        if (connection.isObject() && !connection.isNull()) {
            message.addField("destination_ip", getString(connection, "dest_ip"));
            message.addField("destination_port", getString(connection, "dest_port"));
            message.addField("network_iana_number", getString(connection, "protocol"));
            message.addField("source_ip", getString(connection, "src_ip"));
            message.addField("source_port", getString(connection, "src_port"));
        }

        // parse all objects of jsonPayload
        final var srcVpc = jsonPayload.path("src_vpc");
        // When present, the source VPC block fills the gcp_source_vpc_* fields. src_instance and
        // src_location below fill the source host and geo fields, and the dest_* blocks mirror
        // them into destination_* names.
        if (srcVpc.isObject() && !srcVpc.isNull()) {
            message.addField("gcp_source_vpc_project_id", getString(srcVpc, "project_id"));
            message.addField("gcp_source_vpc_subnet", getString(srcVpc, "subnetwork_name"));
            message.addField("gcp_source_vpc_name", getString(srcVpc, "vpc_name"));
        }
        final var destVpc = jsonPayload.path("dest_vpc");
        if (destVpc.isObject() && !destVpc.isNull()) {
            message.addField("gcp_destination_vpc_subnet", getString(destVpc, "subnetwork_name"));
            message.addField("gcp_destination_vpc_name", getString(destVpc, "vpc_name"));
            message.addField("gcp_destination_vpc_project_id", getString(destVpc, "project_id"));
        }
        final var srcInstance = jsonPayload.path("src_instance");
        if (srcInstance.isObject() && !srcInstance.isNull()) {
            message.addField("source_region", getString(srcInstance, "region"));
            message.addField("source_vm_name", getString(srcInstance, "vm_name"));
            message.addField("source_zone", getString(srcInstance, "zone"));
            // Project id of the source instance.
            message.addField("gcp_source_instance_project_id", getString(srcInstance, "project_id"));
        }
        final var srcLocation = jsonPayload.path("src_location");
        if (srcLocation.isObject() && !srcLocation.isNull()) {
            // asn maps to source_as_number and region to source_geo_state. country is stored under
            // the _iso name exactly as the text getString returns.
            message.addField("source_as_number", getString(srcLocation, "asn"));
            message.addField("source_geo_city", getString(srcLocation, "city"));
            message.addField("source_geo_continent", getString(srcLocation, "continent"));
            message.addField("source_geo_country_iso", getString(srcLocation, "country"));
            message.addField("source_geo_state", getString(srcLocation, "region"));
        }
        // Item is looked up on the top-level entry, not on jsonPayload, and only its presence is
        // tested. A JSON null Item therefore still adds email_attachments, as "".
        final JsonNode item = jsonNode.path("Item");
        if (!item.isMissingNode()) {
            message.addField("email_attachments", getString(item, "Attachments"));
        }
        final var destination = jsonPayload.path("dest_instance");
        if (destination.isObject() && !destination.isNull()) {
            message.addField("destination_region", getString(destination, "region"));
            message.addField("destination_vm_name", getString(destination, "vm_name"));
            message.addField("destination_zone", getString(destination, "zone"));
            message.addField("gcp_destination_instance_project_id", getString(destination, "project_id"));
        }
        final var location = jsonPayload.path("dest_location");
        if (location.isObject() && !location.isNull()) {
            message.addField("destination_as_number", getString(location, "asn"));
            message.addField("destination_geo_city", getString(location, "city"));
            message.addField("destination_geo_continent", getString(location, "continent"));
            message.addField("destination_geo_country_iso", getString(location, "country"));
            message.addField("destination_geo_state", getString(location, "region"));
        }
    }

    /**
     * Connection handling matches the VPC parser. rule_details is read without a type check, so a
     * missing rule_details adds "" for each of its fields. The range, port-info and tag values go
     * through getJsonAsString, so arrays keep their JSON text; getString would return "" for them.
     */
    private void parseFirewallFields(JsonNode jsonNode, Message message) {
        JsonNode jsonPayload = jsonNode.path("jsonPayload");
        JsonNode connection = jsonPayload.path("connection");
        message.addField("event_log_name", "FIREWALL");
        if (connection.isObject() && !connection.isNull()) {
            message.addField("destination_ip", getString(connection, "dest_ip"));
            message.addField("destination_port", getString(connection, "dest_port"));
            message.addField("network_iana_number", getString(connection, "protocol"));
            message.addField("source_ip", getString(connection, "src_ip"));
            message.addField("source_port", getString(connection, "src_port"));
        }
        // reference, priority and action fill the vendor_event_* fields, while disposition is read
        // from jsonPayload itself rather than from rule_details.
        final var ruleDetails = jsonPayload.path("rule_details");
        message.addField("vendor_event_description", getString(ruleDetails, "reference"));
        message.addField("vendor_event_severity", getString(ruleDetails, "priority"));
        message.addField("vendor_event_action", getString(ruleDetails, "action"));
        message.addField("vendor_event_outcome", getString(jsonPayload, "disposition"));
        message.addField("network_direction", getString(ruleDetails, "direction"));
        message.addField("gcp_source_service_account", getString(ruleDetails, "source_service_account"));
        message.addField("gcp_target_service_account", getString(ruleDetails, "target_service_account"));
        message.addField("gcp_firewall_rule_source_range", getJsonAsString(ruleDetails, "source_range"));
        message.addField("gcp_firewall_rule_destination_range", getJsonAsString(ruleDetails, "destination_range"));
        message.addField("gcp_firewall_rule_ip_port_info", getJsonAsString(ruleDetails, "ip_port_info"));
        message.addField("gcp_firewall_rule_source_tag", getJsonAsString(ruleDetails, "source_tag"));
        message.addField("gcp_firewall_rule_target_tag", getJsonAsString(ruleDetails, "target_tag"));

        // instance and vpc fill destination_* fields, and remote_location, remote_instance and
        // remote_vpc fill source_* fields. The mapping is fixed and does not depend on the
        // connection direction.
        final var instance = jsonPayload.path("instance");
        if (instance.isObject() && !instance.isNull()) {
            message.addField("destination_vm_name", getString(instance, "vm_name"));
            message.addField("destination_region", getString(instance, "region"));
            message.addField("destination_zone", getString(instance, "zone"));
            message.addField("gcp_destination_instance_project_id", getString(instance, "project_id"));
        }
        final var remoteLocation = jsonPayload.path("remote_location");
        if (remoteLocation.isObject() && !remoteLocation.isNull()) {
            message.addField("source_geo_continent", getString(remoteLocation, "continent"));
            message.addField("source_geo_country_iso", getString(remoteLocation, "country"));
            message.addField("source_geo_state", getString(remoteLocation, "region"));
            message.addField("source_geo_city", getString(remoteLocation, "city"));
        }
        final var remoteInstance = jsonPayload.path("remote_instance");
        if (remoteInstance.isObject() && !remoteInstance.isNull()) {
            message.addField("gcp_source_instance_project_id", getString(remoteInstance, "project_id"));
            message.addField("source_vm_name", getString(remoteInstance, "vm_name"));
            message.addField("source_region", getString(remoteInstance, "region"));
            message.addField("source_zone", getString(remoteInstance, "zone"));
        }
        final var vpc = jsonPayload.path("vpc");
        if (vpc.isObject() && !vpc.isNull()) {
            message.addField("gcp_destination_vpc_project_id", getString(vpc, "project_id"));
            message.addField("gcp_destination_vpc_name", getString(vpc, "vpc_name"));
            message.addField("gcp_destination_vpc_subnet", getString(vpc, "subnetwork_name"));
        }
        final var remoteVpc = jsonPayload.path("remote_vpc");
        if (remoteVpc.isObject() && !remoteVpc.isNull()) {
            message.addField("gcp_source_vpc_project_id", getString(remoteVpc, "project_id"));
            message.addField("gcp_source_vpc_name", getString(remoteVpc, "vpc_name"));
            message.addField("gcp_source_vpc_subnet", getString(remoteVpc, "subnetwork_name"));
        }
    }

    /**
     * Every lookup starts at protopayload_auditlog. Top-level keys are added unconditionally, and
     * nested objects are read only when they are JSON objects. Structured parts such as request,
     * response and resourceOriginalState are serialized by getJsonAsString.
     */
    private void parseAuditFields(JsonNode jsonNode, Message message) {
        final var protoPayload = jsonNode.path("protopayload_auditlog");
        message.addField("event_log_name", "AUDIT");
        message.addField("gcp_service_name", getString(protoPayload, "serviceName"));
        message.addField("gcp_method_name", getString(protoPayload, "methodName"));
        message.addField("gcp_resource_name", getString(protoPayload, "resourceName"));
        message.addField("gcp_resource_original_state", getJsonAsString(protoPayload, "resourceOriginalState"));
        message.addField("gcp_num_response_items", getString(protoPayload, "numResponseItems"));
        // getString gives "" when authorizationInfo is an array. In that case the block below adds
        // the same key again with the serialized array.
        message.addField("gcp_authorization_info", getString(protoPayload, "authorizationInfo"));
        message.addField("gcp_request", getJsonAsString(protoPayload, "request"));
        message.addField("gcp_response", getJsonAsString(protoPayload, "response"));
        message.addField("gcp_metadata", getJsonAsString(protoPayload, "metaData"));
        message.addField("gcp_service_data", getJsonAsString(protoPayload, "serviceData"));
        final var status = protoPayload.path("status");
        if (status.isObject() && !status.isNull()) {
            message.addField("gcp_status_details", getString(status, "details"));
            message.addField("vendor_event_outcome", getString(status, "code"));
            message.addField("vendor_event_outcome_reason", getString(status, "message"));
        }
        final var resourceLocation = protoPayload.path("resourceLocation");
        if (resourceLocation.isObject() && !resourceLocation.isNull()) {
            message.addField("gcp_resource_current_locations", getJsonAsString(resourceLocation, "currentLocations"));
            message.addField("gcp_resource_original_locations", getJsonAsString(resourceLocation, "originalLocations"));
        }
        final var authenticationInfo = protoPayload.path("authenticationInfo");
        if (authenticationInfo.isObject() && !authenticationInfo.isNull()) {
            message.addField("user_email", getString(authenticationInfo, "principalEmail"));
            message.addField("gcp_authentication_authority_selector",
                    getString(authenticationInfo, "authoritySelector"));
            message.addField("gcp_authentication_third_party_principal",
                    getJsonAsString(authenticationInfo, "thirdPartyPrincipal"));
            message.addField("gcp_service_account_key", getString(authenticationInfo, "serviceAccountKeyName"));
            message.addField("gcp_authentication_delegation_info",
                    getJsonAsString(authenticationInfo, "serviceAccountDelegationInfo"));
            message.addField("gcp_authentication_principal_subject", getString(authenticationInfo, "principalSubject"));
        }
        final var authorizationInfo = protoPayload.path("authorizationInfo");
        if (authorizationInfo.isArray() && !authorizationInfo.isNull()) {
            message.addField("gcp_authorization_info", getJsonAsString(protoPayload, "authorizationInfo"));
        }
        final var requestMetadata = protoPayload.path("requestMetadata");
        if (requestMetadata.isObject() && !requestMetadata.isNull()) {
            // callerIp becomes source_ip, and destinationAttributes below sets destination_ip and
            // destination_port. Audit entries thus reuse the network field names of the flow
            // parsers.
            message.addField("source_ip", getString(requestMetadata, "callerIp"));
            message.addField("gcp_request_metadata_caller_user_agent",
                    getString(requestMetadata, "callerSuppliedUserAgent"));
            message.addField("gcp_request_metadata_caller_network", getString(requestMetadata, "callerNetwork"));
        }
        // Reached through requestMetadata even when that is not an object. path on a missing node
        // returns another missing node, so the isObject test fails and nothing is added.
        final var requestAttributes = requestMetadata.path("requestAttributes");
        if (requestAttributes.isObject() && !requestAttributes.isNull()) {
            message.addField("gcp_request_metadata_request_id", getString(requestAttributes, "id"));
            message.addField("http_method", getString(requestAttributes, "method"));
            message.addField("http_headers", getJsonAsString(requestAttributes, "headers"));
            message.addField("http_uri", getString(requestAttributes, "path"));
            message.addField("http_host", getString(requestAttributes, "host"));
            message.addField("gcp_request_metadata_request_scheme", getString(requestAttributes, "scheme"));
            message.addField("gcp_request_metadata_request_query", getString(requestAttributes, "query"));
            message.addField("gcp_request_metadata_request_time", getString(requestAttributes, "time"));
            message.addField("gcp_request_metadata_request_size", getString(requestAttributes, "size"));
            message.addField("gcp_request_metadata_request_protocol", getString(requestAttributes, "protocol"));
            message.addField("gcp_request_metadata_request_reason", getString(requestAttributes, "reason"));
            final var auth = requestAttributes.path("auth");
            // Only a JSON null auth skips this block, so a missing auth still adds the five fields
            // as "". These values are read with getString, which yields "" for any of them that is
            // an object or an array.
            if (!requestAttributes.path("auth").isNull()) {
                message.addField("gcp_request_metadata_request_auth_principal", getString(auth, "principal"));
                message.addField("gcp_request_metadata_request_auth_audiences", getString(auth, "audiences"));
                message.addField("gcp_request_metadata_request_auth_presenter", getString(auth, "presenter"));
                message.addField("gcp_request_metadata_request_auth_claims", getString(auth, "claims"));
                message.addField("gcp_request_metadata_request_auth_access_levels", getString(auth, "accessLevels"));
            }
        }
        final var destinationAttributes = requestMetadata.path("destinationAttributes");
        if (destinationAttributes.isObject() && !destinationAttributes.isNull()) {
            message.addField("destination_ip", getString(destinationAttributes, "ip"));
            message.addField("destination_port", getString(destinationAttributes, "port"));
            message.addField("gcp_request_metadata_destination_labels",
                    getJsonAsString(destinationAttributes, "labels"));
            message.addField("gcp_request_metadata_destination_principal",
                    getString(destinationAttributes, "principal"));
            message.addField("gcp_request_metadata_destination_region_code",
                    getString(destinationAttributes, "regionCode"));
        }
    }

    /**
     * Jackson's path never returns null, so the asText branch is always taken. A missing key gives
     * "", a JSON null gives "null", numbers and booleans give their text form, and objects or
     * arrays give "".
     */
    private String getString(JsonNode jsonNode, String key) {
        return jsonNode.path(key) != null ? jsonNode.path(key).asText() : "";
    }
	
    /**
     * A blank value falls back to the current UTC time. A value without " UTC" goes straight to
     * DateTime.parse as ISO-8601. A value shaped like "yyyy-MM-dd HH:mm:ss.SSSSSS UTC" has " UTC"
     * replaced by "Z" and is parsed with the matching pattern. It is then printed in ISO form with
     * milliseconds, dropping the last three fraction digits, and parsed again. Any failure is
     * logged and returns null.
     */
    private DateTime getDateTime(String dateTime) {
        // If incoming dateTime value is empty or null, assign current UTC DateTime
        if (StringUtils.isBlank(dateTime)) {
            return new DateTime(DateTimeZone.UTC);
        }
        try {
            Pattern timeZonePattern = Pattern.compile(" UTC");
            Matcher timeZoneMatcher = timeZonePattern.matcher(dateTime);
            if(!timeZonePattern.matcher(dateTime).find()) {
                return DateTime.parse(dateTime);
            } 
            else {
                dateTime = timeZoneMatcher.replaceAll("Z");
                // The quoted 'Z' in both patterns is matched and printed as literal text, not
                // treated as a zone designator.
                DateTime date =  DateTime.parse(dateTime, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSSSS'Z'"));
                DateTimeFormatter destnPattern = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                String output = destnPattern.print(date);
                return DateTime.parse(output);
            }
        }
        catch(Exception ex) {
            LOG.error("Exception Occurred during date conversion of Codec {} {}", dateTime, ex.getMessage());
            return null;
        }
    }
    
    /**
     * Unlike getString, this keeps structure: an object or array becomes its JSON text, and a
     * string value comes back wrapped in quotes. A missing or JSON null key gives "", and a
     * serialization error is logged and also gives "".
     */
    private String getJsonAsString(JsonNode jsonNode, String key) {
        JsonNode subNode;
        String json;
        try {
            subNode = jsonNode.path(key);
            if (subNode.isNull() || (subNode.isMissingNode())) {
                return "";
            } else {
                json = objectMapper.writeValueAsString(subNode);
            }
        } catch (Exception e) {
            LOG.error("Error Occurred in getObject for key {} {}", key, e.getMessage());
            return "";
        }
        return json;
    }
}
