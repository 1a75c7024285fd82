/*
 * Checks the change rules of IlluminateEntityScope: an installed aggregation event definition may
 * take new search filters but not a new title or query, a scoped entity that is not an event
 * definition cannot be changed, and deletion is allowed. Each definition comes from one helper, so
 * compared definitions differ only in title, query and filters.
 */
package org.zennoren.plugins.illuminate;

import org.graylog2.database.entities.ScopedEntity;
import org.junit.jupiter.api.Test;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.events.processor.aggregation.AggregationEventProcessorConfig;
import org.zennoren.plugins.views.search.searchfilters.model.InlineQueryStringSearchFilter;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

import java.util.List;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;

/** What users may change of the entities that Illuminate installed. */
class IlluminateEntityScopeTest {
    /**
     * One scope instance serves every test; isMutable and isDeletable need no setup on it.
     */
    private final IlluminateEntityScope scope = new IlluminateEntityScope();

    /**
     * Id, scope, stream, search window and schedule (60 000 ms each) are fixed, so any refusal
     * below can only come from the title, query or filters passed in.
     */
    private static EventDefinitionDto definition(String title, String query, List<UsedSearchFilter> filters) {
        return EventDefinitionDto.builder()
                .id("def-1")
                .title(title)
                .scope(IlluminateEntityScope.NAME)
                .config(AggregationEventProcessorConfig.builder()
                        .query(query)
                        .filters(filters)
                        .streams(Set.of("stream-1"))
                        .searchWithinMs(60_000)
                        .executeEveryMs(60_000)
                        .build())
                .build();
    }

    @Test
    void anInstalledEventDefinitionTakesOtherSearchFiltersButNotAnotherTitleOrQuery() {
        final EventDefinitionDto installed = definition("Logon failures", "event_id:4625", List.of());

        // Same title and query with one inline query-string filter added: accepted.
        assertThat(scope.isMutable(installed, definition("Logon failures", "event_id:4625", List.of(new InlineQueryStringSearchFilter("filter-1", "Admins", "", "user:admin", false, false)))))
                .isTrue();
        assertThat(scope.isMutable(installed, definition("Renamed", "event_id:4625", List.of()))).isFalse();
        assertThat(scope.isMutable(installed, definition("Logon failures", "event_id:4624", List.of()))).isFalse();
    }

    @Test
    void entitiesOfOtherTypesCannotBeChanged() {
        // A lambda ScopedEntity that only reports Illuminate's scope name, so it carries the scope
        // but is not an EventDefinitionDto.
        final ScopedEntity other = () -> IlluminateEntityScope.NAME;

        assertThat(scope.isMutable(other, other)).isFalse();
        // Deletion is allowed even for an entity whose changes are refused.
        assertThat(scope.isDeletable()).isTrue();
    }
}
