/*
 * Supplies grouped metric values for a command, handing each Value (group key, value, count) to
 * the given consumer.
 */
package org.zennoren.plugins.outliers.fieldmetrics;

import java.util.List;
import java.util.function.Consumer;

public interface FieldMetricsRetrieval {

    public interface Value {
        List<Object> key();
        Double value();
        long count();
    }

    void retrieveValues(CreateFieldMetricsAggregationCommand command, Consumer<Value> consumer);

}
