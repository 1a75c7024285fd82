// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor.aggregation;

import com.google.inject.ImplementedBy;
import org.joda.time.DateTimeZone;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessorException;
import org.zennoren.plugins.views.search.SearchType;

import java.util.List;

/** Runs the search of an aggregation on the search server. */
public interface AggregationSearch {
    AggregationResult doSearch() throws EventProcessorException;

    /** The user a search runs as. */
    record User(String name, DateTimeZone timezone) {
    }

    @ImplementedBy(NoSearchServerAggregationSearchFactory.class)
    interface Factory {
        AggregationSearch create(AggregationEventProcessorConfig config,
                                 AggregationEventProcessorParameters parameters,
                                 User searchUser,
                                 EventDefinition eventDefinition,
                                 List<SearchType> additionalSearchTypes);
    }
}
