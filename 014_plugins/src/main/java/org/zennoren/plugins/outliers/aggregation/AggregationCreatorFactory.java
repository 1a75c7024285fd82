/*
 * Chooses how to build a completed aggregation from the runtime type of a creation command,
 * delegating to one of three injected strategy-specific creators. create returns a small function
 * rather than a result, and the caller applies that function later to an aggregation and a
 * command.
 */
package org.zennoren.plugins.outliers.aggregation;

import javax.inject.Inject;

import org.zennoren.plugins.outliers.fieldmetrics.CreateFieldMetricsAggregationCommand;
import org.zennoren.plugins.outliers.fieldmetrics.FieldMetricsAggregationCreator;
import org.zennoren.plugins.outliers.metricgroup.CreateMetricGroupAggregationCommand;
import org.zennoren.plugins.outliers.metricgroup.MetricGroupAggregationCreator;
import org.zennoren.plugins.outliers.pdf.CreatePDFAggregationCommand;
import org.zennoren.plugins.outliers.pdf.PDFMetricsAggregationCreator;
import org.zennoren.plugins.outliers.rest.requests.CreateAggregationCommand;

public class AggregationCreatorFactory {
    private final FieldMetricsAggregationCreator fieldMetricsAggregationCreator;
    private final PDFMetricsAggregationCreator pdfAggregationCreator;
    private final MetricGroupAggregationCreator metricGroupAggregationCreator;

    @Inject
    public AggregationCreatorFactory(FieldMetricsAggregationCreator fieldMetricsAggregationCreator,
                                     PDFMetricsAggregationCreator pdfAggregationCreator,
                                     MetricGroupAggregationCreator metricGroupAggregationCreator){
        this.fieldMetricsAggregationCreator = fieldMetricsAggregationCreator;
        this.pdfAggregationCreator = pdfAggregationCreator;
        this.metricGroupAggregationCreator = metricGroupAggregationCreator;
    }

    /**
     * Each returned function casts its own command argument, not the one given here, so it must be
     * called with a command of the matching type or a ClassCastException follows. For example, a
     * function chosen for a PDF command fails when it is handed a field metrics command. A null
     * command matches no branch and fails with a NullPointerException at getClass.
     */
    public AggregationCreator create(CreateAggregationCommand command) {
        if (command instanceof CreateFieldMetricsAggregationCommand){
            return (creatingAggregation, cmd) ->
                    fieldMetricsAggregationCreator.create(creatingAggregation, (CreateFieldMetricsAggregationCommand)cmd);
        } else if(command instanceof CreatePDFAggregationCommand){
            return (creatingAggregation, cmd) ->
                    pdfAggregationCreator.create(creatingAggregation, (CreatePDFAggregationCommand)cmd);
        } else if(command instanceof CreateMetricGroupAggregationCommand){
            return (creatingAggregation, cmd) ->
                    metricGroupAggregationCreator.create(creatingAggregation, (CreateMetricGroupAggregationCommand)cmd);
        }else {
            throw new IllegalStateException("Invalid command: " + command.getClass());
        }
    }
}
