// Stand-in for the host server's lookup tables: the server that loads the plug-ins is not part of this project.
package org.graylog2.lookup;

import org.graylog2.plugin.lookup.LookupResult;

/** A stored lookup table: its name and lookups through its data adapter. */
public class LookupTable {
    private final String name;
    private final LookupTableService.Function function;

    LookupTable(String name, LookupTableService.Function function) {
        this.name = name;
        this.function = function;
    }

    public String name() {
        return name;
    }

    public LookupResult lookup(Object key) {
        return function.lookup(key);
    }
}
