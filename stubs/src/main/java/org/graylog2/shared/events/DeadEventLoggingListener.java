// Stand-in for the host server's dead event listener: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.events;

import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs the events that were posted with no subscriber. */
public class DeadEventLoggingListener {
    private static final Logger LOG = LoggerFactory.getLogger(DeadEventLoggingListener.class);

    @Subscribe
    public void handleDeadEvent(DeadEvent event) {
        LOG.debug("Received unhandled event of type <{}> from event bus <{}>", event.getEvent().getClass().getCanonicalName(), event.getSource());
    }
}
