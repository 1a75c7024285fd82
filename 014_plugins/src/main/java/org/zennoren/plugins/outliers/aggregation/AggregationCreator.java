/*
 * Turns an aggregation that is still being created, together with its command, into the completed
 * aggregation.
 */
package org.zennoren.plugins.outliers.aggregation;

import org.zennoren.plugins.outliers.rest.requests.CreateAggregationCommand;

public interface AggregationCreator {
    CompletedAggregation create(CreatingAggregation creatingAggregation, CreateAggregationCommand command);
}
