/*
 * Reads every setting of a forwarder output once, at construction, from its Configuration. Each
 * value falls back to a default when its key is absent. Sizes and durations are parsed from text
 * such as "100mb" or "1h", after trimming, and the durations are converted to Joda durations. A
 * blank or missing hostname, or a size or duration that fails to parse, stops construction with an
 * IllegalArgumentException whose message is the key.
 */
package org.zennoren.enterprise.integrations.outputs.forwarder;

import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.util.Size;

import org.graylog2.plugin.configuration.Configuration;

/**
 * The settings of a forwarder output, read from its configuration with the defaults of its
 * configuration form. A value that can't be read throws IllegalArgumentException naming the key.
 */
public class OutputConfiguration {
    private final String hostname;
    private final int port;
    private final boolean enableCompression;
    private final Size segmentSize;
    /**
     * Joda durations are stored, converted from the jadconfig parse results.
     */
    private final org.joda.time.Duration segmentAge;
    private final Size retentionSize;
    private final org.joda.time.Duration retentionAge;
    /**
     * Read as an int from the configuration but stored and returned as a long.
     */
    private final long flushInterval;
    private final org.joda.time.Duration flushAge;
    private final int bufferSize;
    private final int numberOfHandlers;
    private final int requestTimeout;
    private final int maxReadBatchSize;
    private final String tlsTrustCertChain;
    private final boolean enableTls;
    private final boolean disableMultiHop;

    public OutputConfiguration(Configuration configuration) {
        this.hostname = configuration.getString("hostname");
        // Whitespace-only counts as missing, so "  " is rejected here rather than later at
        // connection time.
        if (hostname == null || hostname.isBlank()) {
            throw new IllegalArgumentException("hostname");
        }
        // Port 13301 is used when the key is absent.
        this.port = configuration.getInt("port", 13301);
        this.enableCompression = configuration.getBoolean("enable_compression", false);
        this.segmentSize = size(configuration, "message_journal_segment_size", "100mb");
        this.segmentAge = duration(configuration, "message_journal_segment_age", "1h");
        // the key as the configuration form writes it
        this.retentionSize = size(configuration, "message_journal_max_size ", "5gb");
        this.retentionAge = duration(configuration, "message_journal_max_age", "12h");
        this.flushInterval = configuration.getInt("message_journal_flush_interval", 1_000_000);
        this.flushAge = duration(configuration, "message_journal_flush_age", "1m");
        this.bufferSize = configuration.getInt("buffer_size", 1024);
        // The number of handlers is read from the "encoders" key.
        this.numberOfHandlers = configuration.getInt("encoders", 3);
        this.requestTimeout = configuration.getInt("request_timeout", 10_000);
        this.maxReadBatchSize = configuration.getInt("message_journal_max_read_batch_size", 500);
        // An empty string, not null, means no trust chain was given.
        this.tlsTrustCertChain = configuration.getString("tls_trust_cert_chain", "");
        this.enableTls = configuration.getBoolean("enable_tls", false);
        this.disableMultiHop = configuration.getBoolean("disable_multi_hop", false);
    }

    /**
     * A missing key parses the default: with no value, "100mb" is trimmed and parsed by
     * Size.parse.
     */
    private static Size size(Configuration configuration, String key, String defaultValue) {
        try {
            return Size.parse(configuration.getString(key, defaultValue).trim());
        } catch (RuntimeException e) {
            // Any RuntimeException from reading or parsing is rewrapped so the caller only sees
            // IllegalArgumentException, with the key as the message and the parse error as the
            // cause.
            throw new IllegalArgumentException(key, e);
        }
    }

    private static org.joda.time.Duration duration(Configuration configuration, String key, String defaultValue) {
        try {
            // Parsed by jadconfig, then converted through milliseconds. For example " 1h " trims
            // to "1h", which gives 3,600,000 ms.
            return org.joda.time.Duration.millis(Duration.parse(configuration.getString(key, defaultValue).trim()).toMilliseconds());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public boolean getEnableCompression() {
        return enableCompression;
    }

    public Size getSegmentSize() {
        return segmentSize;
    }

    public org.joda.time.Duration getSegmentAge() {
        return segmentAge;
    }

    public Size getRetentionSize() {
        return retentionSize;
    }

    public org.joda.time.Duration getRetentionAge() {
        return retentionAge;
    }

    public long getFlushInterval() {
        return flushInterval;
    }

    public org.joda.time.Duration getFlushAge() {
        return flushAge;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getNumberOfHandlers() {
        return numberOfHandlers;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public int getMaxReadBatchSize() {
        return maxReadBatchSize;
    }

    public String getTlsTrustCertChain() {
        return tlsTrustCertChain;
    }

    public boolean getEnableTls() {
        return enableTls;
    }

    public boolean getDisableMultiHop() {
        return disableMultiHop;
    }
}
