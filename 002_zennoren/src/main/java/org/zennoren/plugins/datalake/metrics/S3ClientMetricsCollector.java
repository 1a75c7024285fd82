/*
 * Translates AWS SDK metric collections from the S3 client into Dropwizard timers and counters in
 * the injected MetricRegistry. updateMetrics first looks for the OperationName record, then walks
 * every record of the same collection, maps each AWS metric name to an AwsMetricName through
 * findMetricByName and updates the registry entry whose name buildMetricName derives from that
 * constant and the operation. Duration records feed timers, while success flags and retry counts
 * feed counters; records with names outside the enum are skipped.
 */
package org.zennoren.plugins.datalake.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import jakarta.inject.Inject;

import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.graylog2.shared.metrics.MetricUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.metrics.MetricCollection;
import software.amazon.awssdk.metrics.MetricRecord;

public class S3ClientMetricsCollector {
    private static final Logger log = LoggerFactory.getLogger(S3ClientMetricsCollector.class);
    /**
     * Ends with a dot so that buildMetricName can append the lowercased constant name directly.
     */
    public static final String METRIC_PREFIX = "org.zennoren.plugins.datalake.s3client.";

    private final MetricRegistry metricRegistry;

    @Inject
    public S3ClientMetricsCollector(MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    /**
     * If the collection has an operation name record, that operation name is appended to the names
     * of all other metrics. Collections without an operation name are ignored.
     * @param metricCollection The collection given by the publisher
     */
    public void updateMetrics(MetricCollection metricCollection) {
        // The operation record is matched ignoring case and only the first match is used; its
        // value is cast to String below.
        final Optional<MetricRecord<?>> optionalOperationRecord = metricCollection.stream()
                .filter(metricRecord -> metricRecord.metric().name().equalsIgnoreCase(AwsMetricName.OPERATION_NAME.getMetricName()))
                .findFirst();
        optionalOperationRecord.ifPresent(operationMetric -> {
            final String operationName = (String)operationMetric.value();
            // This loop walks the whole collection again, including the OperationName record
            // itself, which falls into the debug-only branch.
            for (MetricRecord metricRecord : metricCollection) {
                // Gives null for any name that is not one of the enum's AWS names, and the nonNull
                // check then skips the record.
                final AwsMetricName metricName = AwsMetricName.findMetricByName(metricRecord.metric().name());

                // We don't support all metrics that come out, just translate some that we care about
                if (Objects.nonNull(metricName)) {
                    switch (metricName) {
                        // Each operation gets its own timer, e.g.
                        // "org.zennoren.plugins.datalake.s3client.api_call_duration.GetObject", so
                        // durations of different S3 operations are never mixed.
                        case API_CALL_DURATION -> (MetricUtils.getOrRegister(metricRegistry,
                                buildMetricName(AwsMetricName.API_CALL_DURATION, operationName), new Timer()))
                                .update((Duration) metricRecord.value());
                        // Each ApiCallSuccessful record whose value is true adds one to the
                        // counter.
                        case API_CALL_SUCCESSFUL -> (MetricUtils.getOrRegister(metricRegistry,
                                buildMetricName(AwsMetricName.API_CALL_SUCCESSFUL, operationName), new Counter()))
                                .inc(Boolean.TRUE.equals(metricRecord.value()) ? 1 : 0);
                        // Credential, marshalling and token durations follow the same pattern as
                        // the API call duration: one timer per metric and operation.
                        case CREDENTIALS_FETCH_DURATION -> (MetricUtils.getOrRegister(metricRegistry,
                                buildMetricName(AwsMetricName.CREDENTIALS_FETCH_DURATION, operationName), new Timer()))
                                .update((Duration) metricRecord.value());
                        case MARSHALLING_DURATION -> (MetricUtils.getOrRegister(metricRegistry,
                                buildMetricName(AwsMetricName.MARSHALLING_DURATION, operationName), new Timer()))
                                .update((Duration) metricRecord.value());
                        // The operation name is already part of every metric name and the service
                        // id is not turned into a metric, so both only produce a debug log line.
                        case OPERATION_NAME, SERVICE_ID -> log.debug("Not recording metric {}", metricRecord);
                        // Each RetryCount record adds the number of retries it carries.
                        case RETRY_COUNT -> (MetricUtils.getOrRegister(metricRegistry,
                                buildMetricName(AwsMetricName.RETRY_COUNT, operationName), new Counter()))
                                .inc((Integer) metricRecord.value());
                        case TOKEN_FETCH_DURATION -> (MetricUtils.getOrRegister(metricRegistry,
                                buildMetricName(AwsMetricName.TOKEN_FETCH_DURATION, operationName), new Timer()))
                                .update((Duration) metricRecord.value());
                    }
                }
            }
        });
    }

    /**
     * Example: RETRY_COUNT with operation "PutObject" gives
     * "org.zennoren.plugins.datalake.s3client.retry_count.PutObject".
     */
    private String buildMetricName(AwsMetricName metricName, String operation) {
        // Locale.ROOT keeps the lowercasing independent of the JVM default locale, so
        // "API_CALL_DURATION" always becomes "api_call_duration" and the published names stay
        // stable.
        return METRIC_PREFIX + metricName.name().toLowerCase(Locale.ROOT) + "." + operation;
    }

    /**
     * The sub set of AWS S3 client metrics that we explicitly consider translating
     */
    enum AwsMetricName {
        /**
         * The constant names end up in registry names through buildMetricName, so renaming a
         * constant changes the published metric names; the string argument is the AWS SDK metric
         * name that findMetricByName matches.
         */
        API_CALL_DURATION("ApiCallDuration"),
        API_CALL_SUCCESSFUL("ApiCallSuccessful"),
        CREDENTIALS_FETCH_DURATION("CredentialsFetchDuration"),
        MARSHALLING_DURATION("MarshallingDuration"),
        OPERATION_NAME("OperationName"),
        RETRY_COUNT("RetryCount"),
        SERVICE_ID("ServiceId"),
        TOKEN_FETCH_DURATION("TokenFetchDuration");

        private final String metricName;

        AwsMetricName(String metricName) {
            this.metricName = metricName;
        }

        public String getMetricName() {
            return metricName;
        }

        /**
         * Linear scan with a case-sensitive equals against the AWS names; returns null when
         * nothing matches.
         */
        public static AwsMetricName findMetricByName(String metricName) {
            for (AwsMetricName metric : AwsMetricName.values()) {
                if (metric.metricName.equals(metricName)) {
                    return metric;
                }
            }
            return null;
        }
    }
}
