/*
 * Builds Apache Iceberg filter expressions and DataLakeFilter objects from the request records,
 * all through DataLakeFilterFactory. Single-message requests become a one-instant time range plus
 * an "id" filter; list requests use their time range, inclusion type, field filters and operator.
 * When a SearchAfter cursor is given, its keyset condition is ANDed onto the filter so that only
 * rows after the cursor remain, in the same timestamp-then-id order the row comparator in
 * FileScanTaskUtils uses.
 */
package org.zennoren.plugins.datalake.iceberg.query.utils;

import jakarta.inject.Singleton;

import java.time.Instant;
import java.util.Set;

import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.Expressions;
import org.zennoren.plugins.datalake.iceberg.filter.DataLakeFilter;
import org.zennoren.plugins.datalake.iceberg.filter.DataLakeFilterFactory;
import org.zennoren.plugins.datalake.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datalake.iceberg.query.request.DataLakeQueryRequest;
import org.zennoren.plugins.datalake.iceberg.query.request.SearchAfter;
import org.zennoren.plugins.datalake.iceberg.query.request.SingleMessageQueryRequest;
import org.zennoren.plugins.datalake.rest.RetrievalFilter;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

@Singleton
public class DataLakePreviewFilterExpressionCreator {

    /**
     * Passes the message's timestamp as both start and end, converting the Joda millis to a
     * java.time Instant, with inclusion type BOTH.
     */
    public Expression prepareExpression(SingleMessageQueryRequest singleMessageQueryRequest) {
        return DataLakeFilterFactory.create(
                        Instant.ofEpochMilli(singleMessageQueryRequest.timestamp().getMillis()),
                        Instant.ofEpochMilli(singleMessageQueryRequest.timestamp().getMillis()),
                        IcebergFilter.InclusionType.BOTH,
                        Set.of(new RetrievalFilter("id", singleMessageQueryRequest.messageId())),
                        RetrievalFilter.Operator.AND
                ).icebergFilter()
                .toExpression();
    }

    /**
     * Builds the same filter as prepareExpression for a single message, but returns it before
     * conversion, so the caller keeps the DataLakeFilter itself.
     */
    public DataLakeFilter prepareDataLakeFilter(SingleMessageQueryRequest singleMessageQueryRequest) {
        return DataLakeFilterFactory.create(
                        Instant.ofEpochMilli(singleMessageQueryRequest.timestamp().getMillis()),
                        Instant.ofEpochMilli(singleMessageQueryRequest.timestamp().getMillis()),
                        IcebergFilter.InclusionType.BOTH,
                        Set.of(new RetrievalFilter("id", singleMessageQueryRequest.messageId())),
                        RetrievalFilter.Operator.AND
                );
    }

    /**
     * Reads inclusionType() and operator() through the request's defaulting accessors, so null
     * values arrive here as BOTH and AND.
     */
    public DataLakeFilter prepareDataLakeFilter(DataLakeQueryRequest dataLakeQueryRequest) {
        return DataLakeFilterFactory.create(
                Instant.ofEpochMilli(dataLakeQueryRequest.timerange().getFrom().getMillis()),
                Instant.ofEpochMilli(dataLakeQueryRequest.timerange().getTo().getMillis()),
                dataLakeQueryRequest.inclusionType(),
                dataLakeQueryRequest.retrievalFieldFilters(),
                dataLakeQueryRequest.operator()
        );
    }

    /**
     * Without a cursor, the result equals the bare filter expression.
     */
    public Expression prepareExpression(TimeRange timerange,
                                        Set<RetrievalFilter> retrievalFilters,
                                        IcebergFilter.InclusionType inclusionType,
                                        SearchAfter searchAfter,
                                        RetrievalFilter.Operator operator) {
        Expression dataLakeFilter = DataLakeFilterFactory.create(
                        Instant.ofEpochMilli(timerange.getFrom().getMillis()),
                        Instant.ofEpochMilli(timerange.getTo().getMillis()),
                        inclusionType,
                        retrievalFilters,
                        operator
                ).icebergFilter()
                .toExpression();
        if (searchAfter != null) {
            return Expressions.and(dataLakeFilter, prepareSearchAfterExpression(searchAfter));
        } else {
            return dataLakeFilter;
        }
    }

    /**
     * Gives the same expression as the five-argument overload for a DataLakeFilter that was
     * already built, for example by prepareDataLakeFilter.
     */
    public Expression prepareExpression(DataLakeFilter dataLakeFilter, SearchAfter searchAfter) {
        if (searchAfter != null) {
            return Expressions.and(dataLakeFilter.icebergFilter().toExpression(), prepareSearchAfterExpression(searchAfter));
        } else {
            return dataLakeFilter.icebergFilter().toExpression();
        }
    }

    /**
     * Keyset condition: with a cursor at timestamp t and id x, a row passes if its timestamp is
     * after t, or equals t and its id sorts after x, so the cursor row itself is excluded.
     */
    private Expression prepareSearchAfterExpression(SearchAfter searchAfter) {
        return Expressions.or(
                Expressions.greaterThan("timestamp", searchAfter.timestamp()),
                Expressions.and(
                        Expressions.equal("timestamp", searchAfter.timestamp()),
                        Expressions.greaterThan("id", searchAfter.id())
                ));
    }

}
