// Stand-in for the host server's per-input metric registry: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin;

import com.codahale.metrics.MetricRegistry;

public class LocalMetricRegistry extends MetricRegistry {
}
