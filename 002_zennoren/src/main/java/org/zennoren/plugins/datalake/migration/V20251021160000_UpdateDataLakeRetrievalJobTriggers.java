/*
 * Moves data lake retrieval triggers to a newer document shape in two passes, then records
 * completion in cluster config. The first pass reads each trigger that still has
 * data.data_lake_filter and deserializes that filter with the MongoJack object mapper. It flattens
 * the filter into field/value retrieval filters and writes data.retrieval_filters and
 * data.operator, dropping the old filter. The second pass moves table_identifier, archive_name and
 * inclusion_type under data.internal_lake_job_data and sets data.data_lake_id. The order matters:
 * the first pass's query requires data.archive_name, which the second pass moves away. Reversing
 * them would leave the filters unconverted.
 */
package org.zennoren.plugins.datalake.migration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.zennoren.plugins.datalake.iceberg.filter.DataLakeFilter;
import org.zennoren.plugins.datalake.iceberg.filter.FieldFilterExpression;
import org.zennoren.plugins.datalake.iceberg.filter.InMemorySetFilter;
import org.zennoren.plugins.datalake.iceberg.filter.MultipleFilterExpression;
import org.zennoren.plugins.datalake.rest.RetrievalFilter;
import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V20251021160000_UpdateDataLakeRetrievalJobTriggers extends Migration {

    private static final Logger LOG = LoggerFactory.getLogger(V20251021160000_UpdateDataLakeRetrievalJobTriggers.class);

    private final ClusterConfigService configService;

    private final MongoCollection<Document> jobTriggerCollection;

    private final MongoJackObjectMapperProvider objectMapperProvider;

    @Inject
    public V20251021160000_UpdateDataLakeRetrievalJobTriggers(
            final ClusterConfigService configService,
            final MongoConnection mongoConnection,
            final MongoJackObjectMapperProvider objectMapperProvider) {
        this.configService = configService;
        this.jobTriggerCollection = mongoConnection.getMongoDatabase().getCollection("scheduler_triggers", Document.class);
        this.objectMapperProvider = objectMapperProvider;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-10-17T16:00:00Z");
    }

    @Override
    public void upgrade() {
        if (alreadySucceeded()) {
            LOG.debug("Migration <{}> already ran successfully.", this.getClass().getSimpleName());
            return;
        }

        final var objectMapper = objectMapperProvider.get();

        // Only data.data_lake_filter is projected. MongoDB still returns _id by default, which the
        // loop needs for its per-document update.
        final var documents = this.jobTriggerCollection
                .find(needsFiltersMigrationFilter())
                .projection(Projections.include("data.data_lake_filter"));

        // A one-element array lets the forEach lambda add to a counter, since a captured local
        // must be effectively final.
        final long[] updateCount = {0};

        documents.forEach(document -> {
            try {
                final var id = document.getObjectId("_id");
                final Document data = document.get("data", Document.class);
                // The stored subdocument goes through JSON text into a typed DataLakeFilter, so
                // Jackson's mapping rules for that type apply.
                final DataLakeFilter dataLakeFilter = objectMapper.readValue(data
                        .get("data_lake_filter", Document.class).toJson(), DataLakeFilter.class);

                // The set and unset go in one update, so a document never holds both the old and
                // new filter forms.
                final var updateResult = jobTriggerCollection.updateOne(
                        MongoUtils.idEq(id.toHexString()),
                        Updates.combine(
                                Updates.set("data.retrieval_filters", migrateFilters(dataLakeFilter).stream()
                                        .map(rf -> new Document(Map.of("field_name", rf.fieldName(), "value", rf.value())))
                                        .collect(Collectors.toSet())),
                                Updates.set("data.operator", dataLakeFilter.operator()),
                                Updates.unset("data.data_lake_filter")
                        )
                );

                // Each updateOne changes at most one document, so this adds 0 or 1 per trigger.
                updateCount[0] += updateResult.getModifiedCount();

            } catch (JsonProcessingException e) {
                // The checked exception is wrapped because the lambda cannot throw it. This aborts
                // upgrade before markMigration, so the next run retries. Triggers already
                // converted no longer have data_lake_filter and are not selected again.
                throw new RuntimeException(e);
            }
        });

        if (updateCount[0] > 0) {
            LOG.info("%d Data Lake Retrieval Job Triggers had its filters migrated".formatted(updateCount[0]));
        }

        // One server-side updateMany handles every remaining trigger. With upsert false, no new
        // document is ever created. For example, data.archive_name moves to
        // data.internal_lake_job_data.archive_name. $rename of a field that is absent leaves that
        // document unchanged.
        final var renamingResult = jobTriggerCollection.updateMany(
                mayNeedFieldMigrationFilter(),
                Updates.combine(
                        Updates.rename("data.table_identifier", String.join(".", "data", "internal_lake_job_data", "table_identifier")),
                        Updates.rename("data.archive_name", String.join(".", "data", "internal_lake_job_data", "archive_name")),
                        Updates.rename("data.inclusion_type", String.join(".", "data", "internal_lake_job_data", "inclusion_type")),
                        Updates.set(String.join(".", "data", "data_lake_id"), "__internal_data_lake__")
                ),
                new UpdateOptions().upsert(false)
        );

        if (renamingResult.getModifiedCount() > 0) {
            LOG.info("%d Data Lake Retrieval Job Triggers had its fields migrated".formatted(renamingResult.getModifiedCount()));
        }

        markMigration();
    }

    /**
     * Only filters nested exactly one level inside a top-level MultipleFilterExpression are
     * collected. Field filters placed directly at the top level are not collected. For example,
     * top level [multi[a=1, b=2], c=3] yields a=1 and b=2 only. In-memory filters then contribute
     * one RetrievalFilter per InMemorySetFilter, carrying its whole value set. Other in-memory
     * filter types are skipped.
     */
    private List<RetrievalFilter> migrateFilters(DataLakeFilter dataLakeFilter) {
        final List<RetrievalFilter> retrievalFilterList = new ArrayList<>();
        final var icebergFilter = dataLakeFilter.icebergFilter();
        if (icebergFilter instanceof MultipleFilterExpression multifilter) {
            final var flatten = multifilter.icebergFilters().stream()
                    .filter(innerFilter -> innerFilter instanceof MultipleFilterExpression)
                    .map(MultipleFilterExpression.class::cast)
                    .flatMap(innerFilter -> innerFilter.icebergFilters().stream())
                    .filter(potentialFieldFilter -> potentialFieldFilter instanceof FieldFilterExpression)
                    .map(FieldFilterExpression.class::cast)
                    .map(fieldFilter -> new RetrievalFilter(fieldFilter.field(), fieldFilter.value()))
                    .toList();
            retrievalFilterList.addAll(flatten);
        }

        retrievalFilterList.addAll(dataLakeFilter.inMemoryFilters().stream()
                .filter(inMemoryFilter -> inMemoryFilter instanceof InMemorySetFilter)
                .map(InMemorySetFilter.class::cast)
                .map(inMemoryFilter -> new RetrievalFilter(inMemoryFilter.fieldName(), inMemoryFilter.values()))
                .collect(Collectors.toSet()));

        // Order is the iceberg-derived filters first, then the in-memory ones.
        return retrievalFilterList;
    }

    /**
     * A trigger with data.archive_name still at the old location has not had its fields moved.
     * After the rename it no longer matches, so repeated updates are no-ops.
     */
    private Bson mayNeedFieldMigrationFilter() {
        return Filters.and(
                Filters.eq("job_definition_type", "data-lake-retrieval-v1"),
                Filters.exists("data.archive_name")
        );
    }

    /**
     * Requiring data.archive_name too limits the first pass to triggers the second pass has not
     * yet reshaped.
     */
    private Bson needsFiltersMigrationFilter() {
        return Filters.and(
                Filters.eq("job_definition_type", "data-lake-retrieval-v1"),
                Filters.exists("data.data_lake_filter"),
                Filters.exists("data.archive_name")
        );
    }

    private boolean alreadySucceeded() {
        return Objects.nonNull(configService.get(MigrationCompleted.class));
    }

    private void markMigration() {
        configService.write(new MigrationCompleted());
    }

    /**
     * Carries no fields; only its presence in cluster config matters.
     */
    public record MigrationCompleted() {
    }

}
