/*
 * Page number, page size, and whether dependencies are included in pack lists.
 */
package org.zennoren.plugins.illuminate.rest;

public record PackPaginationParams(
        int page,
        int perPage,
        boolean includeDeps
) {
}
