/*
 * Polls Mimecast for the log types chosen in the input's settings, giving each type its own
 * window. Each poll builds a client from the settings and copies every stored time into a new
 * offset. For each selected type it then reads from the stored time, or from one polling interval
 * ago on a first read, up to a single 'now', and stores 'now' for that type. The offset is saved
 * after each type, so a failure on a later type keeps the progress of earlier ones; types that are
 * not selected keep their stored times.
 */
package org.zennoren.enterprise.integrations.mimecast;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import org.zennoren.enterprise.integrations.mimecast.external.MimecastClient;
import org.zennoren.enterprise.integrations.mimecast.external.MimecastClientFactory;
import org.zennoren.enterprise.integrations.mimecast.external.model.MimecastConfigRequest;
import org.zennoren.enterprise.integrations.services.HTTPClientBuilder;
import org.zennoren.enterprise.integrations.mimecast.external.model.MimecastContentType;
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
import org.joda.time.DateTime;

/**
 * Reads each selected Mimecast log type from the time stored for it up to now, and stores now as its new time.
 */
public class MimecastTransport extends PollingTransport<MimecastOffset> {
    /**
     * Configuration keys. Config offers a field for each of them except CK_ENABLE_RETRIES, which
     * poll reads with a default of true.
     */
    public static final String CK_BASE_URL = "base_url";
    public static final String CK_ACCESS_KEY = "access_key";
    public static final String CK_SECRET_KEY = "secret_key";
    public static final String CK_APP_ID = "app_id";
    public static final String CK_APP_KEY = "app_key";
    public static final String CK_ENABLE_RETRIES = "enable_retries";
    public static final String CK_LOG_TYPES = "log_types";

    private final MimecastClientFactory clientFactory;
    private final HTTPClientBuilder clientBuilder;

    @Inject
    public MimecastTransport(@Assisted Configuration configuration,
                 InputStatusService inputStatusService,
                 MimecastClientFactory clientFactory,
                 HTTPClientBuilder clientBuilder) {
        super(configuration, "mimecast", inputStatusService, MimecastOffset.class);
        this.clientFactory = clientFactory;
        this.clientBuilder = clientBuilder;
    }

    @Override
    protected MimecastOffset initialCheckpoint() {
        // Every time is null, so each type's first read starts one polling interval back.
        return MimecastOffset.builder().build();
    }

    @Override
    protected MimecastOffset poll(MessageInput input, MimecastOffset checkpoint) throws Exception {
        // A fresh client is built on each poll from the current settings. The base URL feeds both
        // the management API client and the config request.
        final MimecastClient client = clientFactory.getClient(
                clientBuilder.getManagementApi(configuration.getString(CK_BASE_URL), false),
                new MimecastConfigRequest(configuration.getString(CK_BASE_URL), configuration.getString(CK_ACCESS_KEY),
                        configuration.getString(CK_SECRET_KEY), configuration.getString(CK_APP_ID), configuration.getString(CK_APP_KEY)),
                configuration.getBoolean(CK_ENABLE_RETRIES, true), input.getFailureRecorder());
        // One instant serves the whole poll: each selected type reads up to it and stores it, so
        // the next poll starts each type where this one ended.
        final DateTime now = Tools.nowUTC();
        // With a polling interval of 5, a type that has never been read covers the last 5 minutes
        // up to now.
        final DateTime firstStart = now.minusMinutes(configuration.getInt(CK_POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL_MINUTES));
        final MimecastOffset.Builder next = MimecastOffset.builder();
        // Every stored time is copied first, so in each saved offset the types that are not
        // selected, or not reached yet, keep their times.
        for (MimecastContentType type : MimecastContentType.values()) {
            setTime(next, type, timeOf(checkpoint, type));
        }
        // Only the types picked by the log types setting are read, matched by their logValue.
        for (MimecastContentType type : selected(CK_LOG_TYPES, MimecastContentType.values(), MimecastContentType::logValue)) {
            final DateTime last = timeOf(checkpoint, type);
            final DateTime start = last == null ? firstStart : last;
            // If this throws, the type's time is not moved and the exception leaves poll; offsets
            // already saved for earlier types stay saved.
            client.fetchLogs(start, now, type, input::processRawMessage);
            setTime(next, type, now);
            // Saving after each type, rather than once at the end, keeps a type's progress when a
            // later type fails.
            saveCheckpoint(input, next.build());
        }
        // Holds the same times as the last offset saved; with no type selected nothing is saved
        // and the stored times come back unchanged.
        return next.build();
    }

    /**
     * Maps a log type to its checkpoint field. The switch expression has no default, so a new
     * MimecastContentType constant will not compile until it is added here.
     */
    static DateTime timeOf(MimecastOffset c, MimecastContentType type) {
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

    /**
     * Must list the same constants as timeOf. Unlike the switch expression there, this switch
     * statement compiles without a case for every constant, and a constant left out would get no
     * time set.
     */
    private static void setTime(MimecastOffset.Builder b, MimecastContentType type, DateTime time) {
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
    public interface Factory extends Transport.Factory<MimecastTransport> {
        @Override
        MimecastTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // Appends the Mimecast fields to the polling fields from pollingRequest; the secret
            // key and the application key are shown as password fields.
            return pollingRequest(
                    new TextField(CK_BASE_URL, "Base URL", "", "The Mimecast API base URL of the account region."),
                    new TextField(CK_ACCESS_KEY, "Access key", "", "Access key of the API application user."),
                    new TextField(CK_SECRET_KEY, "Secret key", "", "Secret key of the API application user.", ConfigurationField.Optional.NOT_OPTIONAL, TextField.Attribute.IS_PASSWORD),
                    new TextField(CK_APP_ID, "Application ID", "", "ID of the API application."),
                    new TextField(CK_APP_KEY, "Application key", "", "Key of the API application.", ConfigurationField.Optional.NOT_OPTIONAL, TextField.Attribute.IS_PASSWORD),

                    new TextField(CK_LOG_TYPES, "Log types", "", "Comma-separated log types to read."));
        }
    }
}
