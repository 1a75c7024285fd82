package org.zennoren.plugins.securityapp.asset.history;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.DBPriorityService;
import org.zennoren.plugins.securityapp.common.model.Priority;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Builds the history document for one asset state: a new id, the current time and the priority
 * labels as they are stored now, so the document shows the label next to the priority number.
 */
public class AssetHistoryFactory {
    private final DBPriorityService dbPriorityService;

    @Inject
    public AssetHistoryFactory(DBPriorityService dbPriorityService) {
        this.dbPriorityService = dbPriorityService;
    }

    public IndexedAssetHistory create(AssetDto asset, String streamId, HistoryAction action, HistorySource source) {
        return new IndexedAssetHistory(UUID.randomUUID().toString(), DateTime.now(DateTimeZone.UTC), asset, streamId, action, source, priorityLabels());
    }

    private Map<Integer, String> priorityLabels() {
        try (Stream<Priority> priorities = dbPriorityService.streamAllOrdered()) {
            return priorities.collect(Collectors.toMap(Priority::priority, Priority::text, (first, second) -> first));
        }
    }
}
