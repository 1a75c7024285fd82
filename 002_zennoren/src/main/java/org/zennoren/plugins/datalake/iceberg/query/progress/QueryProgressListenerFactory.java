/*
 * Declares a Guice assisted-inject factory that builds a QueryProgressListener for one search job
 * from per-query values supplied at the call site.
 */
package org.zennoren.plugins.datalake.iceberg.query.progress;

import com.google.inject.assistedinject.Assisted;

import jakarta.annotation.Nonnull;

import org.zennoren.plugins.datalake.iceberg.query.request.DataLakeQueryRequest;
import org.zennoren.plugins.views.search.Query;

/**
 * A factory for creating {@link QueryProgressListener}s.
 */
public interface QueryProgressListenerFactory {
    @Nonnull
    QueryProgressListener create(
          @Assisted("jobid") String searchJobId,
          @Assisted("query") Query associatedSearchApiQuery,
          @Assisted("search") String associatedSearchTypeId,
          @Assisted("request") DataLakeQueryRequest request);
}
