/*
 * Holds one page of system log events and the cursor for the next page.
 */
package org.zennoren.plugins.security.okta;

import com.okta.sdk.resource.model.LogEvent;

import java.util.List;

public record OktaLogEvents(List<LogEvent> logEvents, String cursor) {
    public int numberOfEvents() {
        return logEvents.size();
    }
}
