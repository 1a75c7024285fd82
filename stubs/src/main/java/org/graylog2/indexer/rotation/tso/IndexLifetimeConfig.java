// Stand-in for the host server's index rotation: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.rotation.tso;

import org.joda.time.Period;

/** The least and the most time an index of an index set is kept. */
public interface IndexLifetimeConfig {
    String FIELD_INDEX_LIFETIME_MIN = "index_lifetime_min";
    String FIELD_INDEX_LIFETIME_MAX = "index_lifetime_max";

    Period indexLifetimeMin();

    Period indexLifetimeMax();
}
