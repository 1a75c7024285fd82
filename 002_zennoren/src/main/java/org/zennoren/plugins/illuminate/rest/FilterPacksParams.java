/*
 * Carries the pack search filters and normalizes them on construction. A null query becomes an
 * empty string, and each list is copied without its empty and null entries, while a null list
 * stays null.
 */
package org.zennoren.plugins.illuminate.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public record FilterPacksParams(
        String query,
        List<String> category,
        List<String> tags,
        List<String> inputTypes,
        boolean isNew,
        boolean updateAvailable,
        String type,
        Boolean enabled
) {
    public FilterPacksParams {
        if (query == null ) {
            query = "";
        }
        category = pruneEmpties(category);
        tags = pruneEmpties(tags);
        inputTypes = pruneEmpties(inputTypes);
    }

    /**
     * Copies before removing, so the caller's list is left as is; for example ["a", "", null, "b"]
     * becomes ["a", "b"], and [""] becomes an empty list rather than null.
     */
    private List<String> pruneEmpties(List<String> list) {
        if ( list != null ) {
            var listWithoutEmpties = new ArrayList<>(list);
            // Empty and null strings shouldn't be included in the filtering.
            listWithoutEmpties.removeAll(Arrays.asList("", null));
            return listWithoutEmpties;
        }
        return null;
    }
}
