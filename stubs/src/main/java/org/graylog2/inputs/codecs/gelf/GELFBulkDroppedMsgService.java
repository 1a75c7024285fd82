// Stand-in for the host server's GELF bulk drop notice: the server that loads the plug-ins is not part of this project.
package org.graylog2.inputs.codecs.gelf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Tells that messages of a GELF bulk were dropped. */
public class GELFBulkDroppedMsgService {
    private static final Logger LOG = LoggerFactory.getLogger(GELFBulkDroppedMsgService.class);

    public void handleDroppedMsgOccurrence(String reason) {
        LOG.warn("Dropped GELF messages of a bulk: {}", reason);
    }
}
