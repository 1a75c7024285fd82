// Stand-in for the host server's input failure recorder: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Records whether a running input is failing, and why. */
public class InputFailureRecorder {
    private static final Logger LOG = LoggerFactory.getLogger(InputFailureRecorder.class);
    private volatile boolean failing;
    private volatile String lastFailure;

    public void setFailing(Class<?> causedBy, String reason) {
        setFailing(causedBy, reason, null);
    }

    public void setFailing(Class<?> causedBy, String reason, Throwable error) {
        failing = true;
        lastFailure = reason;
        LOG.warn("Input failing ({}): {}", causedBy.getSimpleName(), reason, error);
    }

    public void setRunning() {
        failing = false;
    }

    public boolean isFailing() {
        return failing;
    }

    public String getLastFailure() {
        return lastFailure;
    }
}
