/*
 * Reads the six journal settings of an output from its plugin configuration and converts the
 * megabyte, minute, hour and second counts into Size and Duration values. It also describes the
 * same six keys as optional, positive number fields for the output's settings form.
 * fromConfiguration and configurationFields use the same defaults, so a field left blank behaves
 * like the default shown in the form. Instances are immutable, and the private constructor leaves
 * fromConfiguration as the only way to build one.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.journal;

import com.github.joschi.jadconfig.util.Size;

import java.util.List;

import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.joda.time.Duration;

/** The journal settings of a journaled output, from its configuration. */
public class JournalConfiguration {
    /**
     * Configuration keys; each key names its unit, and fromConfiguration applies that unit when it
     * converts the value.
     */
    public static final String CK_SEGMENT_SIZE_MB = "journal_segment_size_mb";
    public static final String CK_SEGMENT_AGE_MINUTES = "journal_segment_age_minutes";
    public static final String CK_RETENTION_SIZE_MB = "journal_retention_size_mb";
    public static final String CK_RETENTION_AGE_HOURS = "journal_retention_age_hours";
    public static final String CK_FLUSH_INTERVAL = "journal_flush_interval";
    public static final String CK_FLUSH_AGE_SECONDS = "journal_flush_age_seconds";

    private final Size segmentSize;
    private final Duration segmentAge;
    private final Size retentionSize;
    private final Duration retentionAge;
    /**
     * A count of messages, not a time span, unlike flushAge.
     */
    private final long flushInterval;
    private final Duration flushAge;

    private JournalConfiguration(Size segmentSize, Duration segmentAge, Size retentionSize, Duration retentionAge,
                                 long flushInterval, Duration flushAge) {
        this.segmentSize = segmentSize;
        this.segmentAge = segmentAge;
        this.retentionSize = retentionSize;
        this.retentionAge = retentionAge;
        this.flushInterval = flushInterval;
        this.flushAge = flushAge;
    }

    public static JournalConfiguration fromConfiguration(Configuration configuration) {
        // A missing key falls back to its default; for example, no retention age gives
        // Duration.standardHours(12), and a retention size of 2048 gives Size.megabytes(2048).
        // Every value is read with getInt, so it is limited to the int range before conversion.
        return new JournalConfiguration(
                Size.megabytes(configuration.getInt(CK_SEGMENT_SIZE_MB, 100)),
                Duration.standardMinutes(configuration.getInt(CK_SEGMENT_AGE_MINUTES, 60)),
                Size.megabytes(configuration.getInt(CK_RETENTION_SIZE_MB, 1024)),
                Duration.standardHours(configuration.getInt(CK_RETENTION_AGE_HOURS, 12)),
                configuration.getInt(CK_FLUSH_INTERVAL, 1_000_000),
                Duration.standardSeconds(configuration.getInt(CK_FLUSH_AGE_SECONDS, 60)));
    }

    public static List<ConfigurationField> configurationFields() {
        // The fields appear in the form in this order. Their defaults must stay equal to those in
        // fromConfiguration, or a blank field would behave differently from what the form shows.
        return List.of(
                new NumberField(CK_SEGMENT_SIZE_MB, "Journal segment size (MB)", 100, "Size of one journal segment",
                        ConfigurationField.Optional.OPTIONAL, NumberField.Attribute.ONLY_POSITIVE),
                new NumberField(CK_SEGMENT_AGE_MINUTES, "Journal segment age (minutes)", 60, "Age after which a segment is rolled",
                        ConfigurationField.Optional.OPTIONAL, NumberField.Attribute.ONLY_POSITIVE),
                new NumberField(CK_RETENTION_SIZE_MB, "Journal maximum size (MB)", 1024, "Size the journal may grow to",
                        ConfigurationField.Optional.OPTIONAL, NumberField.Attribute.ONLY_POSITIVE),
                new NumberField(CK_RETENTION_AGE_HOURS, "Journal maximum age (hours)", 12, "Age after which unsent messages are dropped",
                        ConfigurationField.Optional.OPTIONAL, NumberField.Attribute.ONLY_POSITIVE),
                new NumberField(CK_FLUSH_INTERVAL, "Journal flush interval (messages)", 1_000_000, "Messages written before a flush",
                        ConfigurationField.Optional.OPTIONAL, NumberField.Attribute.ONLY_POSITIVE),
                new NumberField(CK_FLUSH_AGE_SECONDS, "Journal flush age (seconds)", 60, "Time after which the journal is flushed",
                        ConfigurationField.Optional.OPTIONAL, NumberField.Attribute.ONLY_POSITIVE));
    }

    public Size getSegmentSize() {
        return segmentSize;
    }

    public Duration getSegmentAge() {
        return segmentAge;
    }

    public Size getRetentionSize() {
        return retentionSize;
    }

    public Duration getRetentionAge() {
        return retentionAge;
    }

    public long getFlushInterval() {
        return flushInterval;
    }

    public Duration getFlushAge() {
        return flushAge;
    }
}
