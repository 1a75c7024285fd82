/*
 * Pulls anomaly results for one detector from OpenSearch over a time window, hands each hit to the
 * publisher, then stores the window end as the detector's last-retrieved time. The window starts
 * either a configured lookback before now (first run, or whenever reset is configured) or one
 * millisecond after the stored last-retrieved time. It ends now minus an offset that keeps the
 * detector's still-open window out of the query. Pages are read until one comes back smaller than
 * the page size, so the stored end becomes the basis for the next call's start.
 */
package org.zennoren.plugins.securityapp.anomaly.retrieval;

import com.github.joschi.jadconfig.util.Duration;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.zennoren.plugins.securityapp.anomaly.OpenSearchClient;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfig;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfigService;
import org.zennoren.plugins.securityapp.anomaly.model.AnomalySearchResults;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ProductionResultsProvider implements AnomalyResultsProvider {
    private static final Logger LOG = LoggerFactory.getLogger(ProductionResultsProvider.class);

    private final Duration retrievalInitStart;
    private final int pageSize;
    private final boolean resetRetrieval;
    private final DetectorConfigService configurationService;
    private final AnomalyPublisher publisher;
    private final Duration retrievalPeriodOffsetOverride;
    private final Duration defaultDetectorInterval;
    private final Duration defaultWindowDelay;
    private final OpenSearchClient openSearchClient;

    @Inject
    public ProductionResultsProvider(@Named("opensearch_anomaly_retrieval_init_start") Duration retrievalInitStart,
                                     @Nullable @Named("opensearch_anomaly_retrieval_interval_offset_override") Duration retrievalPeriodOffsetOverride,
                                     @Named("opensearch_anomaly_detector_default_interval") Duration defaultDetectorInterval,
                                     @Named("opensearch_anomaly_detector_default_window_delay") Duration defaultWindowDelay,
                                     OpenSearchClient openSearchClient,
                                     @Named("opensearch_anomaly_retrieval_page_size") int pageSize,
                                     @Named("opensearch_anomaly_reset_retrieval") boolean resetRetrieval,
                                     DetectorConfigService configurationService,
                                     AnomalyPublisher publisher) {
        this.retrievalInitStart = retrievalInitStart;
        this.retrievalPeriodOffsetOverride = retrievalPeriodOffsetOverride;
        this.defaultDetectorInterval = defaultDetectorInterval;
        this.defaultWindowDelay = defaultWindowDelay;
        this.openSearchClient = openSearchClient;
        this.pageSize = pageSize;
        this.resetRetrieval = resetRetrieval;
        this.configurationService = configurationService;
        this.publisher = publisher;
    }

    @Override
    public void getAnomalyResults(DetectorConfig detector) {
        // A null value means this detector has never been read, which sends it down the
        // initial-lookback branch below.
        DateTime startDate = detector.lastAnomalyResultsRetrieved();

        if (startDate == null || resetRetrieval) {
            // initial (or reset) retrieval - start from the configured initial lookback
            startDate = DateTime.now().minus(retrievalInitStart.toMilliseconds());
        } else {
            // advance the start by one millisecond since last retrieval
            startDate = startDate.plusMillis(1);
        }

        DateTime now = DateTime.now();
        // With no override, a 10 minute default interval and a 1 minute window delay, the window
        // ends at now minus 11 minutes.
        DateTime endDate = now.minus(getPastOffsetMillis());

        // This happens when the offset is larger than the time since the last retrieval, for
        // example right after the override is raised. The method returns before the last-retrieved
        // update, so the next call starts again from the same point.
        if (startDate.getMillis() > endDate.getMillis()) {
            LOG.debug(StringUtils.f("Retrieval endDate is before startDate. This retrieval instance will be skipped. " +
                    "This might be normal and harmless if only happening when changing configuration settings. This could indicate a bug if it is happening regularly"));
            return;
        }


        LOG.debug("About to read paginated anomaly results for detector [{}/{}] from [{}] to [{}] duration [{}].",
                detector.name(), detector.openSearchId(),
                startDate.getMillis(), endDate.getMillis(), endDate.getMillis() - startDate.getMillis());

        // The first pass of the do-while always overwrites this value, so the initial value only
        // satisfies definite assignment.
        int previousPageSize = pageSize;
        int pageCursor = 0;
        int totalAnomaliesRetrieved = 0;

        // The loop stops on the first page with fewer hits than pageSize. If the last page is
        // exactly full, one more query runs and returns zero hits.
        do {
            LOG.trace("Querying page of [{}] anomalies.", pageSize);

            // retrieval & publish the paginated results
            AnomalySearchResults results = openSearchClient.searchAnomalies(detector.openSearchId(), startDate.getMillis(), endDate.getMillis(), pageCursor, pageSize);
            // A missing hits section throws NullPointerException here, which also skips the
            // last-retrieved update, so the same window is requested again on the next call.
            previousPageSize = Objects.requireNonNull(results.hits()).hits().size();
            results.hits().hits().forEach(s -> publisher.publish(s.source(), detector));

            // prepare for the next page
            int receivedInPage = results.hits().hits().size();
            LOG.debug("Received [{}] anomalies of [{}] requested in page.", receivedInPage, pageSize);
            totalAnomaliesRetrieved += receivedInPage;
            // The cursor is a hit offset, not a page number. With pageSize 100 the queries use
            // cursors 0, 100 and 200.
            pageCursor = pageCursor + pageSize;

        } while (previousPageSize == pageSize);


        // record the last time anomaly results were retrieved for this detector.
        configurationService.updateDetectorLastRetrieved(detector.id(), endDate);

        LOG.debug("[{}] total anomaly results retrieved. Anomaly retrieval complete.", totalAnomaliesRetrieved);
    }

    /**
     * A configured override replaces the default sum entirely rather than being added to it.
     */
    private long getPastOffsetMillis() {
        // leave past offset for the current in-progress detector window
        if (retrievalPeriodOffsetOverride != null) {
            return retrievalPeriodOffsetOverride.toMilliseconds();
        } else {
            return defaultDetectorInterval.toMilliseconds() + defaultWindowDelay.toMilliseconds();
        }
    }
}
