/*
 * Persists assistant exchanges as documents in the "assistant_history" collection and reads them
 * back per user. Both history queries fetch the newest entries first, so limit keeps the most
 * recent ones. REVERSE_LIST then flips them, so callers get them oldest-first. The lastDate form
 * pages further back in time.
 */
package org.zennoren.plugins.assistant;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.assistant.dto.AssistantHistoryDTO;
import org.zennoren.plugins.assistant.models.AssistantHistory;
import org.zennoren.plugins.assistant.models.AssistantRequest;
import org.zennoren.plugins.assistant.models.AssistantResponse;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

public class AssistantHistoryServiceImpl implements AssistantHistoryService {
    private static final String COLLECTION_NAME = "assistant_history";
    private final MongoCollection<AssistantHistoryDTO> collection;
    /**
     * Reverses the collected list in place. For stored times 1, 2, 3, 4 and limit 2, the query
     * yields 4, 3 and callers receive 3, 4.
     */
    private static final Collector<AssistantHistory, ?, List<AssistantHistory>> REVERSE_LIST =
            Collectors.collectingAndThen(Collectors.toList(), list -> {
                Collections.reverse(list);
                return list;
            });

    @Inject
    public AssistantHistoryServiceImpl(final MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, AssistantHistoryDTO.class);

        // These indexes on username and timestamp back the equality filter and the descending sort
        // that both history queries use.
        collection.createIndex(Indexes.ascending(AssistantHistoryDTO.FIELD_USERNAME));
        collection.createIndex(Indexes.ascending(AssistantHistoryDTO.FIELD_TIMESTAMP));
    }

    @Override
    public List<AssistantHistory> history(String username, int limit) {
        // With the MongoDB driver, a limit of 0 means no limit, so passing 0 returns all of the
        // user's entries.
        try (final Stream<AssistantHistoryDTO> stream = MongoUtils.stream(collection
                .find(Filters.eq(AssistantHistoryDTO.FIELD_USERNAME, username))
                .sort(Indexes.descending(AssistantHistoryDTO.FIELD_TIMESTAMP))
                .limit(limit)
        )) {
            return stream.map(this::deserialize).collect(REVERSE_LIST);
        }
    }

    @Override
    public List<AssistantHistory> history(String username, int limit, Date lastDate) {
        try (final Stream<AssistantHistoryDTO> stream = MongoUtils.stream(collection
                .find(Filters.eq(AssistantHistoryDTO.FIELD_USERNAME, username))
                .filter(Filters.and(Filters.eq(AssistantHistoryDTO.FIELD_USERNAME, username),
                        Filters.lt(AssistantHistoryDTO.FIELD_TIMESTAMP, lastDate)))
                .sort(Indexes.descending(AssistantHistoryDTO.FIELD_TIMESTAMP))
                .limit(limit)
        )) {
            return stream.map(this::deserialize).collect(REVERSE_LIST);
        }
    }

    private AssistantHistory deserialize(AssistantHistoryDTO history) {
        return new AssistantHistory(
                history.request(),
                history.response(),
                history.timestamp()
        );
    }

    @Override
    public void save(AssistantRequest<?> request, AssistantResponse response, String username, Date timestamp) {
        // id is left unset. The builder throws NullPointerException if request, response, username
        // or timestamp is null, so nothing is inserted for a null argument.
        final AssistantHistoryDTO dto = AssistantHistoryDTO.builder()
                .request(request)
                .response(response)
                .username(username)
                .timestamp(timestamp)
                .build();
        collection.insertOne(dto);
    }
}
