/*
 * Upsert result: the event plus the flag the resource maps to 201 when true, 200 otherwise.
 */
package org.zennoren.plugins.securityapp.events.rest;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

public record SecurityEventUpsert(SecurityEvent securityEvent, boolean upserted) {
}
