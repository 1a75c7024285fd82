// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.searchtypes.pivot;

/** How a pivot groups its rows or columns (by the values of a field, by time...). */
public interface BucketSpec {
    String type();
}
