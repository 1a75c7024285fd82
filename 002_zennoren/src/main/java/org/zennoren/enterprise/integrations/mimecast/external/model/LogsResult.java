package org.zennoren.enterprise.integrations.mimecast.external.model;

import org.joda.time.DateTime;

/** How many records one fetch handed on, and the newest record time it saw (or the window's end). */
public record LogsResult(int records, DateTime latestTimestamp) {
}
