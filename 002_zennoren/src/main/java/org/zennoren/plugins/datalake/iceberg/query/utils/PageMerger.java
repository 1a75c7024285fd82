/*
 * Merges two pages into one sorted page no longer than limit.
 */
package org.zennoren.plugins.datalake.iceberg.query.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PageMerger {

    public <T> List<T> mergeSortAndLimitPages(List<T> page1,
                                              List<T> page2,
                                              Comparator<T> valueComparator,
                                              int limit) {
        List<T> res = new ArrayList<>(page1.size() + page2.size());
        res.addAll(page1);
        res.addAll(page2);
        res.sort(valueComparator);
        // Returns a subList view of the new list; e.g. pages of 3 and 4 rows with limit 5 give the
        // 5 smallest under the comparator.
        return res.subList(0, Math.min(res.size(), limit));
    }
}
