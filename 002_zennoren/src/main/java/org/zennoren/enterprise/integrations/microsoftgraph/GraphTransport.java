/*
 * Polls the selected Microsoft Graph logs for one input, keeping a separate start time per log in
 * GraphCheckpoints. Each poll builds a client from the configured URLs and credentials and copies
 * every stored time into a new checkpoint. Then, for each selected log type, it fetches records
 * from that type's stored time, or one polling interval before now when none is stored, up to now;
 * it emits each record as raw JSON, sets the type's time to now and saves the checkpoint before
 * moving on. timeOf and setTime map each GraphContentType to its checkpoint field.
 */
package org.zennoren.enterprise.integrations.microsoftgraph;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import org.zennoren.enterprise.integrations.microsoftgraph.external.GraphClient;
import org.zennoren.enterprise.integrations.microsoftgraph.external.GraphClientFactory;
import org.zennoren.enterprise.integrations.microsoftgraph.external.model.GraphContentType;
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
 * Reads each selected Microsoft Graph log from the time stored for it up to now, and stores now as its new time.
 */
public class GraphTransport extends PollingTransport<GraphCheckpoints> {
    /**
     * Configuration keys; tenant, client, secret and the two URLs match the JSON keys of
     * GraphResource.CredentialsRequest.
     */
    public static final String CK_TENANT_ID = "tenant_id";
    public static final String CK_CLIENT_ID = "client_id";
    public static final String CK_CLIENT_SECRET = "client_secret";
    public static final String CK_GRAPH_URL = "graph_url";
    public static final String CK_LOGIN_URL = "login_url";
    public static final String CK_LOG_TYPES = "log_types";

    private final GraphClientFactory clientFactory;

    @Inject
    public GraphTransport(@Assisted Configuration configuration,
                 InputStatusService inputStatusService,
                 GraphClientFactory clientFactory) {
        super(configuration, "microsoft-graph", inputStatusService, GraphCheckpoints.class);
        this.clientFactory = clientFactory;
    }

    @Override
    protected GraphCheckpoints initialCheckpoint() {
        // Every time starts null, so each log's first read starts one polling interval before that
        // poll.
        return GraphCheckpoints.builder().build();
    }

    @Override
    protected GraphCheckpoints poll(MessageInput input, GraphCheckpoints checkpoint) throws Exception {
        // A new client is built on each poll, so changed settings take effect on the next poll.
        final GraphClient client = clientFactory.getClient(configuration.getString(CK_GRAPH_URL), configuration.getString(CK_LOGIN_URL),
                configuration.getString(CK_TENANT_ID), configuration.getString(CK_CLIENT_ID), configuration.getString(CK_CLIENT_SECRET));
        // One now per poll serves as the end of every fetch and as every new stored time, so the
        // next window of each log starts where this one ended.
        final DateTime now = Tools.nowUTC();
        // With a 5-minute interval and a poll at 12:00 UTC, a log with no stored time is read from
        // 11:55 to 12:00.
        final DateTime firstStart = now.minusMinutes(configuration.getInt(CK_POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL_MINUTES));
        final GraphCheckpoints.Builder next = GraphCheckpoints.builder();
        // Copies every type, selected or not, so the stored time of a log that is later unselected
        // survives and is reused if it is selected again.
        for (GraphContentType type : GraphContentType.values()) {
            setTime(next, type, timeOf(checkpoint, type));
        }
        // Only the types that selected picks from log_types are fetched, matched through logValue;
        // with none selected nothing is fetched and the copied checkpoint is returned.
        for (GraphContentType type : selected(CK_LOG_TYPES, GraphContentType.values(), GraphContentType::logValue)) {
            final DateTime last = timeOf(checkpoint, type);
            final DateTime start = last == null ? firstStart : last;
            // Records are emitted as they are iterated, before the type's time is moved on.
            for (com.fasterxml.jackson.databind.JsonNode record : client.fetch(type, start, now)) {
                emit(input, record.toString());
            }
            // Advances only the type just read; types not selected keep their copied time.
            setTime(next, type, now);
            // Saves after each type, so an exception while fetching a later type leaves the
            // earlier types' new times in the saved checkpoint.
            saveCheckpoint(input, next.build());
        }
        return next.build();
    }

    /**
     * Returns null for a log that has not been read. A new GraphContentType needs a checkpoint
     * field and a case both here and in setTime; this switch expression will not compile without
     * the case, while setTime's switch statement would skip it without error.
     */
    static DateTime timeOf(GraphCheckpoints c, GraphContentType type) {
        return switch (type) {
            case SIGN_INS -> c.signInsTime();
            case DIRECTORY_AUDITS -> c.directoryAuditsTime();
            case SECURITY_ALERTS -> c.securityAlertsTime();
        };
    }

    /**
     * Writes one type's time into the builder and leaves the other fields as they are.
     */
    private static void setTime(GraphCheckpoints.Builder b, GraphContentType type, DateTime time) {
        switch (type) {
            case SIGN_INS -> b.signInsTime(time);
            case DIRECTORY_AUDITS -> b.directoryAuditsTime(time);
            case SECURITY_ALERTS -> b.securityAlertsTime(time);
        }
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<GraphTransport> {
        @Override
        GraphTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // Tenant, client and secret feed every client built in poll; graph_url and login_url
            // are marked optional; log_types takes the comma-separated values that
            // GraphResource.contentTypes lists as value.
            return pollingRequest(
                    new TextField(CK_TENANT_ID, "Tenant ID", "", "The Azure tenant."),
                    new TextField(CK_CLIENT_ID, "Client ID", "", "The application (client) ID."),
                    new TextField(CK_CLIENT_SECRET, "Client secret", "", "The application secret.", ConfigurationField.Optional.NOT_OPTIONAL, TextField.Attribute.IS_PASSWORD),
                    new TextField(CK_GRAPH_URL, "Graph URL", "", "Graph URL; https://graph.microsoft.com when empty.", ConfigurationField.Optional.OPTIONAL),
                    new TextField(CK_LOGIN_URL, "Sign-in URL", "", "Sign-in URL; https://login.microsoftonline.com/ when empty.", ConfigurationField.Optional.OPTIONAL),

                    new TextField(CK_LOG_TYPES, "Log types", "", "Comma-separated log types to read."));
        }
    }
}
