/*
 * Immutable holder for an override flag and the text and HTML bodies.
 */
package org.zennoren.plugins.customization.storage;

public record EmailNotificationDefaults(boolean overrideDefaults, String textBody, String htmlBody) {}
