/*
 * Turns data-lake retrieval requests into either one-shot scheduled jobs or immediate ad-hoc
 * retrievals. The scheduling paths find or create the retrieval job definition, then create a
 * trigger with a OnceJobSchedule that carries DataLakeRetrievalJob.Data. The ad-hoc paths build an
 * OR filter from the given messages' ids and a time range from their earliest to latest timestamp.
 * They pass this to the DataLakeRetrievalOperation registered for the storage type. Only the two
 * overloads that resolve streams through the catalog check the enterprise license, and both skip
 * catalog entries that have no Iceberg table identifier.
 */
package org.zennoren.plugins.datalake;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.datalake.archive.DataLakeRetrievalJob;
import org.zennoren.plugins.datalake.archive.RetrievalFiltering;
import org.zennoren.plugins.datalake.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datalake.iceberg.query.request.DataLakeMessage;
import org.zennoren.plugins.datalake.rest.RetrievalFilter;
import org.zennoren.plugins.datalake.retrieval.DataLakeRetrievalOperation;
import org.zennoren.plugins.enterprise.EnterpriseLicenseCheck;
import org.zennoren.plugins.license.LicenseCheck;
import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.schedule.OnceJobSchedule;
import org.graylog2.indexer.messages.IndexingSuccess;
import org.graylog2.plugin.database.users.User;
import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;

@Singleton
public class DataLakeRetrievalServiceImpl implements DataLakeRetrievalService {

    /**
     * Declared as the general LicenseCheck type, but the constructor takes the enterprise check;
     * isValid() gates the stream-based overloads.
     */
    private final LicenseCheck licenseCheck;
    private final DBJobDefinitionService jobDefinitionService;
    private final DBJobTriggerService jobTriggerService;

    private final DataLakeCatalogService catalogService;
    /**
     * Keyed by storage type; a type with no entry makes both ad-hoc methods throw
     * IllegalStateException.
     */
    private final Map<DataLakeStorageType, DataLakeRetrievalOperation> retrievalOperations;

    @Inject
    public DataLakeRetrievalServiceImpl(final EnterpriseLicenseCheck licenseCheck,
                                    final DataLakeCatalogService catalogService,
                                    final DBJobDefinitionService jobDefinitionService,
                                    final DBJobTriggerService jobTriggerService,
                                    final Map<DataLakeStorageType, DataLakeRetrievalOperation> retrievalOperations) {
        this.licenseCheck = Objects.requireNonNull(licenseCheck);
        this.jobTriggerService = Objects.requireNonNull(jobTriggerService);
        this.jobDefinitionService = Objects.requireNonNull(jobDefinitionService);
        this.catalogService = Objects.requireNonNull(catalogService);
        this.retrievalOperations = retrievalOperations;
    }

    @Override
    public void scheduleArchiveRetrieval(final String dataLakeId, final String tableId, final String streamId, final RetrievalFiltering retrievalFiltering, final User user) {
        // findOrCreate makes repeated calls reuse one job definition instead of adding a new one
        // each time.
        JobDefinitionDto jobDefinition = getArchiveJobDefinition(DataLakeRetrievalJob.DEFINITION_INSTANCE);
        jobTriggerService.create(JobTriggerDto.builder()
                .jobDefinitionType(DataLakeRetrievalJob.TYPE_NAME)
                .jobDefinitionId(Objects.requireNonNull(jobDefinition.id(), "Job definition ID cannot be null"))
                .data(DataLakeRetrievalJob.Data.create(dataLakeId, tableId, streamId, retrievalFiltering, user.getName()))
                .schedule(OnceJobSchedule.create())
                .build());
    }

    @Override
    public List<IndexingSuccess> retrievalAdHoc(final String dataLakeId,
                                                final String tableId,
                                                final String streamId,
                                                final List<DataLakeMessage> messages,
                                                final DataLakeStorageType storageType,
                                                final User user) {
        // This table-based path matches on "metadata.uid", while the stream-based overload matches
        // on "id". Each message yields one filter, and equal filters collapse in the Set.
        Set<RetrievalFilter> retrievalFilters = calculateRetrievalFiltersFromMsgsList(messages, "metadata.uid");
        // An empty message list throws NoSuchElementException here, before the storage type is
        // looked up. For timestamps 10:05, 09:58 and 10:01, the range is 09:58 to 10:05.
        Instant fromInstant = calculateFromInstantUsingMsgsList(messages);
        Instant toInstant = calculateToInstantUsingMsgsList(messages);
        final DataLakeRetrievalOperation retrievalOperation = retrievalOperations.get(storageType);
        // The filters and range are computed before this check, so an unknown storage type still
        // fails on an empty list with NoSuchElementException first.
        if (retrievalOperation != null) {
            return retrievalOperation.retrieveAdHoc(DataLakeRetrievalJob.Data.create(
                    dataLakeId,
                    tableId,
                    streamId,
                    new RetrievalFiltering(retrievalFilters, RetrievalFilter.Operator.OR, fromInstant, toInstant),
                    user.getName()));
        }
        throw new IllegalStateException("Cannot find proper retrieval operation for storage type " + storageType);
    }

    @Override
    public List<IndexingSuccess> retrievalAdHoc(final String dataLakeId,
                                                 final String streamId,
                                                 final IcebergFilter.InclusionType inclusionType,
                                                 final List<DataLakeMessage> messages,
                                                 final DataLakeStorageType storageType,
                                                 final User user) {
        // The license is checked before anything else, so an expired license fails even on empty
        // input.
        if (!licenseCheck.isValid()) {
            throw new IllegalStateException("Unable to schedule retrieval, your enterprise license expired. Please renew your license.");
        }
        Set<RetrievalFilter> retrievalFilters = calculateRetrievalFiltersFromMsgsList(messages, "id");
        Instant fromInstant = calculateFromInstantUsingMsgsList(messages);
        Instant toInstant = calculateToInstantUsingMsgsList(messages);

        final DataLakeRetrievalOperation retrievalOperation = retrievalOperations.get(storageType);
        if (retrievalOperation != null) {
            // The job data takes its table id and stream id from the catalog entry, and adds the
            // stream title and inclusion type. A stream with no entry, or one without an Iceberg
            // table identifier, yields an empty list and the retrieval operation is never called.
            Optional<CatalogEntry> catalogEntry = catalogService.findByStreamId(streamId);
            return catalogEntry
                    .filter(cEntry -> Objects.nonNull(cEntry.icebergTableIdentifier()))
                    .map(cEntry ->
                        retrievalOperation.retrieveAdHoc(
                                DataLakeRetrievalJob.Data.create(
                                        dataLakeId,
                                        cEntry.icebergTableIdentifier(),
                                        catalogService.getStreamTitle(cEntry.streamId()),
                                        cEntry.streamId(),
                                        inclusionType,
                                        new RetrievalFiltering(
                                                retrievalFilters,
                                                RetrievalFilter.Operator.OR,
                                                fromInstant,
                                                toInstant
                                        ),
                                        user.getName()
                                )
                        )
                    ).orElse(List.of());
        }
        throw new IllegalStateException("Cannot find proper retrieval operation for storage type " + storageType);
    }

    @Override
    public void scheduleArchiveRetrieval(final String dataLakeId, final Set<String> streamIds, final RetrievalFiltering retrievalFiltering, final IcebergFilter.InclusionType inclusionType, final User user) {
        if (!licenseCheck.isValid()) {
            throw new IllegalStateException("Unable to schedule retrieval, your enterprise license expired. Please renew your license.");
        }

        // The definition is fetched or created even when no catalog entry qualifies.
        JobDefinitionDto jobDefinition = getArchiveJobDefinition(DataLakeRetrievalJob.DEFINITION_INSTANCE);

        // try-with-resources closes the stream returned by the catalog service once every trigger
        // has been created.
        try (Stream<CatalogEntry> catalogStream = catalogService.findByStreamIds(streamIds)) {
            catalogStream
                    .filter(catalogEntry -> Objects.nonNull(catalogEntry.icebergTableIdentifier()))
                    .forEach(catalogEntry -> jobTriggerService.create(JobTriggerDto.builder()
                            .jobDefinitionType(DataLakeRetrievalJob.TYPE_NAME)
                            .jobDefinitionId(Objects.requireNonNull(jobDefinition.id(), "Job definition ID cannot be null"))
                            .data(
                                    DataLakeRetrievalJob.Data.create(
                                            dataLakeId,
                                            catalogEntry.icebergTableIdentifier(),
                                            catalogService.getStreamTitle(catalogEntry.streamId()),
                                            catalogEntry.streamId(),
                                            inclusionType,
                                            retrievalFiltering,
                                            user.getName()
                                    )
                            )
                            .schedule(OnceJobSchedule.create())
                            .build()));
        }
    }

    /**
     * idField picks the field each message id is matched against, and the resulting filters are
     * later combined with OR.
     */
    private Set<RetrievalFilter> calculateRetrievalFiltersFromMsgsList(List<DataLakeMessage> messages, String idField) {
        return messages.stream().map(m -> new RetrievalFilter(idField, m.id())).collect(Collectors.toSet());
    }

    /**
     * Takes the latest Joda timestamp as the range end and converts it at millisecond precision;
     * throws on an empty list.
     */
    private Instant calculateToInstantUsingMsgsList(List<DataLakeMessage> messages) {
        DateTime max = messages.stream()
                .map(DataLakeMessage::timestamp)
                .max(DateTimeComparator.getInstance())
                .orElseThrow();
        return Instant.ofEpochMilli(max.getMillis());
    }

    /**
     * The earliest-timestamp counterpart of the method above, used as the range start.
     */
    private Instant calculateFromInstantUsingMsgsList(List<DataLakeMessage> messages) {
        DateTime min = messages.stream()
                .map(DataLakeMessage::timestamp)
                .min(DateTimeComparator.getInstance())
                .orElseThrow();
        return Instant.ofEpochMilli(min.getMillis());
    }

    /**
     * Fails fast with NullPointerException if the definition service returns null.
     */
    private JobDefinitionDto getArchiveJobDefinition(JobDefinitionDto definitionDto) {
        return Objects.requireNonNull(jobDefinitionService.findOrCreate(definitionDto));
    }
}
