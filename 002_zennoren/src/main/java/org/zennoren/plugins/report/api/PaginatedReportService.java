/*
 * Reads report configurations from a MongoDB collection as a count, a stream of every document, or
 * sorted pages from a shared pagination helper. Both paging methods apply the Bson query as a
 * filter and sort on the given field under an English collation that puts uppercase first.
 */
package org.zennoren.plugins.report.api;

import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CollationCaseFirst;

import jakarta.inject.Inject;

import java.util.function.Predicate;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.rest.models.SortOrder;

public class PaginatedReportService {
    private static final String COLLECTION_NAME = "reports";

    private final MongoCollection<ReportConfiguration> db;
    private final MongoPaginationHelper<ReportConfiguration> pagination;

    @Inject
    public PaginatedReportService(MongoCollections mongoCollections) {
        this.db = mongoCollections.collection(COLLECTION_NAME, ReportConfiguration.class);
        // The helper is built on this same collection handle, so paged and direct reads use one
        // collection.
        this.pagination = mongoCollections.paginationHelper(this.db);
    }

    public long count() {
        return this.db.countDocuments();
    }

    /** A page of all reports matching the query, whoever asks. */
    public PaginatedList<ReportConfiguration> findPaginated(Bson searchQuery, int page, int perPage, String sortField, SortOrder order) {
        // Uppercase-first means that, for example, "Alpha" sorts before "alpha" when the two
        // otherwise compare equal.
        var upperFirstCollation = Collation.builder().locale("en").collationCaseFirst(CollationCaseFirst.UPPER).build();
        return pagination.perPage(perPage).sort(order.toBsonSort(sortField)).filter(searchQuery).collation(upperFirstCollation).page(page);
    }

    public PaginatedList<ReportConfiguration> findPaginated(SearchUser searchUser, Bson searchQuery, Predicate<ReportConfiguration> filter, int page, int perPage, String sortField, SortOrder order) {
        var upperFirstCollation = Collation.builder().locale("en").collationCaseFirst(CollationCaseFirst.UPPER).build();
        // Differs from the overload above only in passing the predicate to the helper's page call.
        return pagination.perPage(perPage).sort(order.toBsonSort(sortField)).filter(searchQuery).collation(upperFirstCollation).page(page, filter);
    }

    public Stream<ReportConfiguration> streamAll() {
        // Calls find with no filter, so every stored report is streamed.
        return MongoUtils.stream(db.find());
    }
}
