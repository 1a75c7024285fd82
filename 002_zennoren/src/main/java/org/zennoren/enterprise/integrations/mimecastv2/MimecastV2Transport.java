/*
 * Polls Mimecast API 2.0 for each selected log type and keeps one time per type in a
 * MimecastV2Offset checkpoint handled by PollingTransport. Each poll builds a client from the
 * configured credentials and copies all stored times into a new offset builder. Then, for each
 * selected type, it reads records from the type's stored time up to a single shared now; a type
 * with no stored time starts one polling interval back. Each record's bytes go to the input as a
 * raw message, and the checkpoint is saved after each type. timeOf and setTime map a content type
 * to its field in the offset.
 */
package org.zennoren.enterprise.integrations.mimecastv2;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import org.zennoren.enterprise.integrations.mimecastv2.external.MimecastV2Client;
import org.zennoren.enterprise.integrations.mimecastv2.external.MimecastV2ClientFactory;
import org.zennoren.enterprise.integrations.mimecastv2.external.model.MimecastV2ContentType;
import org.zennoren.enterprise.integrations.common.PollingTransport;
import org.graylog2.inputs.persistence.InputStatusService;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;

/**
 * Reads each selected Mimecast log type from the time stored for it up to now, and stores now as its new time.
 */
public class MimecastV2Transport extends PollingTransport<MimecastV2Offset> {
    /**
     * Configuration keys. The log types value is passed to selected together with logValue to pick
     * which MimecastV2ContentType constants are read.
     */
    public static final String CK_CLIENT_ID = "client_id";
    public static final String CK_CLIENT_SECRET = "client_secret";
    public static final String CK_ENABLE_RETRIES = "enable_retries";
    public static final String CK_LOG_TYPES = "log_types";

    private final MimecastV2ClientFactory clientFactory;

    @Inject
    public MimecastV2Transport(@Assisted Configuration configuration,
                 InputStatusService inputStatusService,
                 MimecastV2ClientFactory clientFactory) {
        super(configuration, "mimecast-v2", inputStatusService, MimecastV2Offset.class);
        this.clientFactory = clientFactory;
    }

    @Override
    protected MimecastV2Offset initialCheckpoint() {
        // No time is set for any type, so the first poll of each type starts one polling interval
        // before now.
        return MimecastV2Offset.builder().build();
    }

    @Override
    protected MimecastV2Offset poll(MessageInput input, MimecastV2Offset checkpoint) throws Exception {
        // A new client is built on every poll, and retries default to on when the key is absent.
        final MimecastV2Client client = clientFactory.getClient(configuration.getString(CK_CLIENT_ID), configuration.getString(CK_CLIENT_SECRET),
                configuration.getBoolean(CK_ENABLE_RETRIES, true), input.getFailureRecorder());
        final DateTime now = Tools.nowUTC();
        // Start time for a type that has no stored time: with now at 12:00 and a 5-minute
        // interval, this gives 11:55.
        final DateTime firstStart = now.minusMinutes(configuration.getInt(CK_POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL_MINUTES));
        final MimecastV2Offset.Builder next = MimecastV2Offset.builder();
        // Every stored time is carried over first, so types not selected in this poll keep their
        // time in the saved checkpoint.
        for (MimecastV2ContentType type : MimecastV2ContentType.values()) {
            setTime(next, type, timeOf(checkpoint, type));
        }
        for (MimecastV2ContentType type : selected(CK_LOG_TYPES, MimecastV2ContentType.values(), MimecastV2ContentType::logValue)) {
            final DateTime last = timeOf(checkpoint, type);
            final DateTime start = last == null ? firstStart : last;
            // If fetching throws, the loop stops. This type and the later ones keep their old
            // times and are read again from them on the next poll.
            client.fetchLogs(start, now, type, bytes -> input.processRawMessage(new RawMessage(bytes)));
            setTime(next, type, now);
            // The checkpoint is saved after each type, so types already read are not read again
            // when a later type fails.
            saveCheckpoint(input, next.build());
        }
        return next.build();
    }

    /**
     * The switch expression must cover every constant, so a new content type fails to compile
     * until it gets a case here. setTime needs a case too, since its switch statement would
     * silently skip the new type.
     */
    static DateTime timeOf(MimecastV2Offset c, MimecastV2ContentType type) {
        return switch (type) {
            case ARCHIVE_MESSAGE_VIEW -> c.archiveMessageViewTime();
            case ARCHIVE_SEARCH -> c.archiveSearchTime();
            case AUDIT_EVENTS -> c.auditEventsTime();
            case DLP -> c.dlpTime();
            case MESSAGE_RELEASE -> c.messageReleaseTime();
            case REJECTION -> c.rejectionTime();
            case SEARCH -> c.searchTime();
            case TTP_ATTACHMENT_PROTECTION -> c.ttpAttachmentProtectionTime();
            case TTP_IMPERSONATION_PROTECT -> c.ttpImpersonationProtectTime();
            case TTP_URL -> c.ttpUrlTime();
        };
    }

    private static void setTime(MimecastV2Offset.Builder b, MimecastV2ContentType type, DateTime time) {
        switch (type) {
            case ARCHIVE_MESSAGE_VIEW -> b.archiveMessageViewTime(time);
            case ARCHIVE_SEARCH -> b.archiveSearchTime(time);
            case AUDIT_EVENTS -> b.auditEventsTime(time);
            case DLP -> b.dlpTime(time);
            case MESSAGE_RELEASE -> b.messageReleaseTime(time);
            case REJECTION -> b.rejectionTime(time);
            case SEARCH -> b.searchTime(time);
            case TTP_ATTACHMENT_PROTECTION -> b.ttpAttachmentProtectionTime(time);
            case TTP_IMPERSONATION_PROTECT -> b.ttpImpersonationProtectTime(time);
            case TTP_URL -> b.ttpUrlTime(time);
        }
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<MimecastV2Transport> {
        @Override
        MimecastV2Transport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            return pollingRequest(
                    new TextField(CK_CLIENT_ID, "Client ID", "", "Client ID of the API 2.0 application."),
                    new TextField(CK_CLIENT_SECRET, "Client secret", "", "Client secret of the API 2.0 application.", ConfigurationField.Optional.NOT_OPTIONAL, TextField.Attribute.IS_PASSWORD),

                    new TextField(CK_LOG_TYPES, "Log types", "", "Comma-separated log types to read."));
        }
    }
}
