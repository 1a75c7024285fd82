// Stand-in for the host server's data tiering: the server that loads the plug-ins is not part of this project.
package org.graylog2.datatiering.hotonly;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.datatiering.DataTieringConfig;
import org.joda.time.Period;

/** Data tiering with the hot tier only: indices live between the minimum and maximum lifetime. */
public record HotOnlyDataTieringConfig(@JsonProperty("index_lifetime_min") Period indexLifetimeMin,
                                       @JsonProperty("index_lifetime_max") Period indexLifetimeMax) implements DataTieringConfig {
    public static final String TYPE = "hot_only";
}
