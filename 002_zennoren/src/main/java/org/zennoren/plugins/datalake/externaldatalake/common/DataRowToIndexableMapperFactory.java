/*
 * Builds one DataRowToIndexableMapper per retrieval. It first resolves the data lake's title from
 * the injected info providers, then pairs that title with the table identifier in a new
 * OCSFShortMessageCreator. The message factory, ULID generator and ObjectMapper are handed on to
 * every mapper it builds. The stream argument is passed through as given, including null.
 */
package org.zennoren.plugins.datalake.externaldatalake.common;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.util.Set;

import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfo;
import org.zennoren.plugins.datalake.externaldatalake.api.info.DataLakeInfoProvider;
import org.graylog2.plugin.MessageFactory;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.shared.buffers.processors.MessageULIDGenerator;

public class DataRowToIndexableMapperFactory {

    private final MessageFactory messageFactory;
    private final MessageULIDGenerator messageULIDGenerator;
    private final Set<DataLakeInfoProvider> dataLakeInfoProviders;
    private final ObjectMapper objectMapper;

    @Inject
    public DataRowToIndexableMapperFactory(MessageFactory messageFactory,
                                           MessageULIDGenerator messageULIDGenerator,
                                           Set<DataLakeInfoProvider> dataLakeInfoProviders,
                                           ObjectMapper objectMapper) {
        this.messageFactory = messageFactory;
        this.messageULIDGenerator = messageULIDGenerator;
        this.dataLakeInfoProviders = dataLakeInfoProviders;
        this.objectMapper = objectMapper;
    }

    public DataRowToIndexableMapper create(String dataLakeId, String tableIdentifier, Stream stream) {
        // Asks every provider for its list on each call and takes the first entry whose id equals
        // dataLakeId. With no match the title falls back to "". If ids repeat across providers,
        // which one wins depends on the set's iteration order.
        var dataLakeTitle = this.dataLakeInfoProviders.stream()
                .flatMap(provider -> provider.getDataLakesInfo().stream())
                .filter(dataLakeInfo -> dataLakeInfo.id().equals(dataLakeId))
                .findFirst()
                .map(DataLakeInfo::title)
                .orElse("");

        // The short-message creator is new for every mapper and is bound to this title and table.
        return new DataRowToIndexableMapper(
                this.messageFactory,
                this.messageULIDGenerator,
                new OCSFShortMessageCreator(dataLakeTitle, tableIdentifier),
                dataLakeId,
                stream,
                this.objectMapper);
    }
}
