// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.views;

/** What permission checks need of a saved search or dashboard: its id and type. */
public interface ViewLike {
    String id();

    ViewDTO.Type type();
}
