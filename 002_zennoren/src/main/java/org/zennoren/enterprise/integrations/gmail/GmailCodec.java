/*
 * Parses each raw payload as JSON and takes the time, summary and source from fixed paths. It then
 * copies every present path of FIELDS into a message field, and can also keep the whole row as
 * full_message. Any parsing or mapping error becomes an InputProcessingException that carries the
 * raw text. Config offers the one switch the codec reads.
 */
package org.zennoren.enterprise.integrations.gmail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.zennoren.enterprise.integrations.gmail.external.model.GmailProperty;
import org.zennoren.enterprise.integrations.gmail.external.model.GmailSchema;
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

/**
 * Decodes one Gmail log row of the BigQuery export. The event time is event_info.timestamp_usec,
 * the source is the sender's address, and the message_info parts become gmail_* fields.
 */
public class GmailCodec extends AbstractCodec {
    public static final String NAME = "GmailCodec";
    /**
     * Boolean setting, read again for each message in decodeSafe.
     */
    public static final String CK_STORE_FULL_MESSAGE = "store_full_message";

    /** Field name to JSON pointer in the row. */
    private static final Map<String, String> FIELDS = Map.ofEntries(
            Map.entry(GmailSchema.GMAIL_ACTION_TYPE, "/message_info/action_type"),
            Map.entry(GmailSchema.GMAIL_ATTACHMENT_INFO, "/message_info/attachment"),
            Map.entry(GmailSchema.GMAIL_AUTHENTICATED_DOMAINS, "/message_info/connection_info/authenticated_domain"),
            Map.entry(GmailSchema.GMAIL_DKIM_PASS, "/message_info/connection_info/dkim_pass"),
            Map.entry(GmailSchema.GMAIL_DMARC_PASS, "/message_info/connection_info/dmarc_pass"),
            Map.entry(GmailSchema.GMAIL_DMARC_DOMAIN, "/message_info/connection_info/dmarc_published_domain"),
            Map.entry(GmailSchema.GMAIL_IS_INTERNAL, "/message_info/connection_info/is_internal"),
            Map.entry(GmailSchema.GMAIL_INFRA_DOMAIN, "/message_info/connection_info/is_intra_domain"),
            Map.entry(GmailSchema.GMAIL_SMTP_IN_IP, "/message_info/connection_info/smtp_in_connect_ip"),
            Map.entry(GmailSchema.GMAIL_SMTP_OUT_IP, "/message_info/connection_info/smtp_out_connect_ip"),
            Map.entry(GmailSchema.GMAIL_SMTP_OUT_REMOTE_HOST, "/message_info/connection_info/smtp_out_remote_host"),
            Map.entry(GmailSchema.GMAIL_SMTP_REPLY_CODE, "/message_info/connection_info/smtp_reply_code"),
            Map.entry(GmailSchema.GMAIL_SMTP_RESP_REASON, "/message_info/connection_info/smtp_response_reason"),
            Map.entry(GmailSchema.GMAIL_TLS_CIPHER, "/message_info/connection_info/smtp_tls_cipher"),
            Map.entry(GmailSchema.GMAIL_TLS_STATE, "/message_info/connection_info/smtp_tls_state"),
            Map.entry(GmailSchema.GMAIL_TLS_VERSION, "/message_info/connection_info/smtp_tls_version"),
            Map.entry(GmailSchema.GMAIL_SMTP_USER_AGENT_IP, "/message_info/connection_info/smtp_user_agent_ip"),
            Map.entry(GmailSchema.GMAIL_SPF_PASS, "/message_info/connection_info/spf_pass"),
            Map.entry(GmailSchema.GMAIL_TLS_REQUIRED_BUT_UNAVAILABLE, "/message_info/connection_info/tls_required_but_unable_to_negotiate"),
            Map.entry(GmailSchema.GMAIL_DESTINATION_INFO, "/message_info/destination"),
            Map.entry(GmailSchema.GMAIL_FLATTENED_DESTINATIONS, "/message_info/flattened_destinations"),
            Map.entry(GmailSchema.GMAIL_FLATTENED_TRIGGERED_RULES, "/message_info/flattened_triggered_rule_info"),
            Map.entry(GmailSchema.GMAIL_POLICY_RULES_EVALUATED, "/message_info/is_policy_check_for_sender"),
            Map.entry(GmailSchema.GMAIL_IS_SPAM, "/message_info/is_spam"),
            Map.entry(GmailSchema.GMAIL_LINK_DOMAINS, "/message_info/link_domain"),
            Map.entry(GmailSchema.GMAIL_ATTACHMENT_COUNT, "/message_info/num_message_attachments"),
            Map.entry(GmailSchema.GMAIL_FROM_ADDRESS, "/message_info/source/address"),
            Map.entry(GmailSchema.GMAIL_FROM_DISPLAYNAME, "/message_info/source/from_header_displayname"),
            Map.entry(GmailSchema.GMAIL_SOURCE_SELECTOR, "/message_info/source/selector"),
            Map.entry(GmailSchema.GMAIL_SOURCE_SERVICE, "/message_info/source/service"),
            Map.entry(GmailSchema.GMAIL_SPAM_INFO, "/message_info/spam_info"),
            Map.entry(GmailSchema.GMAIL_POLICY_LOG_INFO, "/message_info/policy_log_info"),
            Map.entry(GmailSchema.GMAIL_TRIGGERED_RULE_INFO, "/message_info/triggered_rule_info"),
            Map.entry(GmailSchema.GMAIL_SMIME_CONTENT_TYPE, "/message_info/structured_policy_log_info/exchange_smime_content_type"),
            Map.entry(GmailSchema.GMAIL_SMIME_ENCRYPT_MESSAGE, "/message_info/smime_info/is_encrypt_message"),
            Map.entry(GmailSchema.GMAIL_SMIME_EXTRACTION_SUCESS, "/message_info/smime_info/is_extraction_success"),
            Map.entry(GmailSchema.GMAIL_SMIME_PACKAGING_SUCCESS, "/message_info/smime_info/is_packaging_success"),
            Map.entry(GmailSchema.GMAIL_SMIME_SIGN_MESSAGE, "/message_info/smime_info/is_sign_message"));

    private final ObjectMapper objectMapper;
    private final MessageFactory messageFactory;

    /**
     * The configuration is held by AbstractCodec and read in decodeSafe for the full-message
     * switch. Parsing uses the injected ObjectMapper's settings.
     */
    @Inject
    public GmailCodec(@Assisted Configuration configuration, ObjectMapper objectMapper, MessageFactory messageFactory) {
        super(configuration);
        this.objectMapper = objectMapper;
        this.messageFactory = messageFactory;
    }

    @Override
    public Optional<Message> decodeSafe(@Nonnull RawMessage rawMessage) {
        try {
            // readTree takes the bytes directly and leaves Jackson to detect the encoding.
            // Malformed JSON throws and ends in the catch below.
            final JsonNode row = objectMapper.readTree(rawMessage.getPayload());
            // at() does not return null. A missing path gives a missing node, which the checks
            // below rely on.
            final JsonNode usec = row.at("/event_info/timestamp_usec");
            // timestamp_usec is in microseconds and DateTime takes milliseconds, so integer
            // division by 1000 drops the last three digits: 1500123 becomes 1500 ms. Without the
            // value, the raw message's time is used.
            final DateTime timestamp = usec.isMissingNode() || usec.isNull()
                    ? rawMessage.getTimestamp() : new DateTime(usec.asLong() / 1000, DateTimeZone.UTC);
            // asText("") also gives "" for a JSON null, so a row without a subject yields a
            // summary that ends in ": ".
            final String subject = row.at("/message_info/subject").asText("");
            final Message message = messageFactory.createMessage(GmailProperty.GOOGLE_MAIL + ": " + subject,
                    row.at("/message_info/source/address").asText(GmailProperty.GOOGLE_MAIL), timestamp);
            // Paths that are absent or null in the row add no field, so the message holds only
            // what the row had. Map.ofEntries keeps no order, so the fields are added in no set
            // order.
            FIELDS.forEach((field, pointer) -> {
                final JsonNode value = row.at(pointer);
                if (!value.isMissingNode() && !value.isNull()) {
                    // Numbers keep their numeric type (num_message_attachments 2 stays 2). Other
                    // scalars become text (dkim_pass true becomes "true"). Objects and arrays such
                    // as destination are stored as their JSON text.
                    message.addField(field, value.isValueNode() ? (value.isNumber() ? value.numberValue() : value.asText()) : value.toString());
                }
            });
            if (!rawMessage.getSourceNodes().isEmpty()) {
                // Tags the message with the input of the first source node, when the raw message
                // lists any.
                message.setSourceInputId(rawMessage.getSourceNodes().get(0).inputId);
            }
            // Off unless enabled in the input's form. When on, the payload is stored again as text
            // in the codec's charset.
            if (configuration.getBoolean(CK_STORE_FULL_MESSAGE)) {
                message.addField(Message.FIELD_FULL_MESSAGE, new String(rawMessage.getPayload(), charset));
            }
            // A row that parses yields exactly one message, and failures throw, so an empty
            // Optional is not returned here.
            return Optional.of(message);
        } catch (Exception e) {
            // Catching Exception also wraps runtime failures from the field mapping above. The
            // payload text goes along so the failing row can be inspected.
            throw InputProcessingException.create("Could not deserialize Gmail log event.", e, rawMessage,
                    new String(rawMessage.getPayload(), charset));
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<GmailCodec> {
        @Override
        GmailCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config extends AbstractCodec.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest request = new ConfigurationRequest();
            // Defaults to false, so whole rows are stored only when asked for.
            request.addField(new BooleanField(CK_STORE_FULL_MESSAGE, "Store full message?", false,
                    "Store the whole Gmail log row as full_message?"));
            return request;
        }
    }
}
