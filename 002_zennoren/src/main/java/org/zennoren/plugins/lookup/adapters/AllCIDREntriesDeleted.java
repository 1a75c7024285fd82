/*
 * Event value that carries only the id of the adapter whose CIDR entries were all deleted.
 */
package org.zennoren.plugins.lookup.adapters;

public record AllCIDREntriesDeleted(String adapterId) {
}
