// Stand-in for the host server's data tiering: the server that loads the plug-ins is not part of this project.
package org.graylog2.datatiering;

import org.graylog2.indexer.indexset.IndexSet;

/** Moves the indices of an index set through its tiers and deletes those past their lifetime; the host's retention run calls it. */
public interface DataTieringOrchestrator {
    void retain(IndexSet indexSet);
}
