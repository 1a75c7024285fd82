/*
 * Common accessors for request bodies that carry a security event's status, owner and notes.
 */
package org.zennoren.plugins.securityapp.events.rest;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

public interface SecurityEventRequest {
    SecurityEvent.Status status();
    String owner();
    String notes();
}
