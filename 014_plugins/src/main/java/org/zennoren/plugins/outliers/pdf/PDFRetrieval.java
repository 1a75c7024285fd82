package org.zennoren.plugins.outliers.pdf;

import java.util.function.Consumer;

import org.joda.time.DateTime;

public interface PDFRetrieval {
    /**
     * Document count of one group term in one time slot starting at timestamp.
     */
    interface Bucket {
        Object key();

        DateTime timestamp();

        Long count();
    }

    void retrieveValues(CreatePDFAggregationCommand command, Consumer<Bucket> valueConsumer);
}
