/*
 * Event record naming the adapter and the single CIDR key removed from it.
 */
package org.zennoren.plugins.lookup.adapters;

public record CIDREntryDeleted(String adapterId, String cidr) {
}
