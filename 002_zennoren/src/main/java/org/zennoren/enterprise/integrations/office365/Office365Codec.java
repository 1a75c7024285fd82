/*
 * Turns each raw payload, one JSON audit event, into a Graylog message with normalized fields, or
 * drops it. decodeSafe parses the payload with the injected ObjectMapper and passes the tree to
 * constructMessage. constructMessage applies the DLP drop rule, creates the message, calls
 * parseFields, then adds the time, summary and version fields. parseFields copies top-level keys,
 * then runs resolveDuplicate and parseNestedValues, whose failures are only logged. Lookups go
 * through getString, getInt or getComplex, so an absent key gives an empty string or 0 instead of
 * an error.
 */
package org.zennoren.enterprise.integrations.office365;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageFactory;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.BooleanField;
import org.graylog2.plugin.inputs.DefinesEventSourceProduct;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.codecs.AbstractCodec;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.inputs.failure.InputProcessingException;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports PRODUCT_NAME as its event source product, both through getEventSourceProduct and as the
 * event_source_product field of each built message.
 */
public class Office365Codec extends AbstractCodec implements DefinesEventSourceProduct {
    private static final Logger LOG = LoggerFactory.getLogger(Office365Codec.class);

    /**
     * Configuration key; when true, the decoded payload text is also stored as full_message.
     */
    public static final String CK_STORE_FULL_MESSAGE = "store_full_message";
    /**
     * Configuration key; when true, an event whose SensitiveInfoDetectionIsIncluded value reads as
     * true is dropped before any message is created.
     */
    public static final String CK_DROP_SENSITIVE_DLP_LOGS = "drop_sensitive_dlp_logs";
    public static final String NAME = "Office365Codec";
    public static final String PRODUCT_NAME = "o365";

    private static final String FAILED = "Failed";
    /**
     * OPEN_DELIMITER and CLOSE_DELIMITER wrap UserId and ClientIP in the summary text, giving
     * segments shaped like ": [value] ".
     */
    private static final String OPEN_DELIMITER = ": [";
    private static final String CLOSE_DELIMITER = "] ";
    private static final String SPACE = " ";
    /**
     * This key is used three ways: its value drives the DLP drop, it is copied to
     * o365_sensitive_info_included, and its mere presence in an undecodable payload keeps the
     * payload text out of the exception.
     */
    private static final String SENSITIVE_KEYWORD = "SensitiveInfoDetectionIsIncluded";

    private final ObjectMapper objectMapper;
    private final MessageFactory messageFactory;

    /**
     * Built through Factory by assisted injection: the per-input Configuration comes from
     * Factory.create, while the mapper and message factory come from the injector.
     */
    @Inject
    protected Office365Codec(@Assisted Configuration configuration, ObjectMapper objectMapper, MessageFactory messageFactory) {
        super(configuration);
        this.objectMapper = objectMapper;
        this.messageFactory = messageFactory;
    }

    /**
     * Returns an empty Optional only when constructMessage drops the event. Any exception from
     * parsing or building, such as malformed JSON or an unparseable CreationTime, is rethrown as
     * InputProcessingException.
     */
    @Override
    public Optional<Message> decodeSafe(@Nonnull final RawMessage rawMessage) {

        try {
            LOG.trace("Attempting to decode Office365 log events.");
            // readTree parses the raw bytes directly; a payload that is not valid JSON throws and
            // lands in the catch below.
            final JsonNode jsonNode = objectMapper.readTree(rawMessage.getPayload());
            return Optional.ofNullable(constructMessage(rawMessage, jsonNode));
        } catch (Exception e) {
            // The payload is decoded again with the codec's charset only to decide what the
            // exception carries.
            final String inputMessage = new String(rawMessage.getPayload(), charset);
            // This is a plain substring test on the whole text, whatever the key's value or
            // position. When it matches, the text is left out of the exception so that possible
            // DLP content is not attached to the failure.
            if (inputMessage.contains(SENSITIVE_KEYWORD)) {
                throw InputProcessingException.create("Could not deserialize Office365 log event.", rawMessage);
            } else {
                throw InputProcessingException.create("Could not deserialize Office365 log event.", rawMessage, inputMessage);
            }
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getEventSourceProduct() {
        return PRODUCT_NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<Office365Codec> {
        @Override
        Office365Codec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config extends AbstractCodec.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // Both options default to false, so by default sensitive DLP events are kept and
            // full_message is not added.
            final ConfigurationRequest r = new ConfigurationRequest();
            r.addField(new BooleanField(CK_STORE_FULL_MESSAGE,
                    "Store full message?",
                    false,
                    "Store the full original Office 365 message as full_message?"));
            r.addField(new BooleanField(CK_DROP_SENSITIVE_DLP_LOGS,
                    "Drop DLP logs containing sensitive data?",
                    false,
                    "For each DLP event, O365 emits a summary log with no sensitive data and a detailed log with " +
                            "sensitive data.  When set, this option will cause the detailed logs to be dropped to " +
                            "prevent sensitive data from being stored."));
            return r;
        }
    }

    /**
     * Returns null, which decodeSafe turns into an empty Optional, when the drop option is on and
     * the sensitive flag is true.
     */
    @Nullable
    private Message constructMessage(final RawMessage rawMessage, final JsonNode jsonNode) throws JsonProcessingException {
        // Boolean.valueOf is true only for the text "true" in any case. An absent key yields an
        // empty string and so never causes a drop.
        if (configuration.getBoolean(CK_DROP_SENSITIVE_DLP_LOGS)
                && Boolean.valueOf(getString(jsonNode, SENSITIVE_KEYWORD))) {
            return null;
        }
        final String fullMessage = new String(rawMessage.getPayload(), charset);
        final String tenantId = getString(jsonNode, "OrganizationId");
        // The message body is the raw payload, the source is the OrganizationId (empty when
        // absent), and the timestamp is the receive time in UTC rather than the event time.
        final Message message = messageFactory.createMessage(fullMessage, tenantId, DateTime.now(DateTimeZone.UTC));
        // The first source node is read without a check, so an empty list throws here and
        // decodeSafe reports the whole event as undecodable.
        message.setSourceInputId(rawMessage.getSourceNodes().get(0).inputId);
        parseFields(jsonNode, message);
        // Appending Z makes DateTime.parse read a zone-less ISO time as UTC. If CreationTime is
        // absent the text is just "Z", parsing throws, and the whole event is rejected.
        final String creationTime = getString(jsonNode, "CreationTime") + "Z";
        message.addField("event_created", DateTime.parse(creationTime));
        message.addField("event_source_product", getEventSourceProduct());
        final String summaryText = getSummaryText(jsonNode);
        message.addField("vendor_event_description", summaryText);
        message.addField("vendor_subtype", getString(jsonNode, "Workload"));
        // getInt yields 0 when Version is absent or not numeric.
        message.addField("vendor_version", getInt(jsonNode, "Version"));
        if (configuration.getBoolean(CK_STORE_FULL_MESSAGE)) {
            message.addField("full_message", fullMessage);
        }
        return message;
    }

    /**
     * Produces "Office 365 log event: W: [U] : [C] O R". For example, Workload Exchange, UserId
     * u1, ClientIP c1, Operation Send and ResultStatus Succeeded give "Office 365 log event:
     * Exchange: [u1] : [c1] Send Succeeded". Absent keys leave empty gaps.
     */
    private String getSummaryText(final JsonNode jsonNode) {
        final StringBuilder summaryText = new StringBuilder();
        summaryText.append("Office 365 log event: ")
                .append(getString(jsonNode, "Workload"))
                .append(OPEN_DELIMITER + getString(jsonNode, "UserId") + CLOSE_DELIMITER)
                .append(OPEN_DELIMITER + getString(jsonNode, "ClientIP") + CLOSE_DELIMITER)
                .append(getString(jsonNode, "Operation") + SPACE);
        // Any LogonError key replaces the result with Failed, in step with the
        // vendor_event_outcome value that parseFields sets.
        if (detectLogonFailure(jsonNode)) {
            summaryText.append(FAILED);
        } else {
            summaryText.append(getString(jsonNode, "ResultStatus"));
        }
        return summaryText.toString();
    }

    /**
     * Top-level lookups never throw for an absent key; they pass an empty string, 0 or, for
     * getComplex, an empty string to addField.
     */
    private void parseFields(JsonNode jsonNode, Message message) throws JsonProcessingException {
        // shared
        message.addField("alert_signature", getString(jsonNode, "Name"));
        message.addField("alert_signature_id", getString(jsonNode, "AlertId"));
        message.addField("application_name", getString(jsonNode, "Workload"));
        message.addField("event_log_name", getInt(jsonNode, "RecordType"));
        message.addField("event_source_product", getEventSourceProduct());
        message.addField("event_uid", getString(jsonNode, "Id"));
        message.addField("http_uri", getString(jsonNode, "SiteUrl"));
        message.addField("http_user_agent", getString(jsonNode, "UserAgent"));
        message.addField("trace_id", getString(jsonNode, "InterSystemsId"));
        message.addField("user_domain", getString(jsonNode, "OrganizationName"));
        message.addField("user_email", getString(jsonNode, "UserKey"));
        message.addField("user_id", getString(jsonNode, "UserId"));
        // user_id and user_name are both taken from UserId.
        message.addField("user_name", getString(jsonNode, "UserId"));
        message.addField("user_type_code", getInt(jsonNode, "UserType"));

        // result
        if (detectLogonFailure(jsonNode)) {
            LOG.trace("Login node detected while parsing [{}]", getString(jsonNode, "LogonError"));
            message.addField("vendor_event_outcome", FAILED);
            message.addField("vendor_event_outcome_reason", getString(jsonNode, "LogonError"));
        } else {
            message.addField("vendor_event_outcome", getString(jsonNode, "ResultStatus"));
        }

        // email
        message.addField("email_sendas", getString(jsonNode, "SendAsUserSmtp"));
        message.addField("email_logon_type", getInt(jsonNode, "InternalLogonType"));
        message.addField("email_mailbox_id", getString(jsonNode, "MailboxGuid"));
        message.addField("email_mailbox_owner_id", getString(jsonNode, "MailboxOwnerSid"));
        message.addField("email_mailbox_owner_name", getString(jsonNode, "MailboxOwnerUPN"));


        // file
        message.addField("file_destination_name", getString(jsonNode, "DestinationFileName"));
        message.addField("file_extension_destination", getString(jsonNode, "DestinationFileExtension"));
        message.addField("file_extension_source", getString(jsonNode, "SourceFileExtensions"));
        message.addField("file_source_name", getString(jsonNode, "SourceFileName"));

        // o365 (unique)
        message.addField("o365_actor", getComplex(jsonNode, "Actor"));
        message.addField("o365_actor_org_id", getString(jsonNode, "ActorContextId"));
        message.addField("o365_actor_user_id", getString(jsonNode, "ActorUserId"));
        message.addField("o365_alert_category", getString(jsonNode, "Category"));
        message.addField("o365_alert_comments", getString(jsonNode, "Comments"));
        message.addField("o365_alert_data", getString(jsonNode, "Data"));
        message.addField("o365_alert_entity_id", getString(jsonNode, "AlertEntityId"));
        message.addField("o365_alert_links", getString(jsonNode, "AlertLinks"));
        message.addField("o365_alert_source", getString(jsonNode, "Source"));
        message.addField("o365_alert_status", getString(jsonNode, "Status"));
        message.addField("o365_alert_type", getString(jsonNode, "AlertType"));
        message.addField("o365_application_id", getString(jsonNode, "ApplicationId"));
        message.addField("o365_application_name", getString(jsonNode, "ApplicationDisplayName"));
        message.addField("o365_azure_ad_event_type", getInt(jsonNode, "AzureActiveDirectoryEventType"));
        message.addField("o365_channel_name", getString(jsonNode, "ChannelName"));
        message.addField("o365_client_ip", getString(jsonNode, "ClientIP"));
        message.addField("o365_client_info_string", getString(jsonNode, "ClientInfoString"));
        message.addField("o365_correlation_id", getString(jsonNode, "CorrelationId"));
        message.addField("o365_data_type", getString(jsonNode, "DataType"));
        message.addField("o365_destination_relative_url", getString(jsonNode, "DestinationRelativeUrl"));
        message.addField("o365_entity_type", getString(jsonNode, "EntityType"));
        message.addField("o365_event_data", getString(jsonNode, "EventData"));
        message.addField("o365_exception_info", getString(jsonNode, "ExceptionInfo"));
        message.addField("o365_extended_properties", getComplex(jsonNode, "ExtendedProperties"));
        message.addField("o365_external_access", getString(jsonNode, "ExternalAccess"));
        message.addField("o365_folders", getString(jsonNode, "Folders"));
        message.addField("o365_group_name", getString(jsonNode, "GroupName"));
        message.addField("o365_implicit_share", getString(jsonNode, "ImplicitShare"));
        message.addField("o365_incident_id", getString(jsonNode, "IncidentId"));
        message.addField("o365_item", getString(jsonNode, "Item"));
        message.addField("o365_item_type", getString(jsonNode, "ItemType"));
        message.addField("o365_list_id", getString(jsonNode, "ListId"));
        message.addField("o365_listitem_uid", getString(jsonNode, "ListItemUniqueId"));
        message.addField("o365_logon_type", getInt(jsonNode, "LogonType"));
        message.addField("o365_modified_properties", getComplex(jsonNode, "ModifiedProperties"));
        message.addField("o365_object_id", getString(jsonNode, "ObjectId"));
        message.addField("o365_org_id", getString(jsonNode, "OrganizationId"));
        message.addField("o365_owner_master_acct_sid", getString(jsonNode, "MailboxOwnerMasterAccountSid"));
        message.addField("o365_parameters", getComplex(jsonNode, "Parameters"));
        message.addField("o365_sensitive_info_included", getString(jsonNode, SENSITIVE_KEYWORD));
        message.addField("o365_session_id", getString(jsonNode, "SessionId"));
        message.addField("o365_sharepoint_metadata", getComplex(jsonNode, "SharePointMetaData"));
        message.addField("o365_site", getString(jsonNode, "Site"));
        message.addField("o365_source_relative_url", getString(jsonNode, "SourceRelativeUrl"));
        message.addField("o365_target", getComplex(jsonNode, "Target"));
        message.addField("o365_target_org_id", getString(jsonNode, "TargetContextId"));
        message.addField("o365_target_usergroup_name", getString(jsonNode, "TargetUserOrGroupName"));
        message.addField("o365_target_usergroup_type", getString(jsonNode, "TargetUserOrGroupType"));
        message.addField("o365_team_id", getString(jsonNode, "TeamGuid"));
        message.addField("o365_team_name", getString(jsonNode, "TeamName"));
        message.addField("o365_ticket_id", getString(jsonNode, "SupportTicketId"));
        message.addField("o365_trace_id", getString(jsonNode, "IntraSystemsId"));
        message.addField("o365_user_id", getString(jsonNode, "LogonUserSid"));
        message.addField("o365_version", getInt(jsonNode, "Version"));
        message.addField("o365_webid", getString(jsonNode, "WebId"));
        message.addField("o365_yammer_id", getInt(jsonNode, "ActorYammerUserId"));
        message.addField("o365_yammer_network_id", getString(jsonNode, "YammerNetworkId"));
        // Each follow-up step runs in its own try block. An exception, for instance from indexing
        // an empty PolicyDetails array, is logged, and the message is still returned with every
        // field added so far.
        try {
            resolveDuplicate(jsonNode, message);
        } catch (Exception e) {
            LOG.error("An Error occurred while resolving duplicate fields. [{}]", e.toString());
        }
        try {
            parseNestedValues(jsonNode, message);
        } catch (Exception e) {
            LOG.error("An Error occurred while parsing nested values. [{}]", e.toString());
        }
    }

    /**
     * Returns true whenever the key exists, whatever its value, because path yields a missing node
     * only for an absent key.
     */
    private boolean detectLogonFailure(final JsonNode jsonNode) {
        final JsonNode item = jsonNode.path("LogonError");
        return !item.isMissingNode();
    }

    /**
     * Reads only the first element of PolicyDetails, of its Rules and of SensitiveInformation. If
     * any of these is an empty array or not an array, get(0) returns null and the next getString
     * throws. parseFields then logs the error, and the email fields already added stay on the
     * message.
     */
    private void parseNestedValues(final JsonNode jsonNode, final Message message) throws JsonProcessingException {
        // email_attachements
        JsonNode item = jsonNode.path("Item");
        if (!item.isMissingNode()) {
            // Attachments is read with asText, so an array or object value gives an empty string
            // here.
            message.addField("email_attachments", getString(item, "Attachments"));
        }

        // email
        JsonNode exchangeMetaData = jsonNode.path("ExchangeMetaData");
        if (!exchangeMetaData.isMissingNode()) {
            message.addField("email_message_id", getString(exchangeMetaData, "MessageID"));
            // BCC, CC and To go through getComplex, so recipient lists are kept as JSON text
            // instead of being flattened.
            message.addField("email_bcc", getComplex(exchangeMetaData, "BCC"));
            message.addField("email_cc", getComplex(exchangeMetaData, "CC"));
            message.addField("email_file_size", getString(exchangeMetaData, "FileSize"));
            message.addField("email_from", getString(exchangeMetaData, "From"));
            message.addField("email_recipient_count", getInt(exchangeMetaData, "RecipientCount"));
            message.addField("email_timestamp", getString(exchangeMetaData, "Sent"));
            message.addField("email_to", getComplex(exchangeMetaData, "To"));
            message.addField("o365_email_id", getString(exchangeMetaData, "UniqueID"));
            message.addField("dlp_email_subject", getString(exchangeMetaData, "Subject"));
        }

        // policies
        JsonNode policyDetails = jsonNode.path("PolicyDetails");
        if (!policyDetails.isMissingNode()) {
            message.addField("policy_name", getString(policyDetails.get(0), "PolicyName"));
            JsonNode rules = policyDetails.get(0).path("Rules");
            if (!rules.isMissingNode()) {
                message.addField("o365_policy_rulename", getString(rules.get(0), "RuleName"));
                JsonNode conditionsMatched = rules.get(0).path("ConditionsMatched");
                if (!conditionsMatched.isMissingNode()) {
                    JsonNode sensitiveInfo = conditionsMatched.path("SensitiveInformation");
                    if (!sensitiveInfo.isMissingNode()) {
                        message.addField("o365_policy_confidence", getString(sensitiveInfo.get(0), "Confidence"));
                    }
                }
            }
        }
    }

    /**
     * Fills event_source, source_ip, alert_severity and policy_id from whichever keys the event's
     * Workload uses for them. A Workload that matches none of the five names, or is absent, adds
     * none of these fields.
     */
    private void resolveDuplicate(final JsonNode jsonNode, final Message message) {
        // alert_severity, policy_id, event_source, source_ip, email_subject
        if (getString(jsonNode, "Workload").equals("Exchange")) {
            message.addField("event_source", getString(jsonNode, "OriginatingServer"));
            message.addField("source_ip", getString(jsonNode, "ClientIPAddress"));
            JsonNode item = jsonNode.path("Item");
            if (!item.isMissingNode()) {
                message.addField("email_subject", getString(item, "Subject"));
            }
            JsonNode policyDetails = jsonNode.path("PolicyDetails");
            if (!policyDetails.isMissingNode()) {
                message.addField("policy_id", getString(policyDetails.get(0), "PolicyId"));
                JsonNode rules = policyDetails.get(0).path("Rules");
                if (!rules.isMissingNode()) {
                    message.addField("alert_severity", getString(rules.get(0), "Severity"));
                }
            }
        }

        // The Workload tests are exact, case-sensitive comparisons on the same value, so at most
        // one branch runs.
        if(getString(jsonNode, "Workload").equals("SecurityComplianceCenter")) {
            message.addField("alert_severity", getString(jsonNode, "Severity"));
            message.addField("policy_id", getString(jsonNode, "PolicyId"));
        }

        if (getString(jsonNode, "Workload").equals("Yammer")) {
            message.addField("source_ip", getString(jsonNode, "ClientIP"));
        }

        if (getString(jsonNode, "Workload").equals("SharePoint")) {
            message.addField("event_source", getString(jsonNode, "EventSource"));
        }

        if (getString(jsonNode, "Workload").equals("AzureActiveDirectory")){
            message.addField("source_ip", getString(jsonNode, "ActorIpAddress"));
        }
    }

    /**
     * Serializes the node under key back to JSON text. An absent key or a JSON null serializes as
     * null and is stored as an empty string, while a string value keeps its surrounding quotes.
     */
    private String getComplex(final JsonNode jsonNode, final String key) throws JsonProcessingException {
        String value = objectMapper.writeValueAsString(jsonNode.path(key));
        if ("null".equalsIgnoreCase(value)) {
            value = "";
        }
        return value;
    }

    /**
     * asText gives an empty string for an absent key or for an array or object, the text "null"
     * for a JSON null, and the plain text of any scalar.
     */
    private String getString(final JsonNode jsonNode, final String key) {
        return jsonNode.path(key).asText();
    }

    /**
     * asInt returns 0 when the key is absent or the value cannot be read as a number, so a stored
     * 0 does not tell a real zero from a missing value.
     */
    private Integer getInt(final JsonNode jsonNode, final String key) {
        return jsonNode.path(key).asInt();
    }
}
