// Stand-in for the host server's activity log: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.system.activities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Writes activities to the server log under the logger of the class that wrote them. */
public class ActivityWriter {
    public void write(Activity activity) {
        final Logger logger = LoggerFactory.getLogger(activity.caller());
        logger.info("Activity: {}", activity.message());
    }
}
