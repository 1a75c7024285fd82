/*
 * Immutable record wrapping a single ArchiveConfig, exposed as newConfig, for passing as an event.
 */
package org.zennoren.plugins.archive.config;

public record ArchiveConfigChangedEvent(ArchiveConfig newConfig) {
}
