/*
 * Polls an F5 BIG-IP management API and feeds each log record to the input. Each poll builds a
 * client from the saved settings and copies every log type's stored time into a fresh builder.
 * Then, for each log type named in the settings, it fetches records from that time, or from one
 * polling interval back when none is stored, up to one shared now, and replaces the time with now.
 * timeOf and setTime map each F5ContentType to its F5Offset field.
 */
package org.zennoren.enterprise.integrations.f5networks;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.zennoren.enterprise.integrations.common.PollingTransport;
import org.zennoren.enterprise.integrations.f5networks.external.F5Client;
import org.zennoren.enterprise.integrations.f5networks.external.F5ClientFactory;
import org.zennoren.enterprise.integrations.f5networks.external.model.F5ContentType;
import org.graylog2.inputs.persistence.InputStatusService;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.BooleanField;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;

/**
 * Reads each selected F5 log type from the time stored for it up to now, and stores now as that log
 * type's new time. A log type read for the first time starts one polling interval back.
 */
public class F5Transport extends PollingTransport<F5Offset> {
    /**
     * Keys under which the settings are saved and read back; renaming one stops poll from finding
     * values saved under the old key.
     */
    public static final String CK_MANAGEMENT_IP = "management_ip";
    public static final String CK_USER_NAME = "user_name";
    public static final String CK_PASSWORD = "password";
    public static final String CK_CONTENT_TYPES = "content_types";
    public static final String CK_ENABLE_RETRIES = "enable_retries";
    public static final String CK_DISABLE_TLS_CHECK = "disable_tls_check";

    private final F5ClientFactory clientFactory;

    @Inject
    public F5Transport(@Assisted Configuration configuration,
                       @Named("F5 Executor") ScheduledExecutorService executor,
                       InputStatusService inputStatusService,
                       F5ClientFactory clientFactory) {
        super(configuration, executor, inputStatusService, F5Offset.class);
        this.clientFactory = clientFactory;
    }

    @Override
    protected F5Offset initialCheckpoint() {
        return F5Offset.builder().build();
    }

    @Override
    protected F5Offset poll(MessageInput input, F5Offset checkpoint) throws Exception {
        // A client is requested anew on each poll from the saved settings; retries default to on
        // when their key is absent.
        final F5Client client = clientFactory.getClient(configuration.getString(CK_MANAGEMENT_IP),
                configuration.getString(CK_USER_NAME), configuration.getString(CK_PASSWORD),
                configuration.getBoolean(CK_ENABLE_RETRIES, true), configuration.getBoolean(CK_DISABLE_TLS_CHECK));
        // now is read once: it ends every fetch window of this poll and becomes every read type's
        // new time, so the next poll begins where this one stopped. Example: with a 5-minute
        // interval and now at 10:00, a type with no stored time is read from 09:55 to 10:00, and
        // its next read starts at 10:00.
        final DateTime now = Tools.nowUTC();
        final DateTime firstStart = now.minusMinutes(configuration.getInt(CK_POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL_MINUTES));
        final F5Offset.Builder next = F5Offset.builder();
        // Copying every type first keeps the times of types not selected now, so a type dropped
        // from the settings and later added back resumes from its old time, not one interval back.
        for (F5ContentType type : F5ContentType.values()) {
            setTime(next, type, timeOf(checkpoint, type));
        }
        for (F5ContentType type : contentTypes(configuration)) {
            final DateTime last = timeOf(checkpoint, type);
            // If fetching or forwarding throws, the exception leaves poll and next is never
            // returned.
            final F5Client.FetchResult result = client.fetchLogs(last == null ? firstStart : last, now, type);
            for (String record : result.records()) {
                input.processRawMessage(new RawMessage(record.getBytes(StandardCharsets.UTF_8)));
            }
            // The time moves only after all of this type's records were handed to the input.
            setTime(next, type, now);
        }
        return next.build();
    }

    /** The log types named in the configuration, as their API strings, comma-separated. */
    static List<F5ContentType> contentTypes(Configuration configuration) {
        final String value = configuration.getString(CK_CONTENT_TYPES, "");
        return Arrays.stream(F5ContentType.values())
                .filter(type -> Arrays.stream(value.split(",")).map(String::trim).anyMatch(type.apiString()::equalsIgnoreCase))
                .toList();
    }

    static DateTime timeOf(F5Offset offset, F5ContentType type) {
        // This is a switch expression over the enum, so a new F5ContentType fails to compile here
        // until it gets a case. setTime has no such check and would silently skip the new type.
        return switch (type) {
            case LTM -> offset.ltmTime();
            case GTM -> offset.gtmTime();
            case DAEMON -> offset.daemonTime();
            case KERNEL -> offset.kernelTime();
            case MAIL -> offset.mailTime();
            case MESSAGES -> offset.messagesTime();
            case SECURITY -> offset.securityTime();
            case USER -> offset.userTime();
            case AUDIT -> offset.auditTime();
            case TMM -> offset.tmmTime();
            case WEBUI -> offset.webuiTime();
        };
    }

    private static void setTime(F5Offset.Builder builder, F5ContentType type, DateTime time) {
        switch (type) {
            case LTM -> builder.ltmTime(time);
            case GTM -> builder.gtmTime(time);
            case DAEMON -> builder.daemonTime(time);
            case KERNEL -> builder.kernelTime(time);
            case MAIL -> builder.mailTime(time);
            case MESSAGES -> builder.messagesTime(time);
            case SECURITY -> builder.securityTime(time);
            case USER -> builder.userTime(time);
            case AUDIT -> builder.auditTime(time);
            case TMM -> builder.tmmTime(time);
            case WEBUI -> builder.webuiTime(time);
        }
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<F5Transport> {
        @Override
        F5Transport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // Adds the F5 fields to those pollingRequest supplies. The log-types text is parsed by
            // contentTypes, and retries default to on here, as in poll.
            return pollingRequest(
                    new TextField(CK_MANAGEMENT_IP, "Management IP", "", "Host name or IP of the BIG-IP management API."),
                    new TextField(CK_USER_NAME, "User name", "", "User of the management API."),
                    new TextField(CK_PASSWORD, "Password", "", "Password of that user.", ConfigurationField.Optional.NOT_OPTIONAL, TextField.Attribute.IS_PASSWORD),
                    new TextField(CK_CONTENT_TYPES, "Log types", "", "Comma-separated log types to read, e.g. ltm,gtm."),
                    new BooleanField(CK_ENABLE_RETRIES, "Retry failed requests", true, "Retry failed API requests."),
                    new BooleanField(CK_DISABLE_TLS_CHECK, "Skip TLS certificate check", false, "Accept any certificate of the management API."));
        }
    }
}
