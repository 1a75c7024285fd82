// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.views;

/** Resolves views that live outside the views collection (by a prefix of their id). */
public interface ViewResolver {
}
