/*
 * Reports whether Illuminate bundles are active and whether the deprecated Illuminate 1.x content
 * pack or pipelines are present, and records each result in Dropwizard counters.
 * getIlluminateStatus combines a bundle DAO check with two MongoDB queries: a regex count over
 * pipeline titles, and an aggregation that joins content packs to their installation records.
 * publishStatusMetrics increments one counter from each enabled/disabled pair on every call, so
 * the counters accumulate over calls rather than holding the current state.
 */
package org.zennoren.plugins.illuminate.status;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.Iterables;
import com.mongodb.BasicDBObject;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.conversions.Bson;
import org.zennoren.plugins.illuminate.bundle.dao.BundleDao;
import org.zennoren.plugins.pipelineprocessor.db.mongodb.MongoDbPipelineService;
import org.graylog2.contentpacks.ContentPackPersistenceService;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.mongodb.client.model.Aggregates.lookup;
import static com.mongodb.client.model.Aggregates.match;
import static com.mongodb.client.model.Aggregates.project;
import static com.mongodb.client.model.Filters.eq;

public class IlluminateStatusService {
    private final Logger LOG = LoggerFactory.getLogger(IlluminateStatusService.class);
    /**
     * Field name that the projection stage creates and the final match stage filters on, so both
     * stages must use the same name.
     */
    private static final String INSTALLATION_HAS_REVISION = "installation_has_revision";
    private static final String DEPRECATED_ILLUMINATE = "deprecatedIlluminate";
    private static final String ILLUMINATE = "illuminate";
    /**
     * Strings rather than booleans because they only serve as the last segment of the metric
     * names.
     */
    private static final String ENABLED = "true";
    private static final String DISABLED = "false";

    private final MongoDbPipelineService dbPipelineService;
    private final ContentPackPersistenceService contentPackPersistenceService;
    private final BundleDao bundleDao;
    private final Pattern contentPackNamePattern;
    private final Pattern pipelineNamePattern;
    /**
     * Each publishStatusMetrics call increments exactly one counter of each pair, so enabled plus
     * disabled equals the number of calls made.
     */
    private final Counter deprecatedIlluminateEnabledMetric;
    private final Counter deprecatedIlluminateDisabledMetric;
    private final Counter illuminateEnabledMetric;
    private final Counter illuminateDisabledMetric;

    @Inject
    public IlluminateStatusService(
            final MongoDbPipelineService dbPipelineService,
            final ContentPackPersistenceService contentPackPersistenceService,
            final BundleDao bundleDao,
            final MetricRegistry metricRegistry) {
        this.dbPipelineService = dbPipelineService;
        this.contentPackPersistenceService = contentPackPersistenceService;
        this.bundleDao = bundleDao;
        // This pattern is used to look for Version 1.x of the deprecated Illuminate Content Pack
        contentPackNamePattern = Pattern.compile("Graylog Illuminate\\s1\\.[0-9]");
        // This pattern is used to look for the deprecated Illuminate Pipelines
        pipelineNamePattern = Pattern.compile("^Illuminate:");
        // deprecated Illuminate Metrics
        deprecatedIlluminateEnabledMetric = metricRegistry.counter(buildMetricName(DEPRECATED_ILLUMINATE, ENABLED));
        deprecatedIlluminateDisabledMetric = metricRegistry.counter(buildMetricName(DEPRECATED_ILLUMINATE, DISABLED));
        // Illuminate Metrics
        illuminateEnabledMetric = metricRegistry.counter(buildMetricName(ILLUMINATE, ENABLED));
        illuminateDisabledMetric = metricRegistry.counter(buildMetricName(ILLUMINATE, DISABLED));
    }

    /**
     * With version "illuminate" and enabled "true", the name is
     * "org.zennoren.plugins.illuminate.status.IlluminateStatusService.illuminate.true". The
     * registry returns the existing counter for a name, so separate instances share the same
     * counters.
     */
    private String buildMetricName(String version, String enabled) {
        return MetricRegistry.name(getClass(), StringUtils.f("%s.%s", version, enabled));
    }

    /**
     * The deprecated flag is true when either the pipeline check or the content-pack check finds a
     * match.
     */
    public IlluminateStatus getIlluminateStatus() {
        return IlluminateStatus.builder()
                .deprecatedIlluminateEnabled(deprecatedIlluminateInstalled())
                .illuminateEnabled(bundleDao.hasActiveBundle())
                .build();
    }

    public void publishStatusMetrics() {
        final IlluminateStatus illuminateStatus = getIlluminateStatus();
        if (illuminateStatus.illuminateEnabled()) {
            illuminateEnabledMetric.inc();
            LOG.debug("Illuminate is enabled.");
        } else {
            illuminateDisabledMetric.inc();
            LOG.debug("Illuminate is disabled.");
        }
        // Runs both deprecated-Illuminate queries again instead of reading the flag from
        // illuminateStatus.
        if (deprecatedIlluminateInstalled()) {
            deprecatedIlluminateEnabledMetric.inc();
            LOG.debug("deprecated Illuminate is enabled.");
        } else {
            deprecatedIlluminateDisabledMetric.inc();
            LOG.debug("deprecated Illuminate is disabled.");
        }
    }

    private boolean deprecatedIlluminateInstalled() {
        return deprecatedIlluminatePipelinesInstalled() || deprecatedIlluminateContentPacksInstalled();
    }

    private boolean deprecatedIlluminatePipelinesInstalled() {
        // The anchored pattern only matches titles that begin with the prefix: "Illuminate:
        // Windows" counts, "My Illuminate: rules" does not.
        long pipelineCount = dbPipelineService.count(Filters.regex("title", pipelineNamePattern));

        return pipelineCount > 0;
    }

    /**
     * The first stage keeps packs whose name matches, for example "Graylog Illuminate 1.2" (the
     * pattern is unanchored, so "Graylog Illuminate 1.10" also matches). The lookup gathers the
     * installation documents whose content_pack_id equals the pack's id into the array result. The
     * projection tests whether the pack's rev appears among those installations'
     * content_pack_revision values, and the last match keeps only packs where it does. A pack
     * document with rev 3 and an installation at revision 3 passes; if the only installation is at
     * revision 2, it drops out.
     */
    private boolean deprecatedIlluminateContentPacksInstalled() {
        // To get installed content packs the installation record is checked against the revision of the content pack

        List<Bson> aggregates =
                Arrays.asList(match(Filters.regex("name", this.contentPackNamePattern)),
                        lookup("content_packs_installations", "id", "content_pack_id", "result"),
                        project(
                                new BasicDBObject(INSTALLATION_HAS_REVISION, new BasicDBObject("$in", Arrays.asList("$rev", "$result.content_pack_revision")))
                        ),
                        match(eq(INSTALLATION_HAS_REVISION, true))
                        );
        // Iterates the whole result to count it; any surviving document, even one, makes the
        // method return true.
        return Iterables.size(contentPackPersistenceService.aggregate(aggregates)) > 0;
    }
}
