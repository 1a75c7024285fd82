/*
 * Implements every QueryProgressListener callback as an empty method, so it can be passed wherever
 * a listener is required but no progress should be recorded; calling it has no effect.
 */
package org.zennoren.plugins.datalake.iceberg.query.progress;

import java.util.List;

import org.zennoren.plugins.datalake.iceberg.query.DataLakeQueryResult;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeRow;
import org.zennoren.plugins.views.search.SearchJob;

/**
 * A {@link QueryProgressListener} that does nothing.
 */
public class NoOpQueryProgressListener implements QueryProgressListener {
    @Override
    public void onProgressChanged(List<DataLakeRow> rows) {

    }

    @Override
    public void onQueryStarted(SearchJob searchJob) {

    }

    @Override
    public void onQueryFinished(SearchJob searchJob, DataLakeQueryResult result) {

    }
}
