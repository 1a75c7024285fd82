// Stand-in for the host server's pagination helper: the server that loads the plug-ins is not part of this project.
package org.graylog2.database.pagination;

import com.mongodb.client.model.Filters;
import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.PaginatedList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Pages of a collection by filter and sort; page numbers start at 1, perPage 0 means all. */
public class MongoPaginationHelper<T> {
    private final MongoCollection<T> collection;
    private final Bson filter;
    private final Bson sort;
    private final int perPage;
    private com.mongodb.client.model.Collation collation;
    private List<Bson> pipeline = List.of();
    private Bson projection;
    private boolean includeGrandTotal;

    public MongoPaginationHelper(MongoCollection<T> collection) {
        this(collection, Filters.empty(), null, 0);
    }

    private MongoPaginationHelper(MongoCollection<T> collection, Bson filter, Bson sort, int perPage) {
        this.collection = collection;
        this.filter = filter;
        this.sort = sort;
        this.perPage = perPage;
    }

    public MongoPaginationHelper<T> filter(Bson filter) {
        return carry(new MongoPaginationHelper<>(collection, filter, sort, perPage));
    }

    public MongoPaginationHelper<T> sort(Bson sort) {
        return carry(new MongoPaginationHelper<>(collection, filter, sort, perPage));
    }

    public MongoPaginationHelper<T> perPage(int perPage) {
        return carry(new MongoPaginationHelper<>(collection, filter, sort, perPage));
    }

    /** Runs these aggregation stages before the filter, so the filter and sort may use the fields they add. */
    public MongoPaginationHelper<T> pipeline(List<Bson> pipeline) {
        final MongoPaginationHelper<T> helper = carry(new MongoPaginationHelper<>(collection, filter, sort, perPage));
        helper.pipeline = List.copyOf(pipeline);
        return helper;
    }

    /** Shapes the returned entries (applied after the filter). */
    public MongoPaginationHelper<T> projection(Bson projection) {
        final MongoPaginationHelper<T> helper = carry(new MongoPaginationHelper<>(collection, filter, sort, perPage));
        helper.projection = projection;
        return helper;
    }

    private MongoPaginationHelper<T> carry(MongoPaginationHelper<T> helper) {
        helper.collation = collation;
        helper.pipeline = pipeline;
        helper.projection = projection;
        helper.includeGrandTotal = includeGrandTotal;
        helper.grandTotalFilter = grandTotalFilter;
        return helper;
    }

    /** Whether the pages also give the number of all entries of the collection, before the filter. */
    public MongoPaginationHelper<T> includeGrandTotal(boolean includeGrandTotal) {
        final MongoPaginationHelper<T> helper = carry(new MongoPaginationHelper<>(collection, filter, sort, perPage));
        helper.includeGrandTotal = includeGrandTotal;
        return helper;
    }

    private Bson grandTotalFilter;

    /** The grand total counts the entries that match this filter (all entries without one). */
    public MongoPaginationHelper<T> grandTotalFilter(Bson grandTotalFilter) {
        final MongoPaginationHelper<T> helper = carry(new MongoPaginationHelper<>(collection, filter, sort, perPage));
        helper.grandTotalFilter = grandTotalFilter;
        return helper;
    }

    private Long grandTotal() {
        if (!includeGrandTotal) {
            return null;
        }
        return grandTotalFilter == null ? collection.countDocuments() : collection.countDocuments(grandTotalFilter);
    }

    /** The entries in order: with a pipeline through an aggregation, else through a find. */
    private List<T> all() {
        if (pipeline.isEmpty() && projection == null) {
            return collection.find(filter).sort(sort).collation(collation).into(new ArrayList<>());
        }
        final List<Bson> stages = new ArrayList<>(pipeline);
        stages.add(com.mongodb.client.model.Aggregates.match(filter));
        if (projection != null) {
            stages.add(com.mongodb.client.model.Aggregates.project(projection));
        }
        if (sort != null) {
            stages.add(com.mongodb.client.model.Aggregates.sort(sort));
        }
        return collection.aggregate(stages).collation(collation).into(new ArrayList<>());
    }

    /** Compares strings of the sort with the given collation. */
    public MongoPaginationHelper<T> collation(com.mongodb.client.model.Collation collation) {
        final MongoPaginationHelper<T> helper = carry(new MongoPaginationHelper<>(collection, filter, sort, perPage));
        helper.collation = collation;
        return helper;
    }

    public PaginatedList<T> page(int page) {
        if (!pipeline.isEmpty() || projection != null) {
            return page(page, entry -> true);
        }
        final var find = collection.find(filter).sort(sort).collation(collation);
        final int total = (int) collection.countDocuments(filter);
        final List<T> entries = perPage > 0
                ? find.skip(perPage * Math.max(0, page - 1)).limit(perPage).into(new ArrayList<>())
                : find.into(new ArrayList<>());
        return new PaginatedList<>(entries, total, page, perPage, grandTotal());
    }

    /** Pages over the entries that pass the selector (checked in the application, after the database filter). */
    public PaginatedList<T> page(int page, Predicate<T> selector) {
        final List<T> all = all().stream().filter(selector).toList();
        final int from = perPage > 0 ? Math.min(all.size(), perPage * Math.max(0, page - 1)) : 0;
        final int to = perPage > 0 ? Math.min(all.size(), from + perPage) : all.size();
        return new PaginatedList<>(new ArrayList<>(all.subList(from, to)), all.size(), page, perPage, grandTotal());
    }
}
