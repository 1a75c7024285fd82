// Stand-in for the host server's paginated list: the server that loads the plug-ins is not part of this project.
package org.graylog2.database;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ForwardingList;

import java.util.List;

/** One page of entities together with where the page lies in the whole result. */
public class PaginatedList<E> extends ForwardingList<E> {
    private final List<E> delegate;
    private final PaginationInfo paginationInfo;
    private final Long grandTotal;

    public PaginatedList(List<E> delegate, int total, int page, int perPage) {
        this(delegate, total, page, perPage, null);
    }

    /** grandTotal: all entities, before the query's filter; null when not counted. */
    public PaginatedList(List<E> delegate, int total, int page, int perPage, Long grandTotal) {
        this.delegate = delegate;
        this.paginationInfo = new PaginationInfo(total, delegate.size(), page, perPage);
        this.grandTotal = grandTotal;
    }

    /** An empty page. */
    public static <T> PaginatedList<T> emptyList(int page, int perPage) {
        return new PaginatedList<>(List.of(), 0, page, perPage);
    }

    /** The same page information with other entries. */
    public <T> PaginatedList<T> withList(List<T> entries) {
        return new PaginatedList<>(entries, paginationInfo.total(), paginationInfo.page(), paginationInfo.perPage(), grandTotal);
    }

    public java.util.Optional<Long> grandTotal() {
        return java.util.Optional.ofNullable(grandTotal);
    }

    @Override
    public List<E> delegate() {
        return delegate;
    }

    public PaginationInfo pagination() {
        return paginationInfo;
    }

    /** total: all matches; count: the entries on this page. */
    public record PaginationInfo(@JsonProperty("total") int total,
                                 @JsonProperty("count") int count,
                                 @JsonProperty("page") int page,
                                 @JsonProperty("per_page") int perPage) {
        public static PaginationInfo create(int total, int count, int page, int perPage) {
            return new PaginationInfo(total, count, page, perPage);
        }
    }
}
