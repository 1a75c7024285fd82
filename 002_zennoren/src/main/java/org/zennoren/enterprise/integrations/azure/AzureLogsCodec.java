/*
 * Turns each Azure Event Hubs payload into a Graylog message, choosing how by the configured
 * content type. Plain-text and JSON-array types keep the payload as the message text, GELF batches
 * go to a GelfDecoder, and Azure service events are parsed as JSON and mapped onto named fields.
 * Field mapping starts with a common set taken from the event root, its properties object and that
 * object's initiatedBy and first targetResources entry. Extra groups are then added when the
 * resourceId or category contains SQL, kube, SignIn or Network. Timestamps are read as ISO or a US
 * short form, falling back to the current UTC time. Every failure is rethrown as one
 * InputProcessingException that carries the raw payload.
 */
package org.zennoren.enterprise.integrations.azure;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.zennoren.enterprise.integrations.azure.external.model.AzureContentType;
import org.zennoren.plugins.pipelineprocessor.parser.ParseException;
import org.graylog2.inputs.codecs.GelfDecoder;
import org.graylog2.inputs.codecs.gelf.GELFBulkDroppedMsgService;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageFactory;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.BooleanField;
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
 * Codec that Graylog builds through the assisted-injection Factory below; it keeps no per-message
 * state, so only the injected helpers and the static formatter are shared across decodes.
 */
public class AzureLogsCodec extends AbstractCodec {

    private static final Logger LOG = LoggerFactory.getLogger(AzureLogsCodec.class);

    public static final String NAME = "AzureLogsCodec";

    public static final String SOURCE = "azure_eventhub_logs";

    /**
     * Field that keeps the unparsed time string, written only when the parsed timestamp had to
     * fall back to the current time.
     */
    private static final String FIELD_TIME_ORIGINAL = "time_original";
    /**
     * Month, day and hour have no leading zero, and the hour is 12-hour with an AM/PM marker.
     */
    protected static final String AZURE_SHORT_DATE_FORMAT = "M/d/yyyy h:mm:ss a";

    /**
     * Locale.US fixes the AM/PM text the parser accepts, and withZoneUTC reads the zone-less short
     * form as UTC.
     */
    private static final DateTimeFormatter AZURE_SHORT_DATE_FORMATTER = DateTimeFormat.forPattern(AZURE_SHORT_DATE_FORMAT)
            .withLocale(Locale.US)
            .withZoneUTC();

    private final ObjectMapper objectMapper;
    private final MessageFactory messageFactory;
    /**
     * Built once in the constructor and reused for every GELF_BATCH payload.
     */
    private final GelfDecoder gelfDecoder;

    /**
     * Only the Configuration is supplied per instance through the Factory; the mapper, message
     * factory and dropped-message service come from the injector.
     */
    @Inject
    protected AzureLogsCodec(@Assisted Configuration configuration,
                             ObjectMapper objectMapper,
                             MessageFactory messageFactory,
                             GELFBulkDroppedMsgService bulkErrorService) {
        super(configuration);
        this.objectMapper = objectMapper;
        this.messageFactory = messageFactory;
        this.gelfDecoder = new GelfDecoder(messageFactory, 8_388_608L, StandardCharsets.UTF_8, bulkErrorService);
    }

    /**
     * Reads content_types on every call, so a configuration change applies to the next payload;
     * when it is absent the default AZURE_SERVICES selects the JSON field mapping.
     */
    @Override
    public Optional<Message> decodeSafe(@Nonnull RawMessage rawMessage) {
        try {
            final AzureContentType contentType = AzureContentType.fromString(
                    configuration.getString("content_types", AzureContentType.AZURE_SERVICES.toString())
            );

            LOG.trace("Attempting to decode Azure Event Hubs log events.");

            // The payload is decoded as UTF-8 for the message text, while full_message and the
            // error context below use the codec's own charset.
            final var payload = new String(rawMessage.getPayload(), StandardCharsets.UTF_8);

            return switch (contentType) {
                // These three types are not split or parsed here; the whole payload becomes one
                // message with the raw timestamp and the fixed azure_eventhub_logs source.
                case TEXT, TEXT_BATCH, JSON_ARRAY -> {
                    final Message message = messageFactory.createMessage(payload,
                            SOURCE,
                            rawMessage.getTimestamp());
                    // The full_message copy is optional and is taken from the raw bytes, not from
                    // the UTF-8 string above.
                    if (configuration.getBoolean("store_full_message")) {
                        message.addField(Message.FIELD_FULL_MESSAGE,
                                new String(rawMessage.getPayload(), this.charset));
                    }
                    yield Optional.of(message);
                }
                // The GELF decoder returns its own Optional, so it can yield an empty result where
                // the other branches always yield a message.
                case GELF_BATCH -> gelfDecoder.decode(rawMessage);
                case AZURE_SERVICES -> {
                    // A malformed JSON body throws here and ends up in the catch block, so no
                    // partial message is produced.
                    final JsonNode jsonNode = objectMapper.readTree(rawMessage.getPayload());
                    yield Optional.of(constructMessage(rawMessage, jsonNode));
                }
            };

        } catch (Exception e) {
            // Catching every Exception also covers readTree and ParseException, an empty
            // source-node list and an invalid content type string, so callers only see
            // InputProcessingException with the payload text attached.
            throw InputProcessingException.create(
                    "Could not deserialize Azure Event Hubs event.",
                    e,
                    rawMessage,
                    new String(rawMessage.getPayload(), this.charset)
            );
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Graylog uses this factory to create the codec with its per-input Configuration and to look
     * up the Config class.
     */
    @FactoryClass
    public interface Factory extends Codec.Factory<AzureLogsCodec> {
        @Override
        AzureLogsCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    /**
     * Offers two settings: the store_full_message checkbox, which defaults to false, and the
     * content type field shared with AzureLogsInput.
     */
    @ConfigClass
    public static class Config extends AbstractCodec.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest r = new ConfigurationRequest();
            r.addField(new BooleanField("store_full_message",
                    "Store full message?",
                    false,
                    "Store the full original Azure log message as full_message?"));
            // Reusing the input's field definition keeps the content_types key read in decodeSafe
            // the same on both sides.
            r.addField(AzureLogsInput.Config.getContentTypeFieldDefinition());
            return r;
        }
    }

    /**
     * Builds the message for one AZURE_SERVICES event: summary text, source and timestamp first,
     * then the source input and the mapped fields.
     */
    @Nonnull
    private Message constructMessage(final RawMessage rawMessage, final JsonNode jsonNode) throws IOException, ParseException {
        String summaryText = getSummaryText(jsonNode);
        String creationTime = getString(jsonNode, "time");
        var parsedTimestamp = parseCreationTime(creationTime);
        // Source joins tenantId and category with a space; when both are missing it is a single
        // space, because getString returns empty text for missing keys.
        String source = getString(jsonNode, "tenantId") + " " + getString(jsonNode, "category");
        final Message message = messageFactory.createMessage(summaryText, source, parsedTimestamp.timestamp());
        // Takes the input id of the first source node; an empty node list throws here and
        // decodeSafe wraps it.
        message.setSourceInputId(rawMessage.getSourceNodes().get(0).inputId);
        // time_original is kept only when parseCreationTime fell back, so a missing time also adds
        // the field with empty text.
        if (parsedTimestamp.fallbackUsed()) {
            message.addField(FIELD_TIME_ORIGINAL, creationTime);
        }
        parseFields(jsonNode, message, rawMessage);
        return message;
    }

    /**
     * For category Administrative the result is "Azure Cloud Events: [Administrative] ", with a
     * trailing space; with no category the brackets are empty.
     */
    private String getSummaryText(JsonNode jsonNode) {
        StringBuilder summaryText = new StringBuilder();
        summaryText.append("Azure Cloud Events").append(":" + " [" + getString(jsonNode, "category") + "] ");
        return summaryText.toString();
    }

    /**
     * Adds the common fields to every AZURE_SERVICES event, then the type-specific groups, and
     * last the optional full_message.
     */
    private void parseFields(JsonNode jsonNode, Message message, final RawMessage rawMessage) throws IOException {
        message.addField("TIME", getString(jsonNode, "time"));
        message.addField("VENDOR_EVENT_CATEGORY", getString(jsonNode, "category"));
        message.addField("source_ip", getString(jsonNode, "callerIpAddress"));
        message.addField("azure_operation_version", getString(jsonNode, "operationVersion"));
        message.addField("azure_resource_id", getString(jsonNode, "resourceId"));
        message.addField("event_source", getString(jsonNode, "tenantId"));
        message.addField("vendor_event_action", getString(jsonNode, "operationName"));
        message.addField("azure_result_type", getString(jsonNode, "resultType"));
        message.addField("azure_result_signature", getString(jsonNode, "resultSignature"));
        message.addField("azure_result_description", getString(jsonNode, "resultDescription"));
        message.addField("event_duration", getString(jsonNode, "durationMs"));
        message.addField("azure_event_correlation_id", getString(jsonNode, "correlationId"));
        message.addField("azure_identity", getString(jsonNode, "identity"));
        message.addField("vendor_event_severity", getString(jsonNode, "level"));
        message.addField("destination_region", getString(jsonNode, "location"));
        // properties
        JsonNode properties = jsonNode.path("properties");
        // path never returns null, so a missing properties object yields a MissingNode whose
        // lookups all give empty text instead of failing.
        message.addField("event_start", getString(properties, "activityStartTime"));
        message.addField("azure_event_name", getString(properties, "activityDisplayName"));
        // additionalDetails is stored as the JSON node itself, not as text, so nested content is
        // kept.
        message.addField("azure_event_details", properties.path("additionalDetails"));
        message.addField("azure_event_resource_category", getString(properties, "category"));
        message.addField("event_uid", getString(properties, "id"));
        // properties -> initiatedBy
        JsonNode initiatedBy = properties.path("initiatedBy");

        // properties -> initiatedBy -> app
        JsonNode app = initiatedBy.path("app");
        message.addField("azure_initiating_app_id", getString(app, "appId"));
        message.addField("azure_initiating_app_name", getString(app, "displayName"));
        message.addField("azure_prob_service_principal_id", getString(app, "servicePrincipalId"));
        message.addField("azure_prob_service_principal_name", getString(app, "servicePrincipalName"));

        // properties -> initiatedBy -> user
        JsonNode user = initiatedBy.path("user");
        message.addField("user_name", getString(user, "displayName"));
        message.addField("user_id", getString(user, "id"));
        message.addField("azure_initiating_user_ip", getString(user, "ipAddress"));
        message.addField("azure_initiating_user_principal", getString(user, "userPrincipalName"));

        // properties -> service
        message.addField("service_name", getString(properties, "loggedByService"));

        // properties -> result, result_reason
        message.addField("vendor_event_outcome", getString(properties, "result"));
        message.addField("vendor_event_outcome_reason", getString(properties, "resultReason"));

        // properties -> targetResources
        JsonNode targetResources = properties.path("targetResources").path(0);
        // Only the first targetResources entry is read; when the array is missing or empty,
        // path(0) is a MissingNode and these five fields are empty.
        message.addField("azure_target_resource_id", getString(targetResources, "id"));
        message.addField("azure_target_resource_name", getString(targetResources, "displayName"));
        message.addField("azure_target_resource_type", getString(targetResources, "type"));
        message.addField("azure_target_resource_principal", getString(targetResources, "userPrincipalName"));
        message.addField("azure_target_resource_group", getString(targetResources, "groupType"));

        // modified properties are stored as a whole, not split per property
        JsonNode modifiedProperties = targetResources.path("modifiedProperties");
        // The node is stored whole, so any number of modified properties fit in one field.
        message.addField("azure_modified_properties", modifiedProperties);

        //
        // SQL specific datafields
        //
        if (getString(jsonNode, "resourceId").contains("SQL")) {
            // The four checks below are independent and case-sensitive, so one event can get
            // several groups, e.g. a category that contains both kube and Network.
            parseSQLFields(jsonNode, message);
        }

        //
        // Kubernetes specific datafields
        //
        if (getString(jsonNode, "category").contains("kube")) {
            // For example, a category such as kube-audit contains kube and triggers the Kubernetes
            // mapping.
            parseKubernetesFields(jsonNode, message);
        }

        //
        // SignIn specific datafields
        //
        if (getString(jsonNode, "category").contains("SignIn")) {
            parseSignInFields(jsonNode, message);
        }

        //
        // Network Watcher specific datafields
        //
        if (getString(jsonNode, "category").contains("Network")) {
            parseNetworkWatcherFields(jsonNode, message);
        }

        // The same full_message rule as the text branch in decodeSafe, applied after all parsed
        // fields.
        if (configuration.getBoolean("store_full_message")) {
            message.addField(Message.FIELD_FULL_MESSAGE,
                    new String(rawMessage.getPayload(), this.charset));
        }
    }

    /**
     * Reads logicalServerName from the event root and the remaining SQL values from properties,
     * whose keys start with a capital letter.
     */
    private void parseSQLFields(JsonNode jsonNode, Message message) {
        message.addField("azure_logical_server_name", getString(jsonNode, "logicalServerName"));
        // properties -> sql properties
        JsonNode properties = jsonNode.path("properties");
        message.addField("azure_prob_database_name", getString(properties, "DatabaseName"));
        message.addField("azure_prob_option_name", getString(properties, "OptionName"));
        message.addField("azure_prob_option_desired_state", getString(properties, "OptionDesiredState"));
        message.addField("azure_prob_option_disable_reason", getString(properties, "OptionDisabledReason"));
        message.addField("azure_prob_is_disabled_by_system", getString(properties, "IsDisabledBySystem"));
        message.addField("azure_prob_database_desired_mode", getString(properties, "DatabaseDesiredMode"));
        message.addField("azure_prob_database_actual_mode", getString(properties, "DatabaseActualMode"));
    }

    /**
     * Maps Kubernetes container metadata, which comes as an attrs string that is turned into JSON
     * before lookup.
     */
    private void parseKubernetesFields(JsonNode jsonNode, Message message) throws IOException {
        message.addField("azure_cluster_autoscaler",  getString(jsonNode, "cluster-autoscaler"));
        message.addField("azure_guard",  getString(jsonNode, "guard"));

        String attr = getString(jsonNode, "attrs");
        // Every "=>" becomes ":" so a Ruby-hash-style string such as {"a"=>"b"} parses as
        // {"a":"b"}; the IOException from a parse failure propagates to decodeSafe.
        JsonNode attrNode = objectMapper.readTree(attr.replaceAll("=>",":"));
        // Dotted keys are read as single flat key names, not as nested paths, because getString
        // calls path once with the whole string.
        message.addField("azure_anno_kub_container_hash",  getString(attrNode, "annotation.io.kubernetes.container.hash"));
        message.addField("azure_anno_kub_container_ports",  getString(attrNode, "annotation.io.kubernetes.container.ports"));
        String ioPort = getString(attrNode, "annotation.io.kubernetes.container.ports");
        // strip the surrounding array brackets to read the single port entry
        JsonNode ioPorts = ioPort.length() < 2 ? objectMapper.createObjectNode()
                : objectMapper.readTree(ioPort.substring(1, ioPort.length() - 1));
        // For a ports value of [{"name":"http","containerPort":80,"protocol":"TCP"}], substring
        // drops the outer brackets so the object parses and these three fields read http, 80 and
        // TCP; a value shorter than two characters uses an empty object instead.
        message.addField("azure_anno_kub_container_ports_name",  getString(ioPorts, "name"));
        message.addField("azure_anno_kub_container_container_port",  getString(ioPorts, "containerPort"));
        message.addField("azure_anno_kub_container_protocol",  getString(ioPorts, "protocol"));
        message.addField("azure_kub_container_restart_count",  getString(attrNode, "annotation.io.kubernetes.container.restartCount"));
        message.addField("azure_kub_container_term_message_path",  getString(attrNode, "annotation.io.kubernetes.container.terminationMessagePath"));
        message.addField("azure_kub_container_term_message_policy",  getString(attrNode, "annotation.io.kubernetes.container.terminationMessagePolicy"));
        message.addField("azure_kub_container_term_grace_period",  getString(attrNode, "annotation.io.kubernetes.pod.terminationGracePeriod"));

        message.addField("azure_container_logpath",  getString(attrNode, "io.kubernetes.container.logpath"));
        message.addField("azure_container_name",  getString(attrNode, "io.kubernetes.container.name"));
        message.addField("azure_container_docker_type",  getString(attrNode, "io.kubernetes.docker.type"));

        message.addField("azure_kub_pod_name",  getString(attrNode, "io.kubernetes.pod.name"));
        message.addField("azure_kub_pod_namespace",  getString(attrNode, "io.kubernetes.pod.namespace"));
        message.addField("azure_kub_pod_uid",  getString(attrNode, "io.kubernetes.pod.uid"));
        message.addField("azure_kub_sandbox_id",  getString(attrNode, "io.kubernetes.sandbox.id"));
        message.addField("azure_maintainers",  getString(attrNode, "maintainers"));
        message.addField("azure_ccp_namespace",  getString(attrNode, "ccpNamespace"));

        JsonNode properties = jsonNode.path("properties");
        message.addField("azure_prop_log",  getString(properties, "log"));
        message.addField("azure_prop_stream",  getString(properties, "stream"));
        message.addField("azure_prop_pod",  getString(properties, "pod"));
        message.addField("azure_prop_container_id",  getString(properties, "containerID"));
        message.addField("azure_prop_cloud",  getString(jsonNode, "Cloud"));
        message.addField("azure_environment",  getString(jsonNode, "Environment"));
        message.addField("azure_underlay_class",  getString(jsonNode, "UnderlayClass"));
        message.addField("azure_underlay_name",  getString(jsonNode, "UnderlayName"));
    }

    /**
     * Maps sign-in details from properties and its appliedConditionalAccessPolicy,
     * authenticationProcessingDetails, status and deviceDetail children; a missing child gives
     * empty values.
     */
    private void parseSignInFields(JsonNode jsonNode, Message message) {
        // properties -> signin
        JsonNode properties = jsonNode.path("properties");
        message.addField("azure_prob_app_disply_name", getString(properties, "appDisplayName"));
        message.addField("azure_prob_app_id", getString(properties, "appId"));

        JsonNode condPolicy = properties.path("appliedConditionalAccessPolicy");
        message.addField("azure_prob_cond_acc_policy_display_name", getString(condPolicy, "displayName"));
        message.addField("azure_prob_cond_acc_policy_enf_grand_controls", getString(condPolicy, "enforcedGrantControls"));
        message.addField("azure_prob_cond_acc_policy_enf_session_controls", getString(condPolicy, "enforcedSessionControls"));
        message.addField("azure_prob_cond_acc_policy_id", getString(condPolicy, "id"));
        message.addField("azure_prob_cond_acc_policy_result", getString(condPolicy, "result"));
        JsonNode authDetails = properties.path("authenticationProcessingDetails");
        message.addField("azure_prob_auth_processing_details_key", getString(authDetails, "key"));
        message.addField("azure_prob_auth_processing_details_value", getString(authDetails, "value"));

        message.addField("azure_prob_client_app_used", getString(properties, "clientAppUsed"));
        message.addField("azure_prob_condi_access_status", getString(properties, "conditionalAccessStatus"));
        message.addField("azure_prob_correlation_id", getString(properties, "correlationId"));
        message.addField("azure_prob_created_date_time", getString(properties, "createdDateTime"));
        message.addField("azure_prob_cross_tenant_access_type", getString(properties, "crossTenantAccessType"));
        message.addField("azure_prob_flagged_for_review", getString(properties, "flaggedForReview"));
        message.addField("azure_prob_id", getString(properties, "id"));
        message.addField("azure_prob_", getString(properties, "ipAddress"));
        message.addField("azure_prob_is_tenant_restricted", getString(properties, "isTenantRestricted"));
        message.addField("azure_prob_is_interactive", getString(properties, "isInteractive"));

        // user_id is written here again, after the common mapping set it from initiatedBy.user.id.
        message.addField("user_id", getString(properties, "userId"));
        message.addField("azure_prop_user_display_name", getString(properties, "userDisplayName"));
        message.addField("azure_prop_unique_token_identifier", getString(properties, "uniqueTokenIdentifier"));
        message.addField("azure_prop_token_issuer_type", getString(properties, "tokenIssuerType"));

        message.addField("azure_prob_service_principal_cred_key_id", getString(properties, "servicePrincipalCredentialKeyId"));
        message.addField("azure_prob_service_principal_id", getString(properties, "servicePrincipalId"));
        message.addField("azure_prob_service_principal_name", getString(properties, "servicePrincipalName"));

        message.addField("azure_prob_resource_id", getString(properties, "resourceId"));
        message.addField("azure_prop_resource_disply_name", getString(properties, "resourceDisplayName"));
        message.addField("azure_prop_user_id", getString(properties, "userDisplayName"));
        message.addField("azure_prop_user_id", getString(properties, "userId"));
        message.addField("azure_prop_user_principal_name", getString(properties, "userPrincipalName"));

        JsonNode status = properties.path("status");
        message.addField("azure_prop_status_failure_reason", getString(status, "failureReason"));
        message.addField("azure_prop_status_error_code", getString(status, "errorCode"));
        message.addField("azure_prop_status_additional_details", getString(status, "additionalDetails"));

        JsonNode location = properties.path("location");

        JsonNode deviceDetails = properties.path("deviceDetail");
        message.addField("azure_prob_device_detail_browser", getString(deviceDetails, "browser"));
        message.addField("azure_prob_device_detail_device_id", getString(deviceDetails, "deviceId"));
        message.addField("azure_prob_device_detail_is_compliant", getString(deviceDetails, "isCompliant"));
        message.addField("azure_prob_device_detail_display_name", getString(deviceDetails, "displayName"));
        message.addField("azure_prob_device_detail_is_managed", getString(deviceDetails, "isManaged"));
        message.addField("azure_prob_device_detail_operating_system", getString(deviceDetails, "operatingSystem"));
        message.addField("azure_prob_device_detail_trust_type", getString(deviceDetails, "trustType"));
    }

    /**
     * Reads flow-rule and interface values, all directly from the properties object.
     */
    private void parseNetworkWatcherFields(JsonNode jsonNode, Message message) {
        // properties -> network watcher (NSG)
        JsonNode properties = jsonNode.path("properties");
        message.addField("azure_prob_direction", getString(properties, "direction"));
        message.addField("azure_prob_matched_connections", getString(properties, "matchedConnections"));
        message.addField("azure_prob_type", getString(properties, "type"));
        message.addField("azure_prob_rule_name", getString(properties, "ruleName"));
        message.addField("azure_prob_mac_address", getString(properties, "macAddress"));
        message.addField("azure_prob_primary_ipv4_address", getString(properties, "primaryIPv4Address"));
        message.addField("azure_prob_vnet_resource_guid", getString(properties, "vnetResourceGuid"));
        message.addField("azure_prob_subnet_prefix", getString(properties, "subnetPrefix"));
    }


    /**
     * Get a textual representation of a value from an Azure log event.
     */
    private String getString(final JsonNode jsonNode, final String field) {
        // A JSON null gives empty text, and so does a missing key, because Jackson's
        // MissingNode.asText returns an empty string; numbers and booleans come back as text, e.g.
        // 123 as "123".
        return jsonNode.path(field).isNull() ? "" : jsonNode.path(field).asText();
    }

    /**
     * Tries the ISO parser, then the US short form, and otherwise falls back to now in UTC;
     * fallbackUsed tells the caller whether to keep the original string.
     */
    private ParsedTimestamp parseCreationTime(String creationTime) {
        // An empty or missing time skips both parsers and is reported as a fallback.
        if (creationTime == null || creationTime.isEmpty()) {
            LOG.debug("Azure log timestamp missing, falling back to current time.");
            return ParsedTimestamp.failure(DateTime.now(DateTimeZone.UTC));
        }

        try {
            // DateTime.parse uses Joda's ISO format and keeps any offset written in the string.
            return ParsedTimestamp.success(DateTime.parse(creationTime));
        } catch (IllegalArgumentException isoException) {
            try {
                // Reached only when the ISO parse throws; the short form is read as UTC by the
                // formatter's zone.
                return ParsedTimestamp.success(AZURE_SHORT_DATE_FORMATTER.parseDateTime(creationTime));
            } catch (IllegalArgumentException nonIsoException) {
                LOG.debug("Failed to parse Azure log timestamp [{}], falling back to current time.", creationTime);
                // The event is still accepted with the ingest time, and constructMessage keeps the
                // unparsed text in time_original.
                return ParsedTimestamp.failure(DateTime.now(DateTimeZone.UTC));
            }
        }
    }

    /**
     * Pairs the timestamp with a flag so the caller can tell a parsed time from a fallback without
     * a null check.
     */
    private record ParsedTimestamp(DateTime timestamp, boolean fallbackUsed) {
        /**
         * Used for either parser succeeding; the flag stays false so no time_original field is
         * added.
         */
        private static ParsedTimestamp success(DateTime timestamp) {
            return new ParsedTimestamp(timestamp, false);
        }

        /**
         * Used for both the missing and the unparseable case, each passing the current UTC time.
         */
        private static ParsedTimestamp failure(DateTime timestamp) {
            return new ParsedTimestamp(timestamp, true);
        }
    }
}
