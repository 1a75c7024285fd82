/*
 * Turns the metric records of one AWS SDK call into Dropwizard counters and timers in a shared
 * MetricRegistry, named per operation. updateMetrics first finds the OperationName record. It then
 * walks all records, maps each known name to an enum constant, and updates a counter or timer
 * under a name built by buildMetricName. A collection without an operation name records nothing at
 * all.
 */
package org.zennoren.plugins.datawarehouse.metrics;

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
     * Common start of every name this collector registers; buildMetricName appends the lowercased
     * constant name and the operation.
     */
    public static final String METRIC_PREFIX = "org.zennoren.plugins.datawarehouse.s3client.";
    private final MetricRegistry metricRegistry;

    /**
     * Maps the SDK's metric names, held in metricName, to constants; the constant's own name, not
     * metricName, is what appears in registered metric names.
     */
    enum AwsMetricName {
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
         * Linear search over all constants with exact, case-sensitive equality; a name that is not
         * listed gives null rather than an exception.
         */
        public static AwsMetricName findMetricByName(String metricName) {
            for (AwsMetricName metrics : AwsMetricName.values()) {
                if (metrics.metricName.equals(metricName)) {
                    return metrics;
                }
            }

            return null;
        }
    }

    @Inject
    public S3ClientMetricsCollector(MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    public void updateMetrics(MetricCollection metricCollection) {
        // The first record whose name equals OperationName, ignoring case, supplies the operation;
        // if there is none, the whole collection is skipped.
        Optional<MetricRecord<?>> optionalOperationRecord = metricCollection.stream().filter(i -> i.metric().name().equalsIgnoreCase(AwsMetricName.OPERATION_NAME.getMetricName())).findFirst();
        optionalOperationRecord.ifPresent(operationMetric -> {
            // The value is cast to String; a value of another type throws ClassCastException
            // before any metric is touched.
            String operationName = (String) operationMetric.value();

            for (MetricRecord<?> metricRecord : metricCollection) {

                // Unlisted SDK metric names come back as null and are skipped by the check below,
                // so they never reach the switch.
                AwsMetricName metricName = AwsMetricName.findMetricByName(metricRecord.metric().name());

                if (Objects.isNull(metricName)) {
                    continue;
                }

                switch (metricName) {
                    case API_CALL_SUCCESSFUL -> {
                        // Only a true value counts, so this counter tallies successful calls per
                        // operation; false or null values add nothing.
                        if (Boolean.TRUE.equals(metricRecord.value())) {
                            MetricUtils.getOrRegister(metricRegistry, buildMetricName(AwsMetricName.API_CALL_SUCCESSFUL, operationName), new Counter()).inc();
                        }
                    }
                    case RETRY_COUNT -> {
                        // Adds the record's value as a long, so a call with 2 retries raises the
                        // retry_count counter for that operation by 2; the value must be a Number.
                        MetricUtils.getOrRegister(metricRegistry, buildMetricName(AwsMetricName.RETRY_COUNT, operationName), new Counter()).inc(((Number) metricRecord.value()).longValue());
                    }
                    // Each duration record updates a Timer, which keeps the count and distribution
                    // of these durations per operation; the four duration cases differ only in the
                    // constant used for the name.
                    case API_CALL_DURATION -> {
                        Timer timer = MetricUtils.getOrRegister(metricRegistry, buildMetricName(AwsMetricName.API_CALL_DURATION, operationName), new Timer());
                        timer.update((Duration) metricRecord.value());
                    }
                    case CREDENTIALS_FETCH_DURATION -> {
                        Timer timer = MetricUtils.getOrRegister(metricRegistry, buildMetricName(AwsMetricName.CREDENTIALS_FETCH_DURATION, operationName), new Timer());
                        timer.update((Duration) metricRecord.value());
                    }
                    case MARSHALLING_DURATION -> {
                        Timer timer = MetricUtils.getOrRegister(metricRegistry, buildMetricName(AwsMetricName.MARSHALLING_DURATION, operationName), new Timer());
                        timer.update((Duration) metricRecord.value());
                    }
                    case TOKEN_FETCH_DURATION -> {
                        Timer timer = MetricUtils.getOrRegister(metricRegistry, buildMetricName(AwsMetricName.TOKEN_FETCH_DURATION, operationName), new Timer());
                        timer.update((Duration) metricRecord.value());
                    }
                    // OperationName only labels the other metrics and ServiceId is not tracked, so
                    // both are just logged at debug level.
                    case OPERATION_NAME, SERVICE_ID -> {
                        log.debug("Not recording metric {}", metricRecord);
                    }
                }
            }
        });
    }

    /**
     * For example, RETRY_COUNT with operation "PutObject" gives
     * "org.zennoren.plugins.datawarehouse.s3client.retry_count.PutObject". Locale.ROOT keeps the
     * lowercasing independent of the default locale.
     */
    private String buildMetricName(AwsMetricName metricName, String operation) {
        return METRIC_PREFIX + metricName.name().toLowerCase(Locale.ROOT) + "." + operation;
    }
}
