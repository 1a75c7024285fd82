package org.zennoren.plugins.datalake.iceberg.query.progress;

import java.util.List;

import org.zennoren.plugins.datalake.iceberg.query.DataLakeQueryResult;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeRow;
import org.zennoren.plugins.views.search.SearchJob;

/**
 * An object that will be informed on data lake query progress.
 */
public interface QueryProgressListener {
    /**
     * The storing implementation creates the job state document here, and its onQueryFinished
     * throws NotFoundException if that document is missing.
     */
    void onQueryStarted(SearchJob searchJob);
    /**
     * Called when the query progress changes.
     *
     * @param rows rows collected so far
     */
    void onProgressChanged(List<DataLakeRow> rows);

    void onQueryFinished(SearchJob searchJob, DataLakeQueryResult result);
}
