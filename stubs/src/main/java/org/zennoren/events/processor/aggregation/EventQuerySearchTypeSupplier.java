// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor.aggregation;

import org.zennoren.events.processor.EventDefinition;
import org.zennoren.plugins.views.search.SearchType;

import java.util.Map;
import java.util.Set;

/** Adds search types to an event definition's search and turns their results into state for the event modifiers. */
public interface EventQuerySearchTypeSupplier {
    Set<SearchType> additionalSearchTypes(EventDefinition eventDefinition);

    Map<String, Object> eventModifierData(Map<String, SearchType.Result> results);
}
