/*
 * Turns one journaled raw message into a log message describing a detected anomaly, or returns
 * null when it cannot. Decoding takes two JSON passes. The outer envelope is read into
 * JournaledAnomalyMessage, then its payload is read as AnomalyPayloadV1, but only for version 1.
 * The message timestamp is the midpoint of the anomaly's data window, and confidence, score and
 * grade are rounded to two decimals. Feature values and entity name/value pairs become extra
 * fields. The nested Factory and Config let the input framework create the codec, and Config asks
 * for no settings.
 */
package org.zennoren.plugins.securityapp.anomaly.retrieval.codec;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.anomaly.model.AnomalySource;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.inputs.codecs.CodecAggregator;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnomalyCodec implements Codec {
    public static final String NAME = "OpenSearchAnomaly";

    private static final Logger LOG = LoggerFactory.getLogger(AnomalyCodec.class);

    public static final String DEFAULT_ENTITY_VALUE = "none";
    public static final String DEFAULT_SOURCE = "graylog_anomaly";
    public static final String FIELD_PREFIX = "anomaly_";

    private final Configuration configuration;
    private final ObjectMapper objectMapper;

    @AssistedInject
    public AnomalyCodec(@Assisted Configuration configuration, ObjectMapper objectMapper) {
        this.configuration = configuration;
        this.objectMapper = objectMapper;
    }

    @Nullable
    @Override
    public Message decode(@Nonnull RawMessage rawMessage) {

        JournaledAnomalyMessage journaledAnomalyMessage;
        try {
            // First pass reads the envelope. A parse failure is logged and null is returned, so
            // the raw message produces no log message.
            journaledAnomalyMessage = objectMapper.readValue(rawMessage.getPayload(), JournaledAnomalyMessage.class);
        } catch (IOException e) {
            LOG.error("Failed to decode journaled anomaly message.", e);
            return null;
        }

        // Only version 1 is understood. Any other version is logged as an error and yields null.
        if (journaledAnomalyMessage.version() == 1) {

            AnomalyPayloadV1 anomalyMessage;
            try {
                // Second pass reads the inner payload as the version 1 shape. It fails the same
                // way as the envelope pass.
                anomalyMessage = objectMapper.readValue(journaledAnomalyMessage.payload(), AnomalyPayloadV1.class);
            } catch (IOException e) {
                LOG.error("Failed to decode journaled anomaly message.", e);
                return null;
            }

            final AnomalySource anomalySource = anomalyMessage.anomalySource();
            // For example, a data window from 10:00 to 10:10 gives a message timestamp of 10:05.
            final DateTime timestamp = computeAnomalyStartTime(anomalyMessage.anomalySource().dataStartTime(), anomalyMessage.anomalySource().dataEndTime());
            final Message message = new Message(buildMessageString(anomalyMessage), DEFAULT_SOURCE, timestamp);

            message.addField(FIELD_PREFIX + "confidence", round(anomalySource.confidence()));
            message.addField(FIELD_PREFIX + "data_start_time", anomalySource.dataStartTime());
            message.addField(FIELD_PREFIX + "data_end_time", anomalySource.dataEndTime());
            message.addField(FIELD_PREFIX + "detector_id", anomalyMessage.detectorId());
            message.addField(FIELD_PREFIX + "detector_name", anomalyMessage.detectorName());
            message.addField(FIELD_PREFIX + "execution_start_time", anomalySource.executionStartTime());
            message.addField(FIELD_PREFIX + "execution_end_time", anomalySource.executionEndTime());
            message.addField(FIELD_PREFIX + "score", round(anomalySource.anomalyScore()));
            message.addField(FIELD_PREFIX + "grade", round(anomalySource.anomalyGrade()));
            // Each feature becomes its own field, named with the prefix followed by the feature
            // name.
            anomalySource.featureData().forEach(data -> message.addField(FIELD_PREFIX + data.featureName(), data.data()));
            message.addField("event_source_product", DEFAULT_SOURCE);
            // Entity fields use the entity names as they are, with no prefix.
            anomalyMessage.anomalySource().entity().forEach(i -> message.addField(i.name(), i.value()));

            LOG.trace("Message decoding complete.");

            return message;
        } else {
            LOG.error("Unsupported Anomaly version [{}].", journaledAnomalyMessage.version());
            return null;
        }

    }

    /**
     * Goes through Double.toString so BigDecimal rounds the shortest decimal text rather than the
     * exact binary value. For example, 1.005 becomes 1.01, whereas new BigDecimal(1.005) holds
     * 1.00499… and would round to 1.0. NaN or infinite input makes the BigDecimal constructor
     * throw NumberFormatException.
     */
    protected double round(double unrounded) {
        return new BigDecimal(Double.toString(unrounded)).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Equal start and end give a zero duration, so the start is returned. Duration.dividedBy
     * truncates milliseconds, so a 1 ms window also returns the start.
     */
    protected static DateTime computeAnomalyStartTime(DateTime dataStartTime, DateTime dataEndTime) {
        if (dataStartTime.compareTo(dataEndTime) > 0) {
            // Start lies after end, so there is no interval to take the middle of.
            return dataStartTime;
        } else {
            // Midpoint of the data interval.
            return dataStartTime.plus(new Duration(dataStartTime.toInstant(), dataEndTime.toInstant()).dividedBy(2));
        }
    }

    /**
     * Builds the headline from the first entity's value only, or "none" when there are no
     * entities. For example: "[cpu-detector] Anomaly - host-a - 0.87".
     */
    private String buildMessageString(AnomalyPayloadV1 anomalyMessage) {
        String entityValue = DEFAULT_ENTITY_VALUE;

        Iterator<AnomalySource.Entity> iter = anomalyMessage.anomalySource().entity().iterator();
        if (iter.hasNext()) {
            entityValue = iter.next().value().toString();
        }
        return String.format("[%s] Anomaly - %s - %s",
                anomalyMessage.detectorName(),
                entityValue,
                round(anomalyMessage.anomalySource().anomalyGrade()));
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Nullable
    @Override
    public CodecAggregator getAggregator() {
        // With no aggregator, each raw message is decoded on its own.
        return null;
    }

    @Nonnull
    @Override
    public Configuration getConfiguration() {
        return this.configuration;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<AnomalyCodec> {
        @Override
        AnomalyCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Codec.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // An empty request means the input shows no codec-specific settings.
            return new ConfigurationRequest();
        }

        @Override
        public void overrideDefaultValues(@Nonnull ConfigurationRequest cr) {
        }
    }
}
