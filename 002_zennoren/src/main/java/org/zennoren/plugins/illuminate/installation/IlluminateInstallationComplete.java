package org.zennoren.plugins.illuminate.installation;

/**
 * Indicates that an Illuminate installation (or update) has been completed.
 */
public record IlluminateInstallationComplete() {
}
