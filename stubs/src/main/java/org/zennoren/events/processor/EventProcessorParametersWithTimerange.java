// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

/** Parameters of a run that covers a time range. */
public interface EventProcessorParametersWithTimerange extends EventProcessorParameters {
    TimeRange timerange();
}
