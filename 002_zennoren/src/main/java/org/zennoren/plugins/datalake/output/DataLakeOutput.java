package org.zennoren.plugins.datalake.output;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.archive.indexer.IndexDocument;
import org.zennoren.plugins.datalake.rest.DataLakeArchivingConfiguration;
import org.graylog2.outputs.filter.FilteredMessage;
import org.graylog2.outputs.filter.FilteredMessageOutput;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.streams.Stream;

/**
 * The "data-lake" destination: every message routed there is written to the Data Lake journal once
 * for each of its streams that has Data Lake archiving enabled. Whether the stream also sent it to
 * the search index is kept with the record.
 */
public class DataLakeOutput implements FilteredMessageOutput {
    public static final String DESTINATION_TYPE = "data-lake";
    private static final String INDEXER_DESTINATION = "indexer";

    private final DataLakeArchiveSelectionService archiveSelectionService;
    private final DataLakeJournalWriter journalWriter;

    @Inject
    public DataLakeOutput(DataLakeArchiveSelectionService archiveSelectionService, DataLakeJournalWriter journalWriter) {
        this.archiveSelectionService = archiveSelectionService;
        this.journalWriter = journalWriter;
    }

    @Override
    public void writeFiltered(List<FilteredMessage> messages) throws Exception {
        final List<DataLakeJournalRecordV2> records = new ArrayList<>();
        for (FilteredMessage filteredMessage : messages) {
            final Set<Stream> dataLakeStreams = filteredMessage.streamsFor(DESTINATION_TYPE);
            if (dataLakeStreams.isEmpty()) {
                continue;
            }
            final Set<String> indexedStreamIds = filteredMessage.streamsFor(INDEXER_DESTINATION).stream()
                    .map(Stream::getId)
                    .collect(Collectors.toSet());
            final Message message = filteredMessage.message();
            for (DataLakeArchivingConfiguration configuration : archiveSelectionService.getEligibleArchiveConfigs(dataLakeStreams)) {
                records.add(new DataLakeJournalRecordV2(
                        configuration.streamId(),
                        message.getId(),
                        Instant.ofEpochMilli(message.getTimestamp().getMillis()),
                        indexedStreamIds.contains(configuration.streamId()),
                        toIndexDocument(message)));
            }
        }
        journalWriter.write(records);
    }

    /**
     * The message as the search index stores it: the timestamp in the index date format and the
     * stream ids under "streams".
     */
    private static IndexDocument toIndexDocument(Message message) {
        final Map<String, Object> fields = new HashMap<>(message.getFields());
        fields.put(Message.FIELD_TIMESTAMP, Tools.buildElasticSearchTimeFormat(message.getTimestamp()));
        fields.put("streams", message.getStreams().stream().map(Stream::getId).toList());
        return new IndexDocument(fields);
    }
}
