// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.jobs;

/** Where a search job stands. */
public enum SearchJobStatus {
    RUNNING, DONE, ERROR, TIMEOUT, CANCELLED, EXPIRED
}
