/*
 * Fetches metric-group data for a command and passes each group's key list and value to the
 * consumer.
 */
package org.zennoren.plugins.outliers.metricgroup;

import java.util.List;
import java.util.function.Consumer;

public interface MetricGroupRetrieval {

    interface Value {
        List<Object> key();
        Double value();
    }

    void retrieveValues(CreateMetricGroupAggregationCommand command, Consumer<Value> valueConsumer);
}
