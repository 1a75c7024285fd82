// Stand-in for the host server's data tiering: the server that loads the plug-ins is not part of this project.
package org.graylog2.datatiering;

/** How an index set moves its indices between tiers; implemented by the tiering plug-ins. */
public interface DataTieringConfig {
}
