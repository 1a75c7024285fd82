/*
 * Record carrying a single configuration id, named as a delete event.
 */
package org.zennoren.plugins.datalake;

public record DataLakeConfigDeleteEvent(String configId) {
}
