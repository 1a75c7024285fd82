// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor.aggregation;

import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessorException;
import org.zennoren.plugins.views.search.SearchType;

import java.util.List;

/** With no search server configured, every aggregation search fails (not permanently: a later run may have one). */
public class NoSearchServerAggregationSearchFactory implements AggregationSearch.Factory {
    @Override
    public AggregationSearch create(AggregationEventProcessorConfig config,
                                    AggregationEventProcessorParameters parameters,
                                    AggregationSearch.User searchUser,
                                    EventDefinition eventDefinition,
                                    List<SearchType> additionalSearchTypes) {
        return () -> {
            throw new EventProcessorException("No search server configured: aggregation of <" + eventDefinition.id()
                    + "> was not run.", false, eventDefinition);
        };
    }
}
