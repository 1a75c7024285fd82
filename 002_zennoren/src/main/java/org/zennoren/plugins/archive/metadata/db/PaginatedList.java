/*
 * Wraps one page of results as a List, forwarding every list call to the page's entries, and
 * carries a PaginationInfo describing the page's position, serialized as total, count, page and
 * per_page. The count comes from the page list when the wrapper is built. The other three numbers
 * are stored as given, without checks.
 */
package org.zennoren.plugins.archive.metadata.db;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ForwardingList;

import java.util.List;

/**
 * One page of archive catalog entries or backends, with where the page lies in the whole result.
 */
public class PaginatedList<E> extends ForwardingList<E> {
    private final List<E> delegate;
    private final PaginationInfo paginationInfo;

    public PaginatedList(List<E> delegate, int globalTotal, int page, int perPage) {
        this.delegate = delegate;
        // count is delegate.size() at this moment. For example, 45 matches at 20 per page leave 5
        // entries on page 3, giving total 45 and count 5. Later changes to the delegate do not
        // update it, and a null delegate throws here.
        this.paginationInfo = new PaginationInfo(globalTotal, delegate.size(), page, perPage);
    }

    @Override
    public List<E> delegate() {
        return delegate;
    }

    public PaginationInfo pagination() {
        return paginationInfo;
    }

    /**
     * The global total counts all matches, the count only the entries on this page.
     */
    public static class PaginationInfo {
        @JsonProperty("total")
        private final int globalTotal;
        @JsonProperty("count")
        private final int count;
        @JsonProperty("page")
        private final int page;
        @JsonProperty("per_page")
        private final int perPage;

        public PaginationInfo(int globalTotal, int count, int page, int perPage) {
            this.globalTotal = globalTotal;
            this.count = count;
            this.page = page;
            this.perPage = perPage;
        }

        public int getGlobalTotal() {
            return globalTotal;
        }

        public int getCount() {
            return count;
        }

        public int getPage() {
            return page;
        }

        public int getPerPage() {
            return perPage;
        }
    }
}
