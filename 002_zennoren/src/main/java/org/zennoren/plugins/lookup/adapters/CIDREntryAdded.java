/*
 * Event record for one CIDR entry added to an adapter. The entry's values are flattened into one
 * string and its expiry is given in milliseconds.
 */
package org.zennoren.plugins.lookup.adapters;

import org.zennoren.plugins.lookup.dto.MongoDBDataAdapterEntry;

public record CIDREntryAdded(String adapterId,
                             String cidr,
                             String value,
                             long expireAfter) {
    public static CIDREntryAdded of(String adapterId, MongoDBDataAdapterEntry entry) {
        return new CIDREntryAdded(adapterId,
                entry.key(),
                String.join(", ", entry.values()),
                entry.expireAfter() == null ? 0 : entry.expireAfter().getMillis());
    }
}
