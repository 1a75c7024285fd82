/*
 * Transport that runs two scheduled jobs on its own pool of two threads named symantec-ses-N: the
 * stream reader, only when a stream ID is set, and the incidents poller. launch builds one client
 * from the URL and token and shares it between both jobs. stop raises the reader's flag before
 * interrupting the pool, and it tolerates a call before launch because it checks both fields for
 * null.
 */
package org.zennoren.enterprise.integrations.symantecses;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.zennoren.enterprise.integrations.symantecses.external.SymantecSESClient;
import org.zennoren.enterprise.integrations.symantecses.external.SymantecSESClientFactory;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.transports.Transport;

/**
 * Reads the event export stream (when a stream is configured) and polls the incidents, each on
 * its own thread.
 */
public class SymantecSESTransport implements Transport {
    public static final String CK_BASE_URL = "api_base_url";
    public static final String CK_OAUTH_TOKEN = "oauth_token";
    public static final String CK_STREAM_ID = "stream_id";
    public static final String CK_POLLING_INTERVAL = "polling_interval";

    private final Configuration configuration;
    private final SymantecSESClientFactory clientFactory;
    private final EventStreamReader.Factory readerFactory;
    private final SymantecSESPollerTask.Factory pollerFactory;
    /**
     * Set by launch and null until then.
     */
    private ScheduledExecutorService executor;
    /**
     * Stays null when no stream ID is configured.
     */
    private EventStreamReader reader;

    @Inject
    public SymantecSESTransport(@Assisted Configuration configuration,
                                SymantecSESClientFactory clientFactory,
                                EventStreamReader.Factory readerFactory,
                                SymantecSESPollerTask.Factory pollerFactory) {
        this.configuration = configuration;
        this.clientFactory = clientFactory;
        this.readerFactory = readerFactory;
        this.pollerFactory = pollerFactory;
    }

    @Override
    public void launch(MessageInput input) {
        final SymantecSESClient client = clientFactory.getClient(configuration.getString(CK_BASE_URL), configuration.getString(CK_OAUTH_TOKEN));
        // Two threads let the reader block on the open stream while the poller still runs on time.
        executor = java.util.concurrent.Executors.newScheduledThreadPool(2,
                new com.google.common.util.concurrent.ThreadFactoryBuilder().setNameFormat("symantec-ses-%d").build());
        if (configuration.stringIsSet(CK_STREAM_ID)) {
            reader = readerFactory.create(input, client, configuration.getString(CK_STREAM_ID));
            // With a fixed delay, the next run starts 10 seconds after the previous one ends. A
            // reader whose stream closes or fails therefore reconnects 10 seconds later, and two
            // reads never overlap.
            executor.scheduleWithFixedDelay(reader, 0, 10, TimeUnit.SECONDS);
        }
        // The interval defaults to 5 when unset and is raised to at least 1, so 0 or -3 polls
        // every minute. The first poll runs at once.
        executor.scheduleWithFixedDelay(pollerFactory.create(input, client), 0,
                Math.max(1, configuration.getInt(CK_POLLING_INTERVAL, 5)), TimeUnit.MINUTES);
    }

    @Override
    public void stop() {
        if (reader != null) {
            // Set before shutdownNow, so the read loop also stops between lines even where the
            // interrupt does not end a read.
            reader.setShutdownRequested();
        }
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<SymantecSESTransport> {
        @Override
        SymantecSESTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest request = new ConfigurationRequest();
            // Required and shown as a password field; the client sends it as the Basic credential
            // of the token request.
            request.addField(new TextField(CK_OAUTH_TOKEN, "OAuth client token", "", "The client's Base64 OAuth token.",
                    ConfigurationField.Optional.NOT_OPTIONAL, TextField.Attribute.IS_PASSWORD));
            // When left empty, the client factory uses its default public URL.
            request.addField(new TextField(CK_BASE_URL, "API URL", "", "API URL; the public one when empty.", ConfigurationField.Optional.OPTIONAL));
            request.addField(new TextField(CK_STREAM_ID, "Event stream ID", "", "ID of the event export stream; no stream when empty.", ConfigurationField.Optional.OPTIONAL));
            request.addField(new NumberField(CK_POLLING_INTERVAL, "Incident polling interval (minutes)", 5, "How often to read new incidents.", ConfigurationField.Optional.OPTIONAL));
            return request;
        }
    }
}
