// Stand-in for the host server's traffic counter: the server that loads the plug-ins is not part of this project.
package org.graylog2.system.traffic;

import java.util.Map;

/**
 * A plug-in's own traffic. The host asks each calculator when it writes its traffic bucket and adds
 * the counts (bytes by traffic document field) to that bucket.
 */
public interface TrafficCounterCalculator {
    Map<String, Long> calculate();
}
