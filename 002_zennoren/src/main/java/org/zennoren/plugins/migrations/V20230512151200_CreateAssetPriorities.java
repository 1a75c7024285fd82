/*
 * Seeds the asset priority service, which is separate from the investigation one, and does so only
 * while it is empty. A single priority already present, default or not, skips seeding entirely, so
 * this migration never adds to an existing set.
 */
package org.zennoren.plugins.migrations;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.stream.Stream;

import org.zennoren.plugins.securityapp.asset.model.DBPriorityService;
import org.zennoren.plugins.securityapp.common.model.Priority;
import org.graylog2.migrations.Migration;

/**
 * Creates the default asset priorities, ranked 1 (lowest) to 4 (highest), when none exist yet.
 * Existing priorities are never touched.
 */
public class V20230512151200_CreateAssetPriorities extends Migration {
    public static final List<String> DEFAULT_PRIORITIES = List.of("Low", "Medium", "High", "Critical");

    private final DBPriorityService dbPriorityService;

    @Inject
    public V20230512151200_CreateAssetPriorities(DBPriorityService dbPriorityService) {
        this.dbPriorityService = dbPriorityService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2023-05-12T15:12:00Z");
    }

    @Override
    public void upgrade() {
        // The stream is opened only to test for at least one element and is closed by
        // try-with-resources before any save happens.
        try (Stream<Priority> existing = dbPriorityService.streamAllOrdered()) {
            if (existing.findAny().isPresent()) {
                return;
            }
        }
        // Index i is stored as rank i + 1, giving Low 1 up to Critical 4.
        for (int i = 0; i < DEFAULT_PRIORITIES.size(); i++) {
            dbPriorityService.save(Priority.builder().priority(i + 1).text(DEFAULT_PRIORITIES.get(i)).build());
        }
    }
}
