/*
 * Turns raw F5 log lines into Graylog messages by matching Grok patterns against the text. decode
 * reads the payload as a string. constructMessage takes the leading word as the log type, and
 * extractFields picks one of two patterns for that type and returns its named captures. Those
 * captures supply the summary, source, timestamp and added fields. One GrokCompiler, loaded with
 * default patterns in the constructor, serves every compile call. The store_full_message option,
 * offered through Config, decides whether the raw payload is also kept.
 */
package org.zennoren.enterprise.integrations.f5networks;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.inject.assistedinject.Assisted;

import io.krakens.grok.api.Grok;
import io.krakens.grok.api.GrokCompiler;
import io.krakens.grok.api.Match;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.zennoren.enterprise.integrations.f5networks.external.model.F5ContentType;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.BooleanField;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.codecs.AbstractCodec;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class F5Codec extends AbstractCodec {
    private static final Logger LOG = LoggerFactory.getLogger(F5Codec.class);
    /**
     * Configuration key read in constructMessage; the form offers it with a default of true.
     */
    public static final String CK_STORE_FULL_MESSAGE = "store_full_message";
    public static final String NAME = "F5Codec";
    private static final String OPEN_DELIMITER = ": [";
    private static final String CLOSE_DELIMITER = "] ";

    /**
     * Shared by every compile call; each decode compiles its patterns again from this compiler.
     */
    private final GrokCompiler grokCompiler = GrokCompiler.newInstance();

    @Inject
    protected F5Codec(@Assisted Configuration configuration) {
        super(configuration);
        // Must run before any compile, since the patterns refer to WORD, TIMESTAMP_ISO8601,
        // HOSTNAME, DATA and GREEDYDATA from the default set.
        grokCompiler.registerDefaultPatterns();
    }

    @Nullable
    @Override
    public Message decode(@Nonnull RawMessage rawMessage) {
        try {
            LOG.trace("Attempting to decode F5 log events.");
            // The payload is decoded with the configured charset, as is full_message below.
            final String node = new String(rawMessage.getPayload(), charset);
            return constructMessage(rawMessage, node);
        } catch (IOException e) {
            // JsonProcessingException from constructMessage is an IOException, so it is rethrown
            // here unchecked and decode does not return null for it.
            throw new RuntimeException("Could not deserialize F5 log event.", e);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<F5Codec> {
        @Override
        F5Codec create(Configuration configuration);

        @Override
        F5Codec.Config getConfig();
    }

    @ConfigClass
    public static class Config extends AbstractCodec.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest r = new ConfigurationRequest();
            r.addField(new BooleanField(
                    CK_STORE_FULL_MESSAGE,
                    "Store full message?",
                    true,
                    "Store the full original F5 message as full_message?"));
            return r;
        }
    }

    private Message constructMessage(RawMessage rawMessage, String node)
            throws JsonProcessingException {
        // Captures only the first word of the line, the token ahead of the timestamp, to choose a
        // pattern.
        final String logType = grokCompiler
                .compile("%{WORD:logType}").match(node).capture().get("logType").toString();
        final Map<String, Object> eventCapture = extractFields(node, logType);
        final String summaryText = getSummaryText(eventCapture);
        // The text matched by TIMESTAMP_ISO8601 is later parsed by DateTime.parse, so it must be a
        // valid ISO 8601 value.
        final String creationTime = eventCapture.get("timestamp").toString();
        final String source;

        // USER lines take their source from logType, because their service group is optional. All
        // other lines take the captured service, or logType when no service is captured.
        if (logType.equals(F5ContentType.USER.apiString())) {
            source = eventCapture.get("logType").toString();
        } else {
            final Object service = eventCapture.get("service");
            source = service != null ? service.toString() : eventCapture.get("logType").toString();
        }

        final Message message = new Message(summaryText, source, DateTime.parse(creationTime));
        parseFields(eventCapture, message);
        // Takes the input id from the first source node, so the raw message needs at least one.
        message.setSourceInputId(rawMessage.getSourceNodes().get(0).inputId);
        if (configuration.getBoolean(CK_STORE_FULL_MESSAGE)) {
            // Decodes the payload again with the same charset as decode, so full_message matches
            // the parsed text.
            message.addField("full_message", new String(rawMessage.getPayload(), charset));
        }
        return message;
    }


    /**
     * Level "err" under type T gives "F5 log events: T: [err] " with a trailing space; a missing
     * capture is concatenated as "null".
     */
    private String getSummaryText(Map<String, Object> logList) {
        return "F5 log events: " + logList.get("logType")
                + OPEN_DELIMITER + logList.get("logLevel") + CLOSE_DELIMITER;
    }

    /**
     * Capture names map to message field names here; a pattern capture that is absent is passed on
     * as null.
     */
    private void parseFields(Map<String, Object> log, Message message) {
        message.addField("HOST_NAME", log.get("host"));
        message.addField("LOG_LEVEL", log.get("logLevel"));
        message.addField("SERVICE", log.get("service"));
        message.addField("event_action", log.get("event"));
    }

    private Map<String, Object> extractFields(String logNode, String logType) {
        final Grok pattern;
        if (logType.equals(F5ContentType.USER.apiString())) {
            // USER lines may wrap the level in a backslash and quote, may omit host and service,
            // and may end the service with ":", "=" or "=>"; everything after goes to event.
            pattern = grokCompiler.compile("%{WORD:logType} %{TIMESTAMP_ISO8601:timestamp} " +
                    "(\\\\)?(\\\")?(%{WORD:logLevel})?(\\\\)?(\\\")? " +
                    "(%{WORD:host})? (%{DATA:service})?(:)?(=>?)? %{GREEDYDATA:event}");
        } else {
            // The level may come before the host, or after it following an optional " : ". A
            // service is a run of non-space characters directly followed by a colon.
            pattern = grokCompiler.compile("%{WORD:logType} %{TIMESTAMP_ISO8601:timestamp} " +
                    "(%{WORD:logLevel})? %{HOSTNAME:host}( : )?%{WORD:logLevel}? " +
                    "((?<service>[^ ]+):)?" +
                    "%{GREEDYDATA:event}");
        }
        final Match matcher = pattern.match(logNode);
        return matcher.capture();
    }
}
