// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.db;

/** A search that the server's code refers to by id, so the clean-up of unreferenced searches keeps it. */
public record StaticReferencedSearch(String id) {
}
